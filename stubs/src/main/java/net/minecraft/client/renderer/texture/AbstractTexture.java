// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture known to the texture manager. */
public abstract class AbstractTexture implements AutoCloseable {

    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler;
    private int id = -1;

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    /** The GL texture name, made on first use. */
    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    /** Fills the texture from resources; nothing for a texture made in code. */
    public void load(ResourceManager manager) {
    }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
    }
}
