package cyou.rimuru.rimulib.mc1201.terrain;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tool writes through this: into live chunks through a {@link SectionWriter}, into a snapshot
 * build through a {@link SectionSink}.
 */
@FunctionalInterface
public interface BlockSink {
    /**
     * Coordinates are absolute; a sink may drop writes outside the area it covers.
     */
    void put(int x, int y, int z, BlockState state);

    /** A column's {@code y0..y1} set to air. */
    default void clear(int x, int z, int y0, int y1) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // Both bounds inclusive; y0 above y1 writes nothing.
        for (int y = y0; y <= y1; y++) put(x, y, z, air);
    }
}
