package cyou.rimuru.rimulib.mc1211.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * How many times each watched chunk's blocks have changed, per level. A reader stamps the chunks it reads when the read starts and compares
 * the stamps later; a mismatch means the chunk was edited in between. Watching is counted, so several readers can watch the same chunk.
 */
public final class ChunkEdits {

    /**
     * Keyed per dimension, because a chunk key only names a chunk within one level.
     */
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> STAMPS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long2IntOpenHashMap> WATCHERS = new HashMap<>();

    private ChunkEdits() {}

    /** Starts watching a chunk and returns its current stamp; unwatch once the stamp no longer matters. */
    public static int watch(ServerLevel level, long key) {
        // addTo counts up from zero, so each watch call needs its own unwatch.
        WATCHERS.computeIfAbsent(level.dimension(), d -> new Long2IntOpenHashMap()).addTo(key, 1);
        return stamp(level, key);
    }

    public static void unwatch(ServerLevel level, long key) {
        Long2IntOpenHashMap live = WATCHERS.get(level.dimension());
        // Unwatching a chunk nobody watches does nothing, so a second release cannot drive the
        // count below zero.
        if (live == null || !live.containsKey(key)) return;
        // addTo returns the previous count; the last watcher drops the chunk's stamp too
        if (live.addTo(key, -1) <= 1) {
            live.remove(key);
            Long2IntOpenHashMap stamps = STAMPS.get(level.dimension());
            if (stamps != null) stamps.remove(key);
        }
    }

    /** Zero until something has been edited in that chunk while someone is watching it. */
    public static int stamp(ServerLevel level, long key) {
        Long2IntOpenHashMap stamps = STAMPS.get(level.dimension());
        // Missing keys read as the map's default of zero, the same as a chunk that has never been
        // edited.
        return stamps == null ? 0 : stamps.get(key);
    }

    /** Bumps the chunk's stamp, but only while someone is watching it. */
    public static void touched(ServerLevel level, long key) {
        Long2IntOpenHashMap live = WATCHERS.get(level.dimension());
        // Unwatched chunks are never stamped, which keeps the map limited to chunks some reader
        // cares about.
        if (live == null || !live.containsKey(key)) return;
        STAMPS.computeIfAbsent(level.dimension(), d -> new Long2IntOpenHashMap()).addTo(key, 1);
    }

    /** Forgets all stamps and watchers. */
    public static void clear() {
        STAMPS.clear();
        WATCHERS.clear();
    }
}
