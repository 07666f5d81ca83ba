/*
 * Builds and owns OpenGL programs for full-screen fragment passes. readSource() assembles fragment
 * source from the shared common.glsl, the pass file and its #include lines, looking under
 * shaders/fx/ and falling back to the rimulib namespace. compile() links that source with a fixed
 * vertex shader into a program, and the resulting object holds the program id and caches uniform
 * locations. compile(), location() and close() make GL calls, so they need a current GL context.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class ShaderProgram {

    /**
     * Three vertex ids form one oversized triangle that covers the whole clip space without a
     * vertex buffer. texCoord maps -1..1 to 0..1, so the corner (3,-1) gets (2,0) and the visible
     * area spans 0..1.
     */
    static final String VERTEX_SOURCE = """
            #version 150

            out vec2 texCoord;

            void main() {
                vec2 positions[3] = vec2[](vec2(-1.0, -1.0), vec2(3.0, -1.0), vec2(-1.0, 3.0));
                vec2 position = positions[gl_VertexID];
                gl_Position = vec4(position, 0.0, 1.0);
                texCoord = position * 0.5 + 0.5;
            }
            """;

    private static final String DIR = "shaders/fx/";

    public final int id;
    private final Map<String, Integer> locations = new HashMap<>();

    private ShaderProgram(int id) {
        this.id = id;
    }

    public int location(String name) {
        // Each name is queried once per program, and a -1 result for an unknown or inactive
        // uniform is cached as well.
        return locations.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n));
    }

    public void close() {
        GL20.glDeleteProgram(id);
    }

    public static String qualify(String namespace, String bare) {
        // Names that already contain ':' pass through unchanged. Otherwise qualify("foo", "blur")
        // gives "foo:blur" if foo has shaders/fx/blur.fsh, and "rimulib:blur" if it does not.
        if (bare.indexOf(':') >= 0) return bare;
        return Assets.exists(namespace, DIR + bare + ".fsh")
                ? namespace + ":" + bare : "rimulib:" + bare;
    }

    public static String readSource(String qualified) throws IOException {
        String[] id = Assets.split(qualified, "rimulib");
        String common = read("rimulib", "common.glsl");
        String body = read(id[0], id[1] + ".fsh");
        // The #line directive restarts line numbering at 1 in source string 1, so compiler errors
        // in the pass file point to its own lines rather than past common.glsl.
        return common + "\n#line 1 1\n" + includes(id[0], body);
    }

    private static String includes(String namespace, String body) throws IOException {
        StringBuilder out = new StringBuilder();
        String[] lines = body.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // The prefix is 10 characters and the closing quote adds one, so length > 11 requires
            // a non-empty path between the quotes. Included text is inserted as-is, and #include
            // lines inside it are not expanded.
            if (line.startsWith("#include \"") && line.endsWith("\"") && line.length() > 11) {
                // Line index i is source line i+1, so "#line i+2" makes the line after the include
                // report its true number.
                out.append(read(namespace, line.substring(10, line.length() - 1)))
                        .append("\n#line ").append(i + 2).append(" 1\n");
            } else {
                out.append(lines[i]).append('\n');
            }
        }
        return out.toString();
    }

    private static String read(String namespace, String file) throws IOException {
        InputStream open = Assets.open(namespace, DIR + file);

        // If a namespace lacks the file, rimulib's copy is used instead.
        if (open == null && !namespace.equals("rimulib"))
            open = Assets.open("rimulib", DIR + file);
        try (InputStream stream = open) {
            // The stream is null only when both lookups failed. try-with-resources closes the
            // stream on both success and error.
            if (stream == null) throw new IOException("missing shader " + namespace + ":" + file);
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static ShaderProgram compile(String name, String fragmentSource) {
        int vertex = compileShader(GL20.GL_VERTEX_SHADER, VERTEX_SOURCE, name + ".vsh");
        int fragment;
        try {
            fragment = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource, name + ".fsh");
        } catch (IllegalStateException exception) {
            // The vertex shader is already created, so it is deleted before rethrowing to avoid
            // leaving it behind.
            GL20.glDeleteShader(vertex);
            throw exception;
        }

        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        // This binding takes effect at the next link, so it must come before glLinkProgram to
        // route fragColor to color output 0.
        GL30.glBindFragDataLocation(program, 0, "fragColor");
        GL20.glLinkProgram(program);

        int linked = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS);
        String log = GL20.glGetProgramInfoLog(program, 32768);
        // The linked program no longer needs its shader objects, so they are detached and deleted
        // whether or not linking succeeded.
        GL20.glDetachShader(program, vertex);
        GL20.glDetachShader(program, fragment);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (linked == 0) {
            // The log was read before this point because the program is deleted here, before the
            // exception is thrown.
            GL20.glDeleteProgram(program);
            throw new IllegalStateException(name + " link failed: " + log);
        }
        return new ShaderProgram(program);
    }

    private static int compileShader(int type, String source, String label) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(label + " compile failed: " + log);
        }
        return shader;
    }
}
