/*
 * Writes block states at coordinates; the default method fills one column with air.
 */
package cyou.rimuru.rimulib.terrain;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockSink {
    void put(int x, int y, int z, BlockState state);

    /**
     * Bounds are inclusive and y comes last: clear(x, z, 60, 62) writes air at y 60, 61 and 62,
     * while y0 above y1 writes nothing.
     */
    default void clear(int x, int z, int y0, int y1) {
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = y0; y <= y1; y++) {
            put(x, y, z, air);
        }
    }
}
