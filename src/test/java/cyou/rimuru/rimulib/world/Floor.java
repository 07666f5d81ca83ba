/*
 * Acts as a test ChunkShaper that lays a single stone layer at height y over each chunk it shapes
 * and records each chunk's coordinates in shaped. Its answers for where to stand and land sit one
 * block above that layer, and biome returns whatever the test set in the field.
 */
package cyou.rimuru.rimulib.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A dependent mod's shaper: one stone layer at {@code y}, with fixed answers for where to stand. */
class Floor implements ChunkShaper {

    final int y;
    /**
     * A copy-on-write list, so a test can read it while shape adds to it.
     */
    final List<int[]> shaped = new CopyOnWriteArrayList<>();
    ResourceKey<Biome> biome;

    Floor(int y) {
        this.y = y;
    }

    @Override
    public void shape(ServerLevel level, ProtoChunk chunk, int chunkX, int chunkZ) {
        shaped.add(new int[] {chunkX, chunkZ});
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunk.setBlockState(new BlockPos(chunkX * 16 + x, y, chunkZ * 16 + z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    @Override
    public ResourceKey<Biome> biome(ServerLevel level) {
        return biome;
    }

    @Override
    public BlockPos standable(ServerLevel level, int x, int z) {
        // The cell one above the stone layer is the one to stand in.
        return new BlockPos(x, y + 1, z);
    }

    @Override
    public Vec3 landing(ServerLevel level, BlockPos near) {
        // The position is centred on the block in x and z, at the height just above the layer.
        return new Vec3(near.getX() + 0.5, y + 1, near.getZ() + 0.5);
    }
}
