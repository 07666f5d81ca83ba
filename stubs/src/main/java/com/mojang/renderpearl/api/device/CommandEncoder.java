// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import org.joml.Vector4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Clears textures for real, through a scratch framebuffer. */
public class CommandEncoder {

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        clear(texture, color, null, 0D);
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc value, GpuTexture depth, double clearDepth) {
        clear(color, value, depth, clearDepth);
    }

    /**
     * Nothing is checked first; Minecraft's encoder throws on a closed texture or one lacking
     * render-attachment usage.
     */
    private static void clear(GpuTexture color, Vector4fc value, GpuTexture depth, double clearDepth) {
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, ((GlTexture) color).glId(), 0);
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] {value.x(), value.y(), value.z(), value.w()});
        if (depth != null) {
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, ((GlTexture) depth).glId(), 0);
            boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            GL11.glDepthMask(true);
            GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[] {(float) clearDepth});
            GL11.glDepthMask(mask);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
        GL30.glDeleteFramebuffers(fbo);
    }
}
