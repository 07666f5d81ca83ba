// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
