package cyou.rimuru.rimulib.mc1211.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;

/** Shapes newly generated chunks. */
public interface ChunkShaper {

    /** Shape a fresh chunk at the given chunk coordinates. */
    void shape(ServerLevel level, ProtoChunk chunk, int chunkX, int chunkZ);

    /** An optional biome for the level; null by default. */
    default ResourceKey<Biome> biome(ServerLevel level) {
        // Returning null means no biome is asked for. Implementations that want one for the level
        // override this and return its key.
        return null;
    }

    /** A place to stand at these coordinates, or null when nothing is there. */
    BlockPos standable(ServerLevel level, int x, int z);

    /** Where to put players sent to these coordinates. */
    Vec3 landing(ServerLevel level, BlockPos near);
}
