/*
 * Captures a panel into an offscreen render target matching the main target's size, then draws
 * that texture onto the main target as a four-corner triangle strip whose corners the caller
 * supplies. Callers wrap the panel drawing in begin and end, then call warp. The shader program,
 * vertex array and sampler are built on the first warp and kept in static fields. A runtime
 * exception during warp sets a flag that stops all later warps, and GL state is captured before
 * each attempt and restored after it.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import cyou.rimuru.rimulib.mc1211.Rimulib;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * White Space's panel, drawn flat into an offscreen target and then
 * stretched onto the main target over a given screen-space quad.
 *
 * <p>Anything breaking at draw time disables the warp for good after one
 * warning.
 */
public final class WhiteSpacePanel {

    /**
     * No vertex buffer is used: gl_VertexID 0..3 yields uv (0,0), (1,0), (0,1), (1,1) and picks
     * the matching Corners entry. The quad array therefore holds four clip-space vec4 corners in
     * that order, 16 floats.
     */
    private static final String VERTEX = """
            #version 330
            uniform vec4 Corners[4];
            out vec2 uv;
            void main() {
                uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);
                gl_Position = Corners[gl_VertexID];
            }
            """;
    private static final String FRAGMENT = """
            #version 330
            uniform sampler2D Source;
            in vec2 uv;
            out vec4 outColor;
            void main() {
                outColor = texture(Source, uv);
            }
            """;

    /**
     * Created on the first begin, resized when the main target's size changes, and reused across
     * frames.
     */
    private static RenderTarget flat;
    private static boolean broken;

    /**
     * A program value of zero means the GL objects are not built yet.
     */
    private static int program;
    private static int corners;
    private static int vao;
    private static int linear;

    private WhiteSpacePanel() {}

    /**
     * Start capturing the panel's flat form. Everything drawn until
     * {@link #end()} becomes the material that is later bent in place.
     */
    public static void begin() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (flat == null) {
            flat = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            // Cleared to transparent so only the panel itself carries over.
            flat.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        } else if (flat.width != main.width || flat.height != main.height) {
            flat.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        flat.clear(Minecraft.ON_OSX);
        // Binding with true also sets the viewport to this target's size for the panel drawing.
        flat.bindWrite(true);
    }

    public static void end() {
        // Later drawing goes back to the main target.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }

    /**
     * Bend the captured panel onto the given screen-space quad.
     */
    public static void warp(float[] quad) {
        // A warp before any begin, or after a failure, draws nothing.
        if (flat == null || broken) return;
        PostFxRenderer.GlState saved = PostFxRenderer.GlState.capture();
        try {
            // Building happens inside the try, so a shader compile or link failure also marks the
            // panel broken.
            if (program == 0) build();
            run(quad);
        } catch (RuntimeException e) {
            // One warning, then the panel is not warped again.
            broken = true;
            Rimulib.log().warn("White Space could not draw its panel: {}", e.getMessage());
        } finally {
            saved.restore();
        }
    }

    private static void run(float[] quad) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();

        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        GL11.glViewport(0, 0, main.width, main.height);

        GL30.glBindVertexArray(vao);
        GL20.glUseProgram(program);
        GL20.glUniform4fv(corners, quad);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.frameBufferId);

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // The sampler object on unit 0 overrides the texture's own parameters, giving linear
        // filtering and clamped edges.
        GL33.glBindSampler(0, linear);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, flat.getColorTextureId());

        // The current blend factors are read here so they can be put back right after the single
        // draw.
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Premultiplied-alpha blend of the captured panel over the main target.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    /**
     * The shaders are deleted after linking. Source is set to unit 0 once because uniform values
     * persist in the program. The program is stored last, so it is nonzero only once every earlier
     * step has succeeded.
     */
    private static void build() {
        int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vertex);
        GL20.glAttachShader(id, fragment);
        GL20.glLinkProgram(id);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(id));
        }
        corners = GL20.glGetUniformLocation(id, "Corners");
        GL20.glUseProgram(id);
        GL20.glUniform1i(GL20.glGetUniformLocation(id, "Source"), 0);
        vao = GL30.glGenVertexArrays();
        linear = GL33.glGenSamplers();
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        program = id;
    }

    private static int compile(int kind, String source) {
        int id = GL20.glCreateShader(kind);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        // A failed compile throws with the driver's log, and warp catches it.
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(id));
        }
        return id;
    }
}
