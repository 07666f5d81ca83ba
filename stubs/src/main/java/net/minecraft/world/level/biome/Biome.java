// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.biome;

/** A biome; sections hold them by holder, 4x4x4 per section. */
public class Biome {
}
