package cyou.rimuru.rimulib.mc1201.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Per-chunk edit counters for chunks a snapshot has read from. A reader compares the stamp it took
 * against {@link #stamp(ServerLevel, long)} to find out whether the chunk was changed since.
 * Writers report their changes through {@link #touched(ServerLevel, long)}.
 */
public final class ChunkEdits {
    /** The chunk's count, +1 per change, per dimension. */
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> STAMPS = new HashMap<>();
    /** Chunk keyed refcounts of readers, per dimension. */
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> WATCHERS = new HashMap<>();

    private ChunkEdits() {}

    /** A reader registering — returns the chunk's stamp now. */
    public static int watch(ServerLevel level, long key) {
        // The stamp counts only from here: changes made before the first watch were never counted.
        WATCHERS.computeIfAbsent(level.m_46472_(), d -> new Long2IntOpenHashMap())
                .addTo(key, 1);
        return stamp(level, key);
    }

    /** A reader done. Leaving no watchers, its counter goes too. */
    public static void unwatch(ServerLevel level, long key) {
        var watchers = WATCHERS.get(level.m_46472_());
        // An unknown key returns early, so an extra unwatch cannot push the refcount below zero.
        if (watchers == null || !watchers.containsKey(key)) return;
        // addTo returns the count before the decrement
        if (watchers.addTo(key, -1) <= 1) {
            watchers.remove(key);
            var stamps = STAMPS.get(level.m_46472_());
            // Once the last reader goes the counter is dropped, so a later watch starts again from
            // 0.
            if (stamps != null) stamps.remove(key);
        }
    }

    /**
     * An unwatched or never-changed chunk reads 0, the map's default value.
     */
    public static int stamp(ServerLevel level, long key) {
        var stamps = STAMPS.get(level.m_46472_());
        return stamps == null ? 0 : stamps.get(key);
    }

    /** A change to the chunk; only counted while someone watches it. */
    public static void touched(ServerLevel level, long key) {
        var watchers = WATCHERS.get(level.m_46472_());
        // Changes to unwatched chunks are not counted, so the map holds only watched chunks.
        if (watchers != null && watchers.containsKey(key)) {
            STAMPS.computeIfAbsent(level.m_46472_(), d -> new Long2IntOpenHashMap())
                    .addTo(key, 1);
        }
    }

    public static void clear() {
        // Drops every reader's registration; stamps taken before this no longer match after later
        // changes.
        STAMPS.clear();
        WATCHERS.clear();
    }
}
