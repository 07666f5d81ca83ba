package cyou.rimuru.rimulib.mc1201.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A fullscreen shader program. The shared vertex stage builds a screen-covering triangle
 * from the bare vertex id, so every effect program is fragment-only.
 */
public final class ShaderProgram {
  /**
   * Three vertices cover the whole screen with one triangle; texCoord maps clip -1..1 to 0..1, and
   * the part beyond the screen is clipped.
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

  /**
   * Caches lookups, including -1 for missing uniforms, so each name queries GL once per program.
   */
  private final Map<String, Integer> locations = new HashMap<>();

  private ShaderProgram(int id) {
    this.id = id;
  }

  public int location(String name) {
    return locations.computeIfAbsent(name, key -> GL20.glGetUniformLocation(id, key));
  }

  /**
   * Only the GL program is deleted; the location cache is kept, and calls after close use a
   * deleted id.
   */
  public void close() {
    GL20.glDeleteProgram(id);
  }

  /** Resolve a bare key to a qualified id (explicit "ns:" wins; a file in the given
   *  namespace's pack wins over the library's copy). */
  public static String qualify(String ns, String key) {
    if (key.indexOf(':') >= 0) return key;
    // An explicit namespace is never checked for existence; a bare key falls back to "rimulib"
    // when the namespace has no such file.
    return Assets.exists(ns, DIR + key + ".fsh") ? ns + ":" + key : "rimulib:" + key;
  }

  /**
   * Read one program's FULL source: the library's shared {@code common.glsl} spliced
   * above it, {@code #include "x.glsl"} resolved from the program's own namespace,
   * line-directed so compile errors point at the right file. Throws IOException naming
   * the missing file.
   */
  public static String readSource(String qualified) throws IOException {
    String[] id = Assets.split(qualified, "rimulib");
    String common = read("rimulib", "common.glsl");
    String body = read(id[0], id[1] + ".fsh");
    // The "#line 1 1" resets numbering after the common prelude, so errors in the body report its
    // own lines.
    return common + "\n#line 1 1\n" + includes(id[0], body);
  }

  /** Inline {@code #include "x.glsl"} lines from the program's own namespace, line-directed. */
  private static String includes(String ns, String source) throws IOException {
    StringBuilder out = new StringBuilder();
    // The -1 limit keeps trailing empty lines, so line counts stay aligned with the file.
    String[] lines = source.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      // The length test rules out an empty name such as #include "".
      if (line.startsWith("#include \"") && line.endsWith("\"") && line.length() > 11) {
        // Characters 10 onward follow the #include opening quote; the closing quote is dropped.
        String file = line.substring(10, line.length() - 1);
        // After an include on zero-based line i, numbering resumes at i+2, the next line of the
        // including file.
        out.append(read(ns, file)).append("\n#line ").append(i + 2).append(" 1\n");
      } else {
        out.append(lines[i]).append('\n');
      }
    }
    return out.toString();
  }

  private static String read(String ns, String name) throws IOException {
    InputStream s = Assets.open(ns, DIR + name);
    // A missing file in another namespace is looked up in the library copy; the exception names
    // the originally requested namespace.
    if (s == null && !ns.equals("rimulib")) s = Assets.open("rimulib", DIR + name); // library copy fills gaps
    // try-with-resources accepts a null stream, so the null check can live inside and still close
    // a found stream.
    try (InputStream in = s) {
      if (in == null) throw new IOException("missing shader " + ns + ":" + name);
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Compile a fragment program (with the shared vertex stage) or throw with the GL log. */
  public static ShaderProgram compile(String label, String fragmentSource) {
    int vertex = compileShader(GL20.GL_VERTEX_SHADER, VERTEX_SOURCE, label + ".vsh");
    int fragment;
    try {
      fragment = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource, label + ".fsh");
    } catch (IllegalStateException exception) {
      // The vertex shader is deleted when the fragment stage fails, so a failed compile leaves
      // nothing behind.
      GL20.glDeleteShader(vertex);
      throw exception;
    }

    int program = GL20.glCreateProgram();
    GL20.glAttachShader(program, vertex);
    GL20.glAttachShader(program, fragment);
    // Must come before linking; the binding takes effect only at link time.
    GL30.glBindFragDataLocation(program, 0, "fragColor");
    GL20.glLinkProgram(program);

    int linked = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS);
    String log = GL20.glGetProgramInfoLog(program, 32768);

    // Shaders are detached and deleted after linking on both outcomes; the linked program does not
    // need them.
    GL20.glDetachShader(program, vertex);
    GL20.glDetachShader(program, fragment);
    GL20.glDeleteShader(vertex);
    GL20.glDeleteShader(fragment);

    if (linked == GL11.GL_FALSE) {
      GL20.glDeleteProgram(program);
      throw new IllegalStateException(label + " link failed: " + log);
    }
    return new ShaderProgram(program);
  }

  private static int compileShader(int type, String source, String label) {
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
      String log = GL20.glGetShaderInfoLog(shader, 32768);
      GL20.glDeleteShader(shader);
      throw new IllegalStateException(label + " compile failed: " + log);
    }
    return shader;
  }
}
