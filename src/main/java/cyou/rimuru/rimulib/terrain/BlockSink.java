package cyou.rimuru.rimulib.terrain;

import net.minecraft.class_2246;
import net.minecraft.class_2680;

@FunctionalInterface
public interface BlockSink {
    void put(int x, int y, int z, class_2680 state);

    /**
     * Puts air at every y from y0 to y1 inclusive; nothing happens when y0 > y1.
     */
    default void clear(int x, int z, int y0, int y1) {
        class_2680 air = class_2246.field_10124.method_9564();
        for (int y = y0; y <= y1; y++) {
            put(x, y, z, air);
        }
    }
}
