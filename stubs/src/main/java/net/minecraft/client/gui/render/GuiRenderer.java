// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Turns a collected GUI state into draws in the main target. */
public class GuiRenderer {

    private final GuiRenderState state;

    public GuiRenderer(GuiRenderState state, FeatureRenderDispatcher features, List<?> pictureInPictureRenderers) {
        this.state = state;
    }

    /**
     * Draws the collected state into the main target: here each draw's box is filled with its
     * colour, for real, so what landed in which target can be read back.
     */
    public void render() {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        int scale = minecraft.getWindow().getGuiScale();
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, ((GlTexture) target.getColorTexture()).glId(), 0);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        for (GuiRenderState.Draw draw : state.draws) {
            int x = (int) (draw.x0() * scale), y = (int) (draw.y0() * scale);
            GL11.glScissor(x, target.height - (int) (draw.y1() * scale), Math.max(0, (int) (draw.x1() * scale) - x), Math.max(0, (int) (draw.y1() * scale) - y));
            int c = draw.color();
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] {(c >> 16 & 255) / 255F, (c >> 8 & 255) / 255F, (c & 255) / 255F, (c >>> 24) / 255F});
        }
        if (!scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(box[0], box[1], box[2], box[3]);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        GL30.glDeleteFramebuffers(fbo);
    }

    /** Ends the frame: the collected state is dropped. */
    public void endFrame() {
        state.reset();
    }
}
