// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/** A GpuTexture backed by a GL texture name. */
public class GlTexture extends GpuTexture {

    private final int glId;

    /**
     * Storage is always one level with nearest filtering, whatever mip count or usage the device
     * was asked for, unlike Minecraft, which allocates the requested levels.
     */
    public GlTexture(String label, GpuFormat format, int width, int height) {
        super(label, width, height);
        glId = GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format.glInternal, width, height, 0, format.glFormat, format.glType, 0L);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
    }

    public int glId() {
        return glId;
    }

    @Override
    public void close() {
        if (!isClosed()) {
            GL11.glDeleteTextures(glId);
        }
        super.close();
    }
}
