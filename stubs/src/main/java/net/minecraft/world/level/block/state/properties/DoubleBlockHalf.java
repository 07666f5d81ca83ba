// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
