package cyou.rimuru.rimulib.mc1201.terrain;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * A build's read and write buffer: copies of the chunk sections in range are read and written off
 * the live world, and {@link #apply(ServerLevel)} swaps the changed ones in.
 */
public final class SectionSink implements BlockReader, BlockSink {
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private final int minY;
    private final int maxY;
    /**
     * Chunk keys in insertion order; next is the index of the first one not yet copied, so take
     * can resume on a later tick.
     */
    private final LongArrayList toTake = new LongArrayList();
    private int next;
    /** Chunk key to the Y interval to copy from it. */
    private final Long2ObjectOpenHashMap<int[]> ranges = new Long2ObjectOpenHashMap<>();
    /** Copied sections to read, their writable clones, which sections changed, which were cleared to fresh air. */
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> taken = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> work = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> dirty = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> fresh = new Long2ObjectOpenHashMap<>();
    /** The cell's column bounds (x1/z1 exclusive) and the Y span it clears. */
    private final int x0, z0, x1, z1, clearLo, clearHi;
    /** How many reads and writes hit a section that wasn't taken. */
    private int misses;
    /** The stamps taken with each chunk, checked against {@link ChunkEdits} before the swap. */
    private final Long2IntOpenHashMap stamps = new Long2IntOpenHashMap();
    private boolean released;
    private long readKey = Long.MIN_VALUE;
    private LevelChunkSection[] readFrom;
    /** The write side's own lookup cache. */
    private long lastKey = Long.MIN_VALUE;
    private LevelChunkSection[] lastWork;
    private boolean[] lastDirty;

    private SectionSink(ServerLevel level, int x0, int z0, int cell, int clearLo, int clearHi) {
        this.minY = level.m_141937_();
        this.maxY = level.m_151558_() - 1;
        this.x0 = x0; this.z0 = z0; this.x1 = x0 + cell; this.z1 = z0 + cell;
        this.clearLo = clearLo; this.clearHi = clearHi;
    }

    /** Records the ranges to copy; {@link #take(ServerLevel, long)} copies them, possibly across ticks. */
    public static SectionSink begin(ServerLevel level, Long2ObjectMap<int[]> ranges,
                                    int x0, int z0, int cell, int clearLo, int clearHi) {
        SectionSink out = new SectionSink(level, x0, z0, cell, clearLo, clearHi);
        for (var e : ranges.long2ObjectEntrySet()) {
            out.toTake.add(e.getLongKey());
            out.ranges.put(e.getLongKey(), e.getValue());
        }
        return out;
    }

    /** Copies every range at once. */
    public static SectionSink snapshot(ServerLevel level, Long2ObjectMap<int[]> ranges,
                                       int x0, int z0, int cell, int clearLo, int clearHi) {
        SectionSink out = begin(level, ranges, x0, z0, cell, clearLo, clearHi);
        out.take(level, Long.MAX_VALUE);
        return out;
    }

    /**
     * Copy chunks until {@code deadline} (nanos). Returns true once every chunk is copied; each chunk is
     * stamped as it is copied, so a later change to it shows up in {@link #stale(ServerLevel)}.
     */
    public boolean take(ServerLevel level, long deadline) {
        while (next < toTake.size()) {
            long key = toTake.getLong(next);
            LevelChunk chunk =
                    level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk == null) return false; // still loading — come back later
            int[] range = ranges.get(key);
            LevelChunkSection[] live = chunk.m_7103_();
            LevelChunkSection[] copy = new LevelChunkSection[live.length];
            // The range is clamped to the world height and to the section array, so sections
            // outside it stay null and later count as misses.
            int lo = Math.max(0, level.m_151564_(Math.max(range[0], minY)));
            int hi = Math.min(live.length - 1, level.m_151564_(Math.min(range[1], maxY)));
            for (int i = lo; i <= hi; i++) {
                // The second argument is shared with the live section, not deep copied like the
                // block states.
                copy[i] = new LevelChunkSection(SectionCopy.states(live[i].m_63019_()),
                        live[i].m_187996_());
            }
            taken.put(key, copy);
            // The stamp is taken after the copy; a change during the same tick would not be seen
            // as stale.
            stamps.put(key, ChunkEdits.watch(level, key));
            next++;
            // The deadline is checked after a chunk is done, so every call copies at least one
            // chunk.
            if (System.nanoTime() > deadline) break;
        }
        // False while a chunk is unloaded or time ran out; calling again picks up at next.
        return next >= toTake.size();
    }

    /** Whether every copied chunk is still loaded. */
    public boolean loaded(ServerLevel level) {
        for (long key : taken.keySet()) {
            if (level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)) == null)
                return false;
        }
        return true;
    }

    /** Whether any copied chunk has been changed since it was copied. */
    public boolean stale(ServerLevel level) {
        for (var e : stamps.long2IntEntrySet()) {
            // Any mismatch, even a counter dropped back to 0 by a clear, counts as stale.
            if (ChunkEdits.stamp(level, e.getLongKey()) != e.getIntValue()) return true;
        }
        return false;
    }

    /** Drop the watchers, once. */
    public void release(ServerLevel level) {
        // Guarded so an explicit release followed by apply does not unwatch twice.
        if (released) return;
        released = true;
        for (long key : stamps.keySet()) ChunkEdits.unwatch(level, key);
    }

    /** Set up the writable clones, replacing sections wholly inside the cleared span with empty ones. */
    public void prepare() {
        for (var e : taken.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            LevelChunkSection[] from = e.getValue();
            // A shallow clone: untouched entries are the taken sections themselves, so a write to
            // one shows through get as well.
            LevelChunkSection[] to = from.clone();
            boolean[] d = new boolean[from.length];
            boolean[] f = new boolean[from.length];
            // only chunks wholly inside the cell get whole sections cleared
            int bx = ChunkPos.m_45592_(key) << 4, bz = ChunkPos.m_45602_(key) << 4;
            // Cell bounds are exclusive at x1/z1, so a chunk at bx fits when bx + 16 <= x1.
            boolean inside = bx >= x0 && bx + 16 <= x1 && bz >= z0 && bz + 16 <= z1;
            for (int i = 0; i < from.length; i++) {
                // The section base Y, e.g. minY -64 and i 5 give -64 + 80 = 16, covering 16..31.
                int y = minY + (i << 4);
                if (inside && from[i] != null && y >= clearLo && y + 15 <= clearHi) {
                    // an all-air container stands in for clearing every block of the section
                    to[i] = new LevelChunkSection(
                            new PalettedContainer<>(
                                    Block.f_49791_, AIR,
                                    PalettedContainer.Strategy.f_188137_),
                            from[i].m_187996_());
                    // Marked changed only if the taken section held blocks; an all-air section
                    // swapped for air changes nothing.
                    d[i] = !from[i].m_188008_();
                    f[i] = true;
                }
            }
            work.put(key, to);
            dirty.put(key, d);
            fresh.put(key, f);
        }
    }

    /** The copied state, as it was when taken. */
    @Override
    public BlockState get(int x, int y, int z) {
        // Reads are served from the taken copies, and outside the world height they return air.
        if (y < minY || y > maxY) return AIR;
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        // Caches the last chunk looked up, since neighbouring reads usually fall in the same
        // chunk.
        if (key != readKey) {
            readKey = key;
            readFrom = taken.get(key);
        }
        // (y - minY) >> 4 gives the section index: y 20 with minY -64 gives 84 >> 4 = 5.
        LevelChunkSection s = readFrom == null ? null : readFrom[(y - minY) >> 4];
        if (s == null) { misses++; return AIR; }
        return s.m_62982_(x & 15, y & 15, z & 15);
    }

    @Override
    public void put(int x, int y, int z, BlockState state) {
        if (y < minY || y > maxY) return;
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        // This cache is kept apart from the read cache, so alternating get and put calls do not
        // evict each other.
        if (key != lastKey) {
            lastKey = key;
            lastWork = work.get(key);
            lastDirty = dirty.get(key);
        }
        int i = (y - minY) >> 4;
        LevelChunkSection s = lastWork == null ? null : lastWork[i];
        if (s == null) { misses++; return; } // not taken — counted, not written
        BlockState was = s.m_62991_(x & 15, y & 15, z & 15, state, false);
        // Compared by identity; block states are shared instances, so equal states are the same
        // object.
        if (was != state) lastDirty[i] = true;
    }

    /** Skips sections already replaced with fresh air by {@link #prepare()}. */
    @Override
    public void clear(int x, int z, int y0, int y1) {
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        boolean[] f = fresh.get(key);
        int y = Math.max(y0, minY), top = Math.min(y1, maxY);
        while (y <= top) {
            int i = (y - minY) >> 4;
            // The last Y in section i or top, whichever comes first, so each pass stays within one
            // section.
            int end = Math.min(top, minY + (i << 4) + 15);
            // Fresh sections are already all air, so they are skipped instead of rewritten block
            // by block.
            if (f == null || !f[i]) for (int yy = y; yy <= end; yy++) put(x, yy, z, AIR);
            y = end + 1;
        }
    }

    /** A block's state in the writable clones, or null where nothing was taken. */
    public BlockState stateAt(int x, int y, int z) {
        LevelChunkSection[] sections = work.get(ChunkPos.m_45589_(x >> 4, z >> 4));
        // Null both outside the world height and where the section was never taken.
        LevelChunkSection s = (sections == null || y < minY || y > maxY) ? null : sections[(y - minY) >> 4];
        return s == null ? null : s.m_62982_(x & 15, y & 15, z & 15);
    }

    public int misses() { return misses; }

    /** Install the changed sections, update their light status, drop orphaned block entities. */
    public long[] apply(ServerLevel level) {
        // Watchers go first, so this build's own touched call below does not raise stamps it
        // holds.
        release(level);
        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        var relit = new LongArrayList();
        for (var e : dirty.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            boolean[] d = e.getValue();
            LevelChunk chunk =
                    level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk == null) {
                Rimulib.log()
                        .warn("[carve-timer] cell build: chunk {} was gone when its cell was swapped in", new ChunkPos(key));
                continue;
            }
            LevelChunkSection[] live = chunk.m_7103_();
            LevelChunkSection[] built = work.get(key);
            boolean any = false;
            // Whole section objects are swapped into the live array; sections left clean keep the
            // live ones.
            for (int i = 0; i < d.length; i++) if (d[i]) {
                any = true;
                live[i] = built[i];
                // Sections that hold blocks are marked non-empty for the light engine.
                if (!built[i].m_188008_()) light.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), level.m_151568_(i)), false);
            }
            if (!any) continue;
            if (!chunk.m_62954_().isEmpty()) {
                List<BlockPos> gone = new ArrayList<>();
                for (BlockPos p : chunk.m_62954_().keySet()) {
                    int i = chunk.m_151564_(p.m_123342_());
                    // A block entity is kept only where its section changed and the new state at
                    // that spot still has one.
                    if (i >= 0 && i < d.length && d[i] && !live[i].m_62982_(p.m_123341_() & 15, p.m_123342_() & 15, p.m_123343_() & 15).m_155947_())
                        gone.add(p);
                }
                // removed after iterating, not while walking the block entity map
                for (BlockPos p : gone) chunk.m_8114_(p);
            }
            relit.add(key);
            // Raises the stamp for other readers still watching this chunk, so they see it as
            // stale.
            ChunkEdits.touched(level, key);
        }
        // Only chunks where a section changed; chunks that were gone or unchanged are left out.
        return relit.toLongArray();
    }
}
