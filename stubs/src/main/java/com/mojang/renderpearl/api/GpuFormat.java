// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Texture formats, with the GL storage each is made with. */
public enum GpuFormat {
    RGBA8_UNORM(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, false),
    D32_FLOAT(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, true);

    public final int glInternal;
    public final int glFormat;
    public final int glType;
    public final boolean depth;

    GpuFormat(int glInternal, int glFormat, int glType, boolean depth) {
        this.glInternal = glInternal;
        this.glFormat = glFormat;
        this.glType = glType;
        this.depth = depth;
    }
}
