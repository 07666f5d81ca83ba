package cyou.rimuru.rimulib.mc1201.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;

/**
 * How a dimension is put together, chunk by chunk.
 */
public interface ChunkShaper {

    /**
     * Writes {@code chunk} the way it should end up.
     */
    void shape(ServerLevel level, ProtoChunk chunk, int chunkX, int chunkZ);

    /**
     * The biome a chunk is made of, or null to leave the chunk with whatever biome it already has.
     */
    default ResourceKey<Biome> biome(ServerLevel level) {
        // Returning null by default means a shaper that only writes blocks never replaces the
        // biomes a chunk already has, so overriding this is needed only to force one biome.
        return null;
    }

    /**
     * A safe place to stand in this dimension at column {@code (x, z)}, or null when there is none.
     */
    BlockPos standable(ServerLevel level, int x, int z);

    /**
     * The point an entity should be set down at near {@code at} in this dimension.
     */
    Vec3 landing(ServerLevel level, BlockPos at);
}
