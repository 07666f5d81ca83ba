/*
 * Counts edits per chunk key in each dimension, but only while something watches that key. A
 * watcher keeps the stamp returned by watch and compares it with a later stamp to tell whether the
 * chunk changed. Watch counts and stamps sit in static maps keyed by dimension. When the last
 * watcher leaves, both entries are dropped, so the stamp falls back to zero; clear wipes
 * everything.
 */
package cyou.rimuru.rimulib.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class ChunkEdits {

    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> STAMPS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> WATCHERS = new HashMap<>();

    private ChunkEdits() {
    }

    public static int watch(ServerLevel level, long key) {
        WATCHERS.computeIfAbsent(level.dimension(), k -> new Long2IntOpenHashMap()).addTo(key, 1);
        return stamp(level, key);
    }

    public static void unwatch(ServerLevel level, long key) {
        Long2IntOpenHashMap watchers = WATCHERS.get(level.dimension());
        if (watchers == null || !watchers.containsKey(key)) {
            return;
        }
        // addTo returns the count before the change, so a value of 1 means this was the last
        // watcher.
        if (watchers.addTo(key, -1) <= 1) {
            watchers.remove(key);
            Long2IntOpenHashMap stamps = STAMPS.get(level.dimension());
            if (stamps != null) {
                stamps.remove(key);
            }
        }
    }

    public static int stamp(ServerLevel level, long key) {
        Long2IntOpenHashMap stamps = STAMPS.get(level.dimension());
        // Absent keys read as the map's default return value, 0 unless changed, so unwatched
        // chunks report 0.
        return stamps == null ? 0 : stamps.get(key);
    }

    public static void touched(ServerLevel level, long key) {
        Long2IntOpenHashMap watchers = WATCHERS.get(level.dimension());
        // Edits to unwatched keys are not counted, so stamps never build up for chunks nobody
        // observes.
        if (watchers != null && watchers.containsKey(key)) {
            STAMPS.computeIfAbsent(level.dimension(), k -> new Long2IntOpenHashMap()).addTo(key, 1);
        }
    }

    public static void clear() {
        STAMPS.clear();
        WATCHERS.clear();
    }
}
