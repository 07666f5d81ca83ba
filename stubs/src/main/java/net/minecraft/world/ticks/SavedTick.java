// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A scheduled tick kept with a chunk. */
public record SavedTick<T>(T type, BlockPos pos, int delay, int priority) {
}
