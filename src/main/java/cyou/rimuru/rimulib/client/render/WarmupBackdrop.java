package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.rimulib.Rimulib;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The animated backdrop behind the warm-up look: a slow deep-blue drift drawn straight onto the
 * main target, which slides down and darkens as the look leaves. Its program is built only once
 * a warm-up screen has asked for it ({@link #deferred}).
 */
public final class WarmupBackdrop {

    /** Set by the warm-up screen: the backdrop is wanted, and builds on the next {@link #ready()}. */
    public static boolean deferred;

    private static final String FRAGMENT = """
            #version 150
            in vec2 texCoord;
            out vec4 fragColor;
            uniform float Time;
            uniform float Leaving;
            uniform float Aspect;
            void main() {
                vec2 p = (texCoord - 0.5) * vec2(Aspect, 1.0);
                p.y += Leaving * Leaving * 1.5;
                float glow = 0.0;
                for (int i = 0; i < 3; i++) {
                    vec2 c = 0.45 * vec2(sin(Time * (0.21 + 0.07 * i) + i * 2.1), cos(Time * (0.17 + 0.05 * i) + i));
                    glow += 0.06 / (0.08 + dot(p - c, p - c));
                }
                vec3 deep = vec3(0.01, 0.02, 0.07) + vec3(0.13, 0.45, 0.62) * glow * 0.25;
                fragColor = vec4(deep * (1.0 - Leaving), 1.0);
            }
            """;

    private static int program;
    private static int vao;
    private static int fbo;
    private static boolean broken;

    private WarmupBackdrop() {}

    /** Whether the backdrop can draw: builds it the first time once it is wanted. */
    public static boolean ready() {
        if (program == 0 && deferred && !broken) {
            try {
                program = ShaderProgram.compile("rimulib:warmup_backdrop", FRAGMENT).id;
                vao = GL30.glGenVertexArrays();
                fbo = GL30.glGenFramebuffers();
            } catch (RuntimeException problem) {
                broken = true;
                Rimulib.log().warn("The warm-up backdrop could not be built: {}", problem.getMessage());
            }
        }
        return program != 0;
    }

    /** Draws the backdrop over the whole main target; {@code leaving} runs from 0 to 1 as it goes. */
    public static void draw(float time, float leaving, float aspect) {
        if (!ready()) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        if (!(main.getColorTexture() instanceof GlTexture color)) return;
        PostFxRenderer.GlState state = PostFxRenderer.GlState.capture();
        try {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color.glId(), 0);
            GL11.glViewport(0, 0, main.width, main.height);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL20.glUseProgram(program);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Time"), time);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Leaving"), leaving);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "Aspect"), aspect);
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            state.restore();
        }
    }
}
