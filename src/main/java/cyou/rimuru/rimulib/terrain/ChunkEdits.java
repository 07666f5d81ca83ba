package cyou.rimuru.rimulib.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Per-dimension edit counters for chunks. Counters are kept only while at least one watcher holds
 * a chunk, and drop when the last one leaves.
 */
public final class ChunkEdits {

    private static final Map<class_5321<class_1937>, Long2IntOpenHashMap> STAMPS = new HashMap<>();
    private static final Map<class_5321<class_1937>, Long2IntOpenHashMap> WATCHERS = new HashMap<>();

    private ChunkEdits() {
    }

    /**
     * Returns the current stamp so the caller can later tell, by comparing, whether the chunk was
     * touched since.
     */
    public static int watch(class_3218 level, long key) {
        WATCHERS.computeIfAbsent(level.method_27983(), k -> new Long2IntOpenHashMap()).addTo(key, 1);
        return stamp(level, key);
    }

    public static void unwatch(class_3218 level, long key) {
        Long2IntOpenHashMap watchers = WATCHERS.get(level.method_27983());
        if (watchers == null || !watchers.containsKey(key)) {
            return;
        }
        // addTo returns the old count, so 1 or less means this was the last watcher.
        if (watchers.addTo(key, -1) <= 1) {
            watchers.remove(key);
            Long2IntOpenHashMap stamps = STAMPS.get(level.method_27983());
            if (stamps != null) {
                stamps.remove(key);
            }
        }
    }

    public static int stamp(class_3218 level, long key) {
        Long2IntOpenHashMap stamps = STAMPS.get(level.method_27983());
        return stamps == null ? 0 : stamps.get(key);
    }

    public static void touched(class_3218 level, long key) {
        Long2IntOpenHashMap watchers = WATCHERS.get(level.method_27983());
        if (watchers != null && watchers.containsKey(key)) {
            STAMPS.computeIfAbsent(level.method_27983(), k -> new Long2IntOpenHashMap()).addTo(key, 1);
        }
    }

    public static void clear() {
        STAMPS.clear();
        WATCHERS.clear();
    }
}
