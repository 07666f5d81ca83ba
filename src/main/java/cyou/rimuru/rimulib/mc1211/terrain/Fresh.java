package cyou.rimuru.rimulib.mc1211.terrain;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds a generating chunk back before its light step until the holder releases it, and settles
 * the chunk's heightmaps, block entities and light sources if it was edited in the meantime.
 */
public final class Fresh {

    /**
     * At most one hold per dimension and packed chunk position. Entries leave on release or
     * releaseAll.
     */
    private static final ConcurrentHashMap<Key, Hold> HOLDS = new ConcurrentHashMap<>();

    private static final AtomicLong SETTLE_NS = new AtomicLong();
    private static final AtomicLong SETTLED = new AtomicLong();

    // Total nanoseconds spent settling, and how many chunks were settled.
    public static long[] settling() {
        return new long[]{SETTLE_NS.get(), SETTLED.get()};
    }

    private Fresh() {}

    private record Key(ResourceKey<Level> level, long chunk) {}

    // One chunk's handoff. `released` completes when the holder lets the chunk go on to lighting.
    public static final class Hold {
        private final Key key;
        private final CompletableFuture<Boolean> released = new CompletableFuture<>();
        private ProtoChunk chunk;
        private boolean[] wasEmpty;
        private boolean done;

        private Hold(Key key) {
            this.key = key;
        }

        public synchronized boolean held() {
            return chunk != null && !done;
        }

        public synchronized ProtoChunk chunk() {
            return done ? null : chunk;
        }

        private synchronized boolean arrive(ProtoChunk at) {
            if (done) {
                return false;
            }
            this.chunk = at;
            // Remember which sections were empty, so only the ones that gain blocks relight.
            LevelChunkSection[] sections = at.getSections();
            wasEmpty = new boolean[sections.length];
            for (int i = 0; i < sections.length; i++) {
                wasEmpty[i] = sections[i].hasOnlyAir();
            }
            return true;
        }

        public void release(ServerLevel level, boolean edited) {
            ProtoChunk at;
            boolean[] empty;
            synchronized (this) {
                if (done) {
                    return;
                }
                // Marked done under the lock, so a second release, a late arrive or releaseAll
                // does nothing. Settling itself runs outside the lock.
                done = true;
                at = chunk;
                empty = wasEmpty;
            }
            // The two-argument remove drops the entry only if it still maps to this hold, never a
            // newer hold for the same chunk.
            HOLDS.remove(key, this);
            try {
                // Only an edited chunk needs settling.
                if (at != null && edited) {
                    long t0 = System.nanoTime();
                    settle(level, at, empty);
                    // Time is counted only for chunks that were actually settled.
                    SETTLE_NS.addAndGet(System.nanoTime() - t0);
                    SETTLED.incrementAndGet();
                }
            } finally {
                // Let the chunk go on even if settling throws.
                released.complete(edited);
            }
        }
    }

    /** Registers this chunk's handoff; null when one is already out. */
    public static Hold hold(ServerLevel level, long key) {
        Key k = new Key(level.dimension(), key);
        Hold hold = new Hold(k);
        // putIfAbsent returns null only when this hold was inserted. Otherwise the existing hold
        // stays and the caller gets null.
        return HOLDS.putIfAbsent(k, hold) == null ? hold : null;
    }

    /**
     * Delays the light step of a held proto chunk until its hold is released; null when the chunk
     * isn't held.
     */
    public static <T> CompletableFuture<T> atLight(ServerLevel level, ChunkAccess chunk,
                                                   Function<ChunkAccess, CompletableFuture<T>> light) {
        // Cheap exit while nothing is held.
        if (HOLDS.isEmpty() || !(chunk instanceof ProtoChunk proto)
                || chunk instanceof ImposterProtoChunk) {
            return null;
        }
        Hold hold = HOLDS.get(new Key(level.dimension(), chunk.getPos().toLong()));
        // A hold that was already released also returns null, the same as an unheld chunk, so
        // lighting runs at once.
        if (hold == null || !hold.arrive(proto)) {
            return null;
        }
        // Once released, the light step runs on the background executor rather than on the
        // releasing thread. The edited flag is not passed on.
        return hold.released.thenComposeAsync(edited -> light.apply(chunk), Util.backgroundExecutor());
    }

    /** Releases every hold without settling. */
    public static void releaseAll() {
        for (Hold hold : HOLDS.values()) {
            // Marked under the hold's own lock so a writer inside arrive finishes before it sees this.
            synchronized (hold) {
                hold.done = true;
            }
            // Completed with false, so held chunks go on to lighting without being settled.
            hold.released.complete(false);
        }
        HOLDS.clear();
    }

    // Brings an edited proto chunk back in line with its blocks before it is lit.
    private static void settle(ServerLevel level, ProtoChunk chunk, boolean[] wasEmpty) {
        // Drop block entities whose block no longer has one.
        for (BlockPos pos : Set.copyOf(chunk.getBlockEntitiesPos())) {
            // The positions were copied above because removeBlockEntity changes the set being
            // walked.
            if (!chunk.getBlockState(pos).hasBlockEntity()) {
                chunk.removeBlockEntity(pos);
            }
        }
        // Recompute every heightmap the chunk already has.
        EnumSet<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> e : chunk.getHeightmaps()) {
            types.add(e.getKey());
        }
        for (Heightmap.Types type : types) {
            // Rebuilt from the chunk's current blocks, replacing the stale data for that type.
            chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
        }
        Carving.primeHeightmaps(level, chunk);
        // Rebuild light sources and tell the light engine about sections that gained blocks.
        chunk.initializeLightSources();
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Only sections that were all air at arrival and now hold blocks are reported to the
            // light engine as non-empty (false).
            if (wasEmpty != null && wasEmpty[i] && !sections[i].hasOnlyAir()) {
                light.updateSectionStatus(SectionPos.of(chunk.getPos(),
                        chunk.getSectionYFromSectionIndex(i)), false);
            }
        }

        // Marks the chunk as changed so the settled data gets saved.
        chunk.setUnsaved(true);
    }
}
