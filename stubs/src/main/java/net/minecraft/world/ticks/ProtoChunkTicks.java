// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The ticks scheduled in a chunk still being generated. */
public class ProtoChunkTicks<T> {

    private final List<SavedTick<T>> ticks = new ArrayList<>();
    private final Set<SavedTick<?>> ticksPerPosition = new HashSet<>();

    public void schedule(SavedTick<T> tick) {
        if (ticksPerPosition.add(tick)) ticks.add(tick);
    }

    public int count() {
        return ticks.size();
    }
}
