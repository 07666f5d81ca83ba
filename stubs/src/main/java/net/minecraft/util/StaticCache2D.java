// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import java.util.function.BiFunction;

/** Values for a square of chunk positions around a centre. */
public class StaticCache2D<T> {

    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] cache;

    private StaticCache2D(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = 2 * radius + 1;
        this.cache = new Object[size * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) cache[z * size + x] = factory.apply(minX + x, minZ + z);
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        return new StaticCache2D<>(centerX, centerZ, radius, factory);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        return (T) cache[(z - minZ) * size + (x - minX)];
    }
}
