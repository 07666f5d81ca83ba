// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.textures;

/** A view of one texture; closed when it or its texture is closed. */
public class GpuTextureView implements AutoCloseable {

    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed || texture.isClosed();
    }

    @Override
    public void close() {
        closed = true;
    }
}
