package cyou.rimuru.rimulib.terrain;

import net.minecraft.class_2680;

/**
 * Reads block states by world coordinates.
 */
@FunctionalInterface
public interface BlockReader {
    class_2680 get(int x, int y, int z);
}
