// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.textures;

/** How a texture is sampled; no GPU object behind it here. */
public class GpuSampler {

    private final FilterMode filter;

    public GpuSampler(FilterMode filter) {
        this.filter = filter;
    }

    public FilterMode filter() {
        return filter;
    }
}
