package cyou.rimuru.rimulib.mc1201.terrain;

import java.util.EnumSet;
import java.util.Iterator;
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
 * Holds freshly generated proto chunks at their light step until they are released. A chunk
 * released as edited is settled first: stale block entities are dropped, heightmaps are rebuilt
 * and primed, and sections that generation filled are queued for light. The light step then
 * continues on the background executor.
 * <p>
 * Holds are matched by (level, chunk pos).
 */
public final class Fresh {

    /**
     * At most one hold per (level, chunk); hold uses putIfAbsent, so a second registration for an
     * occupied slot fails instead of replacing the first.
     */
    private static final ConcurrentHashMap<Key, Hold> HOLDS = new ConcurrentHashMap<>();

    /** Cumulative time spent settling edited chunks. */
    private static final AtomicLong SETTLE_NS = new AtomicLong();
    private static final AtomicLong SETTLED = new AtomicLong();

    /** {@code [settlingNanos, settledChunks]} so far. */
    public static long[] settling() {
        // The two counters are read separately, so a settle finishing in between can leave the
        // pair off by one chunk.
        return new long[] { SETTLE_NS.get(), SETTLED.get() };
    }

    private record Key(ResourceKey<Level> level, long chunk) {}

    /**
     * One held chunk. Phases, all guarded by {@code this}: created → chunk delivered
     * ({@link #arrive}) → released, edited or not ({@link #release}, after settling when edited).
     */
    public static final class Hold {

        private final Key key;
        private final CompletableFuture<Boolean> released = new CompletableFuture<>();

        private ProtoChunk chunk;
        /** Which sections were empty when the chunk arrived (null until it arrives). */
        private boolean[] wasEmpty;
        private boolean done;

        private Hold(Key key) {
            this.key = key;
        }

        /** True while a chunk has arrived and the hold is not yet released. */
        public synchronized boolean held() {
            return chunk != null && !done;
        }

        /** The held chunk, or {@code null} once released. */
        public synchronized ProtoChunk chunk() {
            return done ? null : chunk;
        }

        private synchronized boolean arrive(ProtoChunk at) {
            if (done) {
                return false;
            }
            this.chunk = at;
            LevelChunkSection[] sections = at.m_7103_();
            wasEmpty = new boolean[sections.length];
            for (int i = 0; i < sections.length; i++) {
                wasEmpty[i] = sections[i].m_188008_();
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
                // done is set under the lock before settling, so a second release returns early
                // and a chunk arriving later is refused; settling itself runs outside the lock.
                done = true;
                at = chunk;
                empty = wasEmpty;
            }
            // The two-argument remove leaves the slot alone if it now belongs to a different hold,
            // such as one registered after releaseAll cleared the map.
            HOLDS.remove(key, this);
            try {
                if (at != null && edited) {
                    long t0 = System.nanoTime();
                    settle(level, at, empty);
                    SETTLE_NS.addAndGet(System.nanoTime() - t0);
                    SETTLED.incrementAndGet();
                }
            } finally {
                // Completed in finally so the chained light step still runs when settling throws;
                // the future carries the edited flag, not the exception.
                released.complete(edited);
            }
        }
    }

    private Fresh() {}

    /**
     * Registers a hold for (level, chunk key). Null if that slot already has a hold.
     */
    public static Hold hold(ServerLevel level, long key) {
        Key k = new Key(level.m_46472_(), key);
        Hold hold = new Hold(k);
        return HOLDS.putIfAbsent(k, hold) == null ? hold : null;
    }

    /**
     * If a live hold exists for this proto chunk and accepts it, returns the light step chained
     * after the hold's release. Null otherwise, so the caller proceeds normally.
     */
    public static <T> CompletableFuture<T> atLight(ServerLevel level, ChunkAccess chunk,
            Function<ChunkAccess, CompletableFuture<T>> light) {
        // Exits early when nothing is held; imposter chunks are ProtoChunk subclasses, so they are
        // excluded separately.
        if (HOLDS.isEmpty() || !(chunk instanceof ProtoChunk proto)
                || chunk instanceof ImposterProtoChunk) {
            return null;
        }
        Hold hold = HOLDS.get(new Key(level.m_46472_(), chunk.m_7697_().m_45588_()));
        // arrive refuses once the hold is done, so a chunk reaching its light step after release
        // goes on without waiting.
        if (hold == null || !hold.arrive(proto)) {
            return null;
        }
        // The async variant on the background executor keeps the light step from running inline on
        // whichever thread completes the release.
        return hold.released.thenComposeAsync(edited -> light.apply(chunk), Util.m_183991_());
    }

    /**
     * Drops every hold without settling, completing each as unedited.
     */
    public static void releaseAll() {
        // Each hold is marked done under its own lock so a later arrive is refused; completing
        // with false lets waiting light steps continue unedited.
        for (Hold hold : HOLDS.values()) {
            synchronized (hold) {
                hold.done = true;
            }
            hold.released.complete(false);
        }
        HOLDS.clear();
    }

    private static void settle(ServerLevel level, ProtoChunk chunk, boolean[] wasEmpty) {
        // 1. Drop block entities whose position no longer holds a block-entity-backed state.
        for (BlockPos pos : Set.copyOf(chunk.m_5928_())) {
            if (!chunk.m_8055_(pos).m_155947_()) {
                chunk.m_8114_(pos);
            }
        }
        // 2. Rebuild every heightmap the chunk carries from its current blocks.
        EnumSet<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        // Types are collected first and written back afterwards, so the heightmap map is not
        // changed while it is iterated.
        for (Map.Entry<Heightmap.Types, Heightmap> e : chunk.m_6890_()) {
            types.add(e.getKey());
        }
        for (Heightmap.Types type : types) {
            chunk.m_6511_(type, new Heightmap(chunk, type).m_64239_());
        }
        // 3. Prime heightmaps.
        Carving.primeHeightmaps(level, chunk);
        chunk.m_284190_();
        // 4. Update light status for sections that were empty on arrival and are filled now.
        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            // Only sections that went from empty to filled are queued; sections already filled on
            // arrival are left to the normal light pass.
            if (wasEmpty != null && wasEmpty[i] && !sections[i].m_188008_()) {
                light.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(i)), false);
            }
        }
        chunk.m_8092_(true);
    }
}
