package cyou.rimuru.rimulib.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Fills new chunks from somewhere other than the world generator.
 */
public interface ChunkShaper {

    /** Shapes one chunk. */
    void shape(ServerLevel level, ProtoChunk chunk, int chunkX, int chunkZ);

    /** The biome the shaped chunk claims to be; {@code null} leaves biomes alone. */
    default ResourceKey<Biome> biome(ServerLevel level) {
        // A shaper that never overrides this keeps whatever biomes the chunk was generated with,
        // since null is the default answer.
        return null;
    }

    /**
     * Finds where to put a player in this column, with air above and solid ground below, or
     * {@code null} if there is nowhere.
     */
    BlockPos standable(ServerLevel level, int x, int z);

    /**
     * Finds somewhere to land near this position, widening the search until it finds ground and,
     * failing that, building some. This can change the world, so only call it when a player is
     * actually going there.
     */
    Vec3 landing(ServerLevel level, BlockPos near);
}
