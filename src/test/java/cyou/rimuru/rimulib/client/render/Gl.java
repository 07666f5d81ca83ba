package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Reading GL results back for the render tests, and the stand-in frame they draw. */
final class Gl {

    private Gl() {
    }

    /** The game window's context, current on this thread. */
    static void context() {
        RenderSystem.getDevice();
    }

    static RenderTarget main() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    /** One level frame of the stand-in game: the level, then the mod's post effects. */
    static void frame() {
        Minecraft.getInstance().gameRenderer.renderLevel(runsNormally -> 0F);
    }

    /** The main target's colour at a point given as fractions of its size. */
    static float[] main(float fx, float fy) {
        RenderTarget main = main();
        return pixel(((GlTexture) main.getColorTexture()).glId(),
                Math.min(main.width - 1, (int) (fx * main.width)), Math.min(main.height - 1, (int) (fy * main.height)));
    }

    /** RGBA of one texel of a GL texture. */
    static float[] pixel(int texture, int x, int y) {
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        FloatBuffer px = BufferUtils.createFloatBuffer(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        GL30.glDeleteFramebuffers(fbo);
        return new float[] {px.get(0), px.get(1), px.get(2), px.get(3)};
    }

    static boolean near(float[] rgba, float r, float g, float b) {
        return Math.abs(rgba[0] - r) < 0.03F && Math.abs(rgba[1] - g) < 0.03F && Math.abs(rgba[2] - b) < 0.03F;
    }

    static String str(float[] rgba) {
        return String.format("(%.3f, %.3f, %.3f, %.3f)", rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    /** Puts a private static back to how a fresh game has it (the code keeps these once per run). */
    static void reset(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
