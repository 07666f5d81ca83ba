/*
 * Gives a builder its own copy of the terrain around a cell to read and rewrite, then swaps the
 * changed sections into the live chunks in one step. begin or snapshot records which chunks and
 * heights to copy. take copies them, possibly over several calls within a time budget, and starts
 * watching each chunk through ChunkEdits. prepare then builds the writable side, get, put and
 * clear work on the two sides, and apply installs the result. Until apply, loaded and stale tell
 * whether the copy still matches the world.
 */
package cyou.rimuru.rimulib.mc1211.terrain;

import cyou.rimuru.rimulib.mc1211.Rimulib;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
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

public final class SectionSink implements BlockReader, BlockSink {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Lowest and highest buildable y, both inclusive; reads and writes outside them are dropped.
     */
    private final int minY, maxY;
    /**
     * Chunk keys still to copy, with a cursor that survives between take calls.
     */
    private final LongArrayList toTake = new LongArrayList();
    private int next;
    /**
     * Per chunk, the y span to copy as {low, high}, inclusive; take clamps it to the build height.
     */
    private final Long2ObjectOpenHashMap<int[]> ranges = new Long2ObjectOpenHashMap<>();
    /**
     * Copied sections per chunk; indexes outside the requested span stay null, which get answers
     * with air and a miss.
     */
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> taken = new Long2ObjectOpenHashMap<>();
    /**
     * Writable side per chunk, filled by prepare; it shares section objects with taken except
     * where prepare put an empty one, so puts into shared sections also show up in get.
     */
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> work = new Long2ObjectOpenHashMap<>();
    /**
     * Per section, whether apply must swap it into the live chunk.
     */
    private final Long2ObjectOpenHashMap<boolean[]> dirty = new Long2ObjectOpenHashMap<>();
    /**
     * Per section, whether prepare replaced it with an empty one, which lets clear skip it.
     */
    private final Long2ObjectOpenHashMap<boolean[]> fresh = new Long2ObjectOpenHashMap<>();
    /**
     * Cell bounds in block coordinates with x1 and z1 exclusive, and the inclusive y span that
     * prepare may empty.
     */
    private final int x0, z0, x1, z1, clearLo, clearHi;
    private int misses;
    /**
     * Stamp each chunk had when copied, compared by stale; its keys are also the chunks this sink
     * watches.
     */
    private final Long2IntOpenHashMap stamps = new Long2IntOpenHashMap();
    private boolean released;
    /**
     * One-chunk caches that spare the map lookup on runs in the same chunk; get and put keep
     * separate ones so interleaving them evicts neither.
     */
    private long readKey = Long.MIN_VALUE;
    private LevelChunkSection[] readFrom;
    private long lastKey = Long.MIN_VALUE;
    private LevelChunkSection[] lastWork;
    private boolean[] lastDirty;

    private SectionSink(ServerLevel level, int x0, int z0, int cell, int clearLo, int clearHi) {
        this.minY = level.getMinBuildHeight();
        this.maxY = level.getMaxBuildHeight() - 1;
        this.x0 = x0;
        this.z0 = z0;
        this.x1 = x0 + cell;
        this.z1 = z0 + cell;
        this.clearLo = clearLo;
        this.clearHi = clearHi;
    }

    /**
     * Only records the work; no chunk is read until take, which visits keys in this iteration
     * order.
     */
    public static SectionSink begin(ServerLevel level, Long2ObjectMap<int[]> ranges, int x0, int z0, int cell, int clearLo, int clearHi) {
        SectionSink out = new SectionSink(level, x0, z0, cell, clearLo, clearHi);
        for (Long2ObjectMap.Entry<int[]> e : ranges.long2ObjectEntrySet()) {
            out.toTake.add(e.getLongKey());
            out.ranges.put(e.getLongKey(), e.getValue());
        }

        return out;
    }

    /** Takes every chunk at once, with no deadline. */
    public static SectionSink snapshot(ServerLevel level, Long2ObjectMap<int[]> ranges, int x0, int z0, int cell, int clearLo, int clearHi) {
        SectionSink out = begin(level, ranges, x0, z0, cell, clearLo, clearHi);
        // System.nanoTime never passes Long.MAX_VALUE, so take goes through every chunk and stops
        // early only at an unloaded one.
        out.take(level, Long.MAX_VALUE);

        return out;
    }

