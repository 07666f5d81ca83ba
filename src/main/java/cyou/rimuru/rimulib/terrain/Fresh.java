package cyou.rimuru.rimulib.terrain;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds freshly generated proto chunks back from lighting until their hold is released. A caller claims a hold with
 * {@link #hold}; when the chunk reaches {@link #atLight} before lighting, it waits on the hold, and on release with
 * edits the chunk is settled (stale block entities removed, heightmaps rebuilt, light sources and section status
 * refreshed) before lighting carries on. With nothing held, the fast path costs one isEmpty check.
 */
public final class Fresh {

    /**
     * Dimension plus packed chunk position, so the same coordinates in two dimensions get separate
     * holds.
     */
    private record Key(ResourceKey<Level> level, long chunk) {}

    public static final class Hold {
        private final Key key;
        private final CompletableFuture<Boolean> released = new CompletableFuture<>();
        private ProtoChunk chunk;
        private boolean[] wasEmpty;
        private boolean done;

        private Hold(Key key) {
            this.key = key;
        }

        /** True once the chunk has arrived and the hold is not yet done. */
        public synchronized boolean held() {
            return chunk != null && !done;
        }

        /** The held chunk, or null once the hold is done, so nothing touches the chunk after it is released. */
        public synchronized ProtoChunk chunk() {
            return done ? null : chunk;
        }

        /** @return false when the hold is already done, so the caller must move on rather than wait on it. */
        private synchronized boolean arrive(ProtoChunk at) {
            if (done) return false;
            this.chunk = at;
            // Records which sections were all air on arrival, before any edit, so settle can tell
            // which ones gained blocks.
            var sections = at.getSections();
            this.wasEmpty = new boolean[sections.length];
            for (int i = 0; i < sections.length; i++) this.wasEmpty[i] = sections[i].hasOnlyAir();
            return true;
        }

        /**
         * Frees the hold, settling the chunk first when it was edited, so lighting never starts on an unsettled chunk.
         * Does nothing once the hold is done, including after a server stop has released it.
         */
        public void release(ServerLevel level, boolean edited) {
            ProtoChunk at;
            boolean[] empty;
            synchronized (this) {
                // Setting done under the lock makes a second release, or a later releaseAll,
                // return early; settling then runs outside the lock.
                if (done) return;
                done = true;
                at = this.chunk;
                empty = this.wasEmpty;
            }
            // Two-argument remove drops only this hold, never a newer hold claimed for the same
            // chunk after this one.
            HOLDS.remove(key, this);
            try {
                // A chunk that never arrived has nothing to settle, and lighting will not wait on
                // it because arrive now returns false.
                if (at != null && edited) {
                    long t0 = System.nanoTime();
                    settle(level, at, empty);
                    SETTLE_NS.addAndGet(System.nanoTime() - t0);
                    SETTLED.incrementAndGet();
                }
            } finally {
                // Completed in finally so a waiting chunk still goes on to lighting even when
                // settling throws.
                released.complete(edited);
            }
        }
    }

    private Fresh() {}

    private static final ConcurrentHashMap<Key, Hold> HOLDS = new ConcurrentHashMap<>();
    private static final AtomicLong SETTLE_NS = new AtomicLong(), SETTLED = new AtomicLong();
    private static volatile boolean hooked;

    /** @return {@code [ns cumulative, chunks settled]}. */
    public static long[] settling() {
        return new long[] {SETTLE_NS.get(), SETTLED.get()};
    }

    /** Claim a hold on the chunk, or null when one is already out for it. */
    public static Hold hold(ServerLevel level, long key) {
        // Registers the stop listener on first use; hook rechecks under its lock.
        if (!hooked) hook();
        var k = new Key(level.dimension(), key);
        var hold = new Hold(k);
        // Only the first claimant gets the hold; later callers get null until it is released.
        return HOLDS.putIfAbsent(k, hold) == null ? hold : null;
    }

    /** Defers lighting of a held proto chunk until its hold is released. */
    public static CompletableFuture<ChunkAccess> atLight(WorldGenContext context, ChunkAccess chunk, Function<ChunkAccess, CompletableFuture<ChunkAccess>> light) {
        // Fast path: nothing held, not a proto chunk, an imposter wrapping a finished chunk, or
        // already at LIGHT or later.
        if (HOLDS.isEmpty() || !(chunk instanceof ProtoChunk proto) || chunk instanceof ImposterProtoChunk || !chunk.getPersistedStatus().isBefore(ChunkStatus.LIGHT)) {
            return light.apply(chunk);
        }
        var hold = HOLDS.get(new Key(context.level().dimension(), chunk.getPos().pack()));
        // No hold for this chunk, or one already done, means lighting need not wait.
        if (hold == null || !hold.arrive(proto)) return light.apply(chunk);
        // Lighting resumes on a background executor rather than on the releasing thread, and runs
        // whether or not the chunk was edited.
        return hold.released.thenComposeAsync(edited -> light.apply(chunk), Util.backgroundExecutor().forName("rimulib_fresh"));
    }

    private static synchronized void hook() {
        // Rechecked under the lock so the stop listener is registered once.
        if (hooked) return;
        hooked = true;
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> releaseAll());
    }

    /** Let every held chunk through untouched; each hold is marked done and completes with false. */
    public static void releaseAll() {
        for (var hold : HOLDS.values()) {
            synchronized (hold) {
                // Done is set under the hold's lock so a concurrent or later release returns early
                // and never settles.
                hold.done = true;
            }
            // Completing with false resumes any waiting lighting without settling.
            hold.released.complete(false);
        }
        HOLDS.clear();
    }

    private static void settle(ServerLevel level, ProtoChunk chunk, boolean[] wasEmpty) {
        // Drop block entities whose block no longer has one.
        for (var pos : Set.copyOf(chunk.getBlockEntitiesPos())) {
            // Iterates a copy because removeBlockEntity changes the set being walked.
            if (!chunk.getBlockState(pos).hasBlockEntity()) chunk.removeBlockEntity(pos);
        }
        // Rebuild every heightmap the chunk already has.
        var types = EnumSet.noneOf(Heightmap.Types.class);
        // Types are collected first so setHeightmap does not write into the map being iterated.
        for (var e : chunk.getHeightmaps()) types.add(e.getKey());
        for (var type : types) chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
        Carving.primeHeightmaps(level, chunk);
        // Light sources are recomputed from the edited blocks.
        chunk.initializeLightSources();
        var light = level.getChunkSource().getLightEngine();
        var sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // A section that was empty on arrival and now has blocks must be marked non-empty for the light engine.
            if (wasEmpty != null && wasEmpty[i] && !sections[i].hasOnlyAir()) {
                light.updateSectionStatus(SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(i)), false);
            }
        }
        // Flags the chunk so the settled state is saved.
        chunk.markUnsaved();
    }
}
