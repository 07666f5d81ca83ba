// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {

    int nextInt(int bound);

    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextInt;
    }
}
