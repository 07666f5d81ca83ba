// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a dimension is made of: its type and its generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
