package cyou.rimuru.rimulib.mc1201.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * The "White Space" panel - draws an off-screen target out over the framebuffer through four
 * corners, with premultiplied alpha.
 * <p>
 * The GL state is saved and restored around the pass, and a failure disables the panel instead
 * of crashing the frame.
 */
public final class WhiteSpacePanel {
    /**
     * Vertices 0 to 3 get uv (0,0), (1,0), (0,1), (1,1) in strip order. Corners must hold 16
     * floats, one vec4 per vertex in that order.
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

    /** The off-screen target the panel is drawn into, cleared on each {@link #begin()}. */
    private static RenderTarget flat;
    /**
     * Once set, this is never cleared, so the panel stays off for the rest of the run.
     */
    private static boolean broken;
    private static int program;
    private static int corners;
    private static int vao;
    private static int linear;

    private WhiteSpacePanel() {
    }

    /** From here until {@link #end()} drawing goes into {@link #flat}. */
    public static void begin() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (flat == null) {
            // The target is kept at the main framebuffer's size, so uv 0 to 1 always covers the
            // whole picture.
            flat = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            flat.m_83931_(0F, 0F, 0F, 0F);
        } else if (flat.f_83915_ != main.f_83915_ || flat.f_83916_ != main.f_83916_) {
            flat.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        flat.m_83954_(Minecraft.f_91002_);
        flat.m_83947_(true);
    }

    /** Back to the main framebuffer. Call before {@link #warp}. */
    public static void end() {
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    /**
     * Paints {@link #flat} into the main framebuffer inside the quad. {@code out} holds the four
     * corners as clip-space vec4s.
     */
    public static void warp(float[] out) {
        if (flat == null || broken) return;
        // State is captured before build, so the glUseProgram done while building is undone too.
        PostFxRenderer.GlState saved = PostFxRenderer.GlState.capture();
        try {
            if (program == 0) build();
            run(out);
        } catch (RuntimeException e) {
            broken = true;
            Rimulib.log().warn("White Space could not draw its panel: {}", e.getMessage());
        } finally {
            saved.restore();
        }
    }

    private static void run(float[] out) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        GL11.glViewport(0, 0, main.f_83915_, main.f_83916_);

        GL30.glBindVertexArray(vao);
        GL20.glUseProgram(program);
        GL20.glUniform4fv(corners, out);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // The sampler on unit 0 overrides the texture's own filtering. The edges clamp instead of
        // wrapping.
        GL33.glBindSampler(0, linear);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, flat.m_83975_());
        int sr = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dr = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int da = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Premultiplied alpha for both colour and alpha.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL14.glBlendFuncSeparate(sr, dr, sa, da);
    }

    private static void build() {
        int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vertex);
        GL20.glAttachShader(id, fragment);
        GL20.glLinkProgram(id);
        // The linked program keeps working after its shaders are deleted.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(id));
        }
        corners = GL20.glGetUniformLocation(id, "Corners");
        GL20.glUseProgram(id);
        // Source reads unit 0, the unit run makes active.
        GL20.glUniform1i(GL20.glGetUniformLocation(id, "Source"), 0);
        // Every input comes from gl_VertexID, but a vertex array must still be bound.
        vao = GL30.glGenVertexArrays();

        linear = GL33.glGenSamplers();
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Set last, so a nonzero program means every object above exists.
        program = id;
    }

    private static int compile(int kind, String source) {
        int id = GL20.glCreateShader(kind);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(id));
        }
        return id;
    }
}
