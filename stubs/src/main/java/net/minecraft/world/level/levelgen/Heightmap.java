// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per column, one above the highest block the type counts (0 for none), stored relative to the
 * bottom at ceillog2(height + 1) bits, index x + z * 16.
 */
public class Heightmap {

    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    /** Fills the given heightmaps of the chunk from its blocks, each column scanned from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) map.recompute(x, z);
        }
    }

    /** Rescans one column. */
    public void recompute(int x, int z) {
        int y = chunk.getMaxY();
        while (y >= chunk.getMinY() && !isOpaque.test(chunk.getBlockState(x, y, z))) y--;
        data.set(x + z * 16, y + 1 - chunk.getMinY());
    }

    /** The lowest y with nothing the type counts at or above it. */
    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    public void setRawData(long[] raw) {
        System.arraycopy(raw, 0, data.getRaw(), 0, raw.length);
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
