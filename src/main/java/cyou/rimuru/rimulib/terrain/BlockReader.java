/*
 * Reads the block state at world coordinates, for terrain code.
 */
package cyou.rimuru.rimulib.terrain;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockReader {
    BlockState get(int x, int y, int z);
}
