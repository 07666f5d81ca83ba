// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** A colour and a depth texture of one size, made as real GL textures. */
public abstract class RenderTarget {

    public int width;
    public int height;
    /** The GL framebuffer this target is drawn through; 0, the window's own, unless one was made. */
    public int frameBufferId;
    private final String label;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;

    protected RenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    /** Remakes both textures at the new size. */
    public void resize(int width, int height) {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " / Color", 15, colorFormat, width, height, 1, 1);
        depthTexture = depthFormat == null ? null
                : RenderSystem.getDevice().createTexture(() -> label + " / Depth", 15, depthFormat, width, height, 1, 1);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
