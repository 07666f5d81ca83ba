package cyou.rimuru.rimulib.mc1201.terrain;

import net.minecraft.world.level.block.state.BlockState;

/** The read half of a block sink. */
@FunctionalInterface
public interface BlockReader {
    /**
     * Coordinates are absolute block positions; implementations decide what lies outside the range
     * they hold.
     */
    BlockState get(int x, int y, int z);
}