    /**
     * Copies the sections in range of the pending chunks until {@code deadline} passes, continuing where the last call stopped.
     * Returns false if a chunk is not loaded, true once every chunk has been taken.
     */
    public boolean take(ServerLevel level, long deadline) {
        while (next < toTake.size()) {
            long key = toTake.getLong(next);
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            // Returning before next++ keeps this chunk pending, so a later call retries it.
            if (chunk == null) return false;

            int[] range = ranges.get(key);
            LevelChunkSection[] live = chunk.getSections();
            LevelChunkSection[] copy = new LevelChunkSection[live.length];
            // The requested span is clamped to the build height, then to the array. With minY=-64,
            // {-100, 20} becomes -64..20, which is sections 0 to 5.
            int lo = Math.max(0, level.getSectionIndex(Math.max(range[0], minY)));
            int hi = Math.min(live.length - 1, level.getSectionIndex(Math.min(range[1], maxY)));
            // Block states go through SectionCopy, so writes to the copy do not reach the live
            // chunk; the biomes are passed as the live section returns them.
            for (int i = lo; i <= hi; i++) copy[i] = new LevelChunkSection(SectionCopy.states(live[i].getStates()), live[i].getBiomes());
            taken.put(key, copy);
            // Watching starts as the chunk is copied, so any later edit changes its stamp.
            stamps.put(key, ChunkEdits.watch(level, key));
            next++;
            // The check comes after a copy, so each call copies at least one loaded chunk; the
            // deadline is in System.nanoTime units.
            if (System.nanoTime() > deadline) break;
        }

        return next >= toTake.size();
    }

