// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
