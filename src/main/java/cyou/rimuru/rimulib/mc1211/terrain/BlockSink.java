package cyou.rimuru.rimulib.mc1211.terrain;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Writes block states by world position. */
@FunctionalInterface
public interface BlockSink {
    void put(int x, int y, int z, BlockState state);

    /** Sets the column at x, z to air from y0 to y1 inclusive. */
    default void clear(int x, int z, int y0, int y1) {
        // Air is fetched once so that every cell in the column gets the same instance.
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = y0; y <= y1; y++) put(x, y, z, air);
    }
}
