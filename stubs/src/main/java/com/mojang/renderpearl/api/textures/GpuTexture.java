// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.textures;

/** A texture known by its label; GPU storage only in the GlTexture subclass. */
public class GpuTexture implements AutoCloseable {

    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label) {
        this(label, 0, 0);
    }

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /** The width of a mip level. */
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public String getLabel() {
        return label;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
