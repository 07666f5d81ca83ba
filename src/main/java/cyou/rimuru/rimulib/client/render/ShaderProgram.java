package cyou.rimuru.rimulib.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A full-screen OpenGL program: an effect fragment shader over the shared full-screen vertex stage.
 * Fragment sources are read from {@code shaders/fx/} and prefixed with the shared {@code common.glsl}.
 */
@Environment(EnvType.CLIENT)
public final class ShaderProgram {

	/** A full-screen triangle generated from the vertex index alone. */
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

	/** OpenGL program handle. */
	public final int id;
	/** uniform name to location, per program. */
	private final Map<String, Integer> locations = new HashMap<>();

	private ShaderProgram(int id) {
		this.id = id;
	}

	/** The location of a uniform, looked up at most once per name. */
	public int location(String name) {
		// Missing uniforms return -1 and that -1 is cached too.
		return locations.computeIfAbsent(name, key -> GL20.glGetUniformLocation(id, key)).intValue();
	}

	/** Deletes the program. */
	public void close() {
		GL20.glDeleteProgram(id);
	}

	/** A name that already has a namespace is returned as is; otherwise it is qualified with {@code namespace} when that namespace has
	 * {@code shaders/fx/<name>.fsh}, and with {@code rimulib} when it does not. */
	public static String qualify(String namespace, String bare) {
		if (bare.indexOf(':') >= 0) return bare;
		// The fallback is used without checking that rimulib has the file; a missing file only
		// fails later when it is read.
		return Assets.exists(namespace, DIR + bare + ".fsh") ? namespace + ":" + bare : "rimulib:" + bare;
	}

	/** Reads {@code common.glsl} followed by the effect's fragment source, with its {@code #include} lines expanded. */
	public static String readSource(String qualified) throws IOException {
		// A name without a namespace falls back to rimulib.
		String[] id = Assets.split(qualified, "rimulib");
		String common = read("rimulib", "common.glsl");
		String body = read(id[0], id[1] + ".fsh");
		// "#line 1 1" numbers the body from line 1 of source string 1, so errors are reported
		// apart from common.glsl.
		return common + "\n#line 1 1\n" + includes(id[0], body);
	}

	/** Replaces each {@code #include "file"} line with that file and a {@code #line} directive, so compiler errors keep pointing at lines of the effect's own file. */
	private static String includes(String namespace, String body) throws IOException {
		StringBuilder out = new StringBuilder();
		// The limit of -1 keeps trailing empty lines, so the line count matches the file.
		String[] lines = body.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Length over 11 needs a file name of at least one character after the 10-character
			// prefix; includes are not expanded again inside included files.
			if (line.startsWith("#include \"") && line.endsWith("\"") && line.length() > 11) {
				// The directive names i + 2 because the line after the include is line i + 2 of
				// the file, counting from 1.
				out.append(read(namespace, line.substring(10, line.length() - 1)))
					.append("\n#line ").append(i + 2).append(" 1\n");
			} else {
				out.append(lines[i]).append('\n');
			}
		}
		return out.toString();
	}

	private static String read(String namespace, String file) throws IOException {
		// Falls back to rimulib's copy when the namespace has no such file.
		InputStream found = Assets.open(namespace, DIR + file);
		if (found == null && !namespace.equals("rimulib")) found = Assets.open("rimulib", DIR + file);
		// try-with-resources accepts a null stream, so the null check can sit inside it.
		try (InputStream stream = found) {
			if (stream == null) throw new IOException("missing shader " + namespace + ":" + file);
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Compile and link the given fragment source against the shared full screen vertex stage.
	 * Compile and link failures throw with the driver's log; any name created along the way is cleaned up on the way out. */
	public static ShaderProgram compile(String name, String fragmentSource) {
		int vertex = compileShader(GL20.GL_VERTEX_SHADER, VERTEX_SOURCE, name + ".vsh");
		int fragment;
		try {
			fragment = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource, name + ".fsh");
		} catch (IllegalStateException exception) {
			GL20.glDeleteShader(vertex);
			throw exception;
		}

		int program = GL20.glCreateProgram();
		GL20.glAttachShader(program, vertex);
		GL20.glAttachShader(program, fragment);
		// The effect fragment writes its colour to fragColor.
		GL30.glBindFragDataLocation(program, 0, "fragColor");
		GL20.glLinkProgram(program);

		int linked = GL20.glGetProgrami(program, GL20.GL_LINK_STATUS);
		// The log is read before the shaders are detached and deleted, so it reflects this link.
		String log = GL20.glGetProgramInfoLog(program, 32768);

		GL20.glDetachShader(program, vertex);
		GL20.glDetachShader(program, fragment);
		// Deleting after detaching is safe: a linked program keeps working without its shader
		// objects.
		GL20.glDeleteShader(vertex);
		GL20.glDeleteShader(fragment);

		if (linked == 0) {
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
			// The shader is freed before throwing, so a failed compile leaks no shader object.
			GL20.glDeleteShader(shader);
			throw new IllegalStateException(label + " compile failed: " + log);
		}
		return shader;
	}
}