    /** Whether every taken chunk is still loaded. */
    public boolean loaded(ServerLevel level) {
        for (long key : taken.keySet()) if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) == null) return false;

        return true;
    }

    /** Whether any taken chunk was edited after it was taken. */
    public boolean stale(ServerLevel level) {
        for (Long2IntMap.Entry e : stamps.long2IntEntrySet()) if (ChunkEdits.stamp(level, e.getLongKey()) != e.getIntValue()) return true;

        return false;
    }

    /** Stops watching every taken chunk; only the first call does anything. */
    public void release(ServerLevel level) {
        // The flag keeps watch counts balanced; a second unwatch would take away another sink's
        // watch.
        if (released) return;
        released = true;
        for (long key : stamps.keySet()) ChunkEdits.unwatch(level, key);
    }

    /**
     * Builds the writable side: sections of chunks wholly inside the cell and wholly inside the clear range start empty and are marked fresh,
     * every other section is shared with the taken copy.
     */
    public void prepare() {
        for (Long2ObjectMap.Entry<LevelChunkSection[]> e : taken.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            LevelChunkSection[] from = e.getValue();
            // A shallow clone: unchanged entries are the very section objects in taken.
            LevelChunkSection[] to = from.clone();
            boolean[] d = new boolean[from.length], f = new boolean[from.length];
            int bx = ChunkPos.getX(key) << 4, bz = ChunkPos.getZ(key) << 4;
            // Whole-chunk test; with x0=0 and cell=32, chunks starting at x 0 and 16 are inside,
            // one starting at 32 is not.
            boolean inside = bx >= x0 && bx + 16 <= x1 && bz >= z0 && bz + 16 <= z1;
            for (int i = 0; i < from.length; i++) {
                int y = minY + (i << 4);
                // Emptied only if the chunk is inside, the section was copied and its 16 rows lie
                // within clearLo..clearHi; with minY=-64, section 5 covers 16..31.
                if (!inside || from[i] == null || y < clearLo || y + 15 > clearHi) continue;

                to[i] = new LevelChunkSection(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, AIR, PalettedContainer.Strategy.SECTION_STATES), from[i].getBiomes());
                // An all-air section needs no swap unless a later put changes it.
                d[i] = !from[i].hasOnlyAir();
                f[i] = true;
            }

            work.put(key, to);
            dirty.put(key, d);
            fresh.put(key, f);
        }
    }

    @Override
    public BlockState get(int x, int y, int z) {
        if (y < minY || y > maxY) return AIR;

        long key = ChunkPos.asLong(x >> 4, z >> 4);
        if (key != readKey) {
            readKey = key;
            readFrom = taken.get(key);
        }
        // With minY=-64, y=-50 gives section index (−50+64)>>4 = 0.
        LevelChunkSection s = readFrom == null ? null : readFrom[(y - minY) >> 4];
        if (s == null) {
            misses++;
            return AIR;
        }

        // Fresh sections still answer what was copied, since reads never see their emptied
        // replacements.
        return s.getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public void put(int x, int y, int z, BlockState state) {
        if (y < minY || y > maxY) return;

        long key = ChunkPos.asLong(x >> 4, z >> 4);
        if (key != lastKey) {
            lastKey = key;
            // Before prepare, work is empty, so puts count as misses.
            lastWork = work.get(key);
            lastDirty = dirty.get(key);
        }
        int i = (y - minY) >> 4;
        LevelChunkSection s = lastWork == null ? null : lastWork[i];
        if (s == null) {
            misses++;
            return;
        }

        // Block states are compared by identity, so a put that leaves the block as it was does not
        // mark the section.
        if (s.setBlockState(x & 15, y & 15, z & 15, state, false) != state) lastDirty[i] = true;
    }

    /** Skips the sections that prepare already emptied. */
    @Override
    public void clear(int x, int z, int y0, int y1) {
        // f is null for chunks without a work entry; puts there count as misses.
        boolean[] f = fresh.get(ChunkPos.asLong(x >> 4, z >> 4));
        int y = Math.max(y0, minY), top = Math.min(y1, maxY);
        while (y <= top) {
            // end is the last row of the current section or of the range, whichever is lower; with
            // minY=-64, y=-50 gives section 0 and end=min(top, -49).
            int i = (y - minY) >> 4, end = Math.min(top, minY + (i << 4) + 15);
            if (f == null || !f[i]) for (int yy = y; yy <= end; yy++) put(x, yy, z, AIR);

            y = end + 1;
        }
    }

    /** What the writable side holds at a position, or null where no section was taken. */
    public BlockState stateAt(int x, int y, int z) {
        LevelChunkSection[] sections = work.get(ChunkPos.asLong(x >> 4, z >> 4));
        // Unlike get, this reads the writable side and answers null rather than air, without
        // counting a miss.
        LevelChunkSection s = sections == null || y < minY || y > maxY ? null : sections[(y - minY) >> 4];

        return s == null ? null : s.getBlockState(x & 15, y & 15, z & 15);
    }

    public int misses() {
        return misses;
    }

    /**
     * Swaps the changed sections into the live chunks, updates their light status and drops block entities whose block is gone.
     * Returns the keys of the chunks that changed.
     */
    public long[] apply(ServerLevel level) {
        // Releasing first drops this sink's own watches, so touched below bumps a stamp only where
        // another sink still watches that chunk, making that sink stale.
        release(level);
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        LongArrayList relit = new LongArrayList();
        for (Long2ObjectMap.Entry<boolean[]> e : dirty.long2ObjectEntrySet()) {
            long key = e.getLongKey();
            boolean[] d = e.getValue();
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunk == null) {
                Rimulib.log().warn("[carve-timer] cell build: chunk {} was gone when its cell was swapped in", new ChunkPos(key));
                continue;
            }

            LevelChunkSection[] live = chunk.getSections();
            LevelChunkSection[] built = work.get(key);
            boolean any = false;
            for (int i = 0; i < d.length; i++) {
                // dirty is set only where work holds a section, so built[i] is not null here.
                if (!d[i]) continue;

                any = true;
                live[i] = built[i];
                // Only sections holding blocks are reported to the light engine as not empty.
                if (!built[i].hasOnlyAir()) light.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
            }
            if (!any) continue;

            if (!chunk.getBlockEntities().isEmpty()) {
                // Removals are collected first because removing from the map while walking its key
                // set would break the iteration.
                List<BlockPos> gone = new ArrayList<>();
                for (BlockPos p : chunk.getBlockEntities().keySet()) {
                    int i = chunk.getSectionIndex(p.getY());
                    // Only swapped sections are checked; a block entity is dropped when the block
                    // now at its position has none.
                    if (i >= 0 && i < d.length && d[i] && !live[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15).hasBlockEntity()) gone.add(p);
                }
                for (BlockPos p : gone) chunk.removeBlockEntity(p);
            }

            relit.add(key);
            ChunkEdits.touched(level, key);
        }

        return relit.toLongArray();
    }
}
