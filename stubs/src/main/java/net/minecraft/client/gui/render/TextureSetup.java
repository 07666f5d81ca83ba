// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** The texture an element samples, its sampler, and whether the lightmap is bound too. */
public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0, boolean lightmap) {

    private static final TextureSetup NONE = new TextureSetup(null, null, false);

    public static TextureSetup noTexture() {
        return NONE;
    }

    public static TextureSetup singleTexture(GpuTextureView view, GpuSampler sampler) {
        return new TextureSetup(view, sampler, false);
    }

    public static TextureSetup singleTextureWithLightmap(GpuTextureView view, GpuSampler sampler) {
        return new TextureSetup(view, sampler, true);
    }
}
