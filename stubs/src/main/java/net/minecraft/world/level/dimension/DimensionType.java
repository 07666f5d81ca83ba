// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.dimension;

/** A dimension's height range; {@code hasCeiling} for roofed dimensions like the nether. */
public record DimensionType(int minY, int height, boolean hasCeiling) {
}
