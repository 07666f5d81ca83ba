package cyou.rimuru.rimulib.mc1211.terrain;

import net.minecraft.world.level.block.state.BlockState;

/** Reads block states by world position; {@link SectionSink} answers it from its copy of the terrain, {@link SectionWriter} from the terrain itself. */
@FunctionalInterface
public interface BlockReader {
    /**
     * Coordinates are world block positions; a y outside the build height need not be checked by
     * the caller.
     */
    BlockState get(int x, int y, int z);
}
