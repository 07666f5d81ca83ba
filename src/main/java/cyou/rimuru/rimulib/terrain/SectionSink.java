package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.Rimulib;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * The job's own working copy of every section it touches, read through {@link BlockReader} and
 * written through {@link BlockSink}. Sections are copied from the live chunks by {@code take},
 * turned into working arrays by {@code prepare}, and swapped into the chunks by {@code apply}.
 */
public final class SectionSink implements BlockReader, BlockSink {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final int minY;
    private final int maxY;
    private final PalettedContainerFactory factory;

    private final LongArrayList toTake = new LongArrayList();
    private int next;
    private final Long2ObjectOpenHashMap<int[]> ranges = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> taken = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunkSection[]> work = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> dirty = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<boolean[]> fresh = new Long2ObjectOpenHashMap<>();
    // The carve cell in block coordinates. A section wholly inside it and within [clearLo, clearHi]
    // is rebuilt empty by prepare; no other section is cleared.
    private final int x0;
    private final int z0;
    private final int x1;
    private final int z1;
    private final int clearLo;
    private final int clearHi;
    private int misses;
    private final Long2IntOpenHashMap stamps = new Long2IntOpenHashMap();

    /**
     * The fresh chunks held for this cell instead of being copied from a loaded chunk. Released by
     * {@code apply} or {@code dropFresh}.
     */
    private final Long2ObjectOpenHashMap<Fresh.Hold> holds = new Long2ObjectOpenHashMap<>();
    private boolean released;

    private long readKey = Long.MIN_VALUE;
    private LevelChunkSection[] readFrom;
    private long lastKey = Long.MIN_VALUE;
    private LevelChunkSection[] lastWork;
    private boolean[] lastDirty;

    private SectionSink(final ServerLevel level, final int x0, final int z0, final int cell,
                        final int clearLo, final int clearHi) {
        minY = level.getMinY();
        maxY = level.getMaxY();
        factory = level.palettedContainerFactory();
        this.x0 = x0;
        this.z0 = z0;
        x1 = x0 + cell;
        z1 = z0 + cell;
        this.clearLo = clearLo;
        this.clearHi = clearHi;
    }

    /**
     * Lists the chunks to copy and the block range of each; nothing is copied yet.
     */
    public static SectionSink begin(final ServerLevel level, final Long2ObjectMap<int[]> ranges,
                                    final int x0, final int z0, final int cell,
                                    final int clearLo, final int clearHi) {
        final SectionSink out = new SectionSink(level, x0, z0, cell, clearLo, clearHi);
        for (final var e : ranges.long2ObjectEntrySet()) {
            out.toTake.add(e.getLongKey());
            out.ranges.put(e.getLongKey(), e.getValue());
        }
        return out;
    }

    /**
     * Everything at once: the synchronous shape.
     */
    public static SectionSink snapshot(final ServerLevel level, final Long2ObjectMap<int[]> ranges,
                                       final int x0, final int z0, final int cell,
                                       final int clearLo, final int clearHi) {
        final SectionSink out = begin(level, ranges, x0, z0, cell, clearLo, clearHi);
        // Long.MAX_VALUE never passes, so only an unloaded chunk stops this early.
        out.take(level, Long.MAX_VALUE);
        return out;
    }

    public boolean take(final ServerLevel level, final long deadline) {
        return take(level, deadline, null);
    }

    /**
     * Copies the listed chunks in order until all are taken or the deadline has passed. Stops early
     * with {@code false} when a chunk is not loaded; the next call resumes there.
     *
     * <p>{@code held} may name a fresh chunk hold for a key: a hold that is held is kept instead of
     * copying the chunk. {@code null} takes every chunk from the loaded ones.
     *
     * @return whether every chunk has been taken
     */
    public boolean take(final ServerLevel level, final long deadline, final LongFunction<Fresh.Hold> held) {
        while (next < toTake.size()) {
            final long key = toTake.getLong(next);

            final Fresh.Hold hold = held == null ? null : held.apply(key);
            // A hold that is not held falls through and the loaded chunk is copied instead.
            if (hold != null && hold.held()) {
                holds.put(key, hold);
                ++next;
                continue;
            }

            final LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (chunk == null) {
                // next is not advanced, so the next call retries this same key.
                return false;
            }
            taken.put(key, copied(chunk.getSections(), ranges.get(key)));
            // Watches the chunk so stale can tell whether it was edited since this copy.
            stamps.put(key, ChunkEdits.watch(level, key));

            ++next;
            // The deadline is checked only after a chunk is taken, so each call moves at least one
            // chunk forward unless that chunk is unloaded.
            if (System.nanoTime() > deadline) {
                break;
            }
        }
        return next >= toTake.size();
    }

    private LevelChunkSection[] copied(final LevelChunkSection[] live, final int[] range) {
        // Only the sections within the range are copied; the other slots stay null.
        final LevelChunkSection[] copy = new LevelChunkSection[live.length];
        // Example with minY -64 and range [0, 40]: lo is (0 + 64) >> 4 = 4 and hi is (40 + 64) >>
        // 4 = 6, so sections 4 to 6 are copied. Both ends are clamped to the height and the array.
        final int lo = Math.max(0, (Math.max(range[0], minY) - minY) >> 4);
        final int hi = Math.min(live.length - 1, (Math.min(range[1], maxY) - minY) >> 4);
        for (int i = lo; i <= hi; i++) {
            copy[i] = live[i].copy();
        }
        return copy;
    }

    public boolean loaded(final ServerLevel level) {
        for (final long key : taken.keySet()) {
            final Fresh.Hold hold = holds.get(key);
            if (hold != null ? !hold.held()
                    : level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) == null) {
                return false;
            }
        }
        return true;
    }

    public boolean anyFresh() {
        return !holds.isEmpty();
    }

    /**
     * Releases every hold without any edit.
     */
    public void dropFresh(final ServerLevel level) {
        for (final Fresh.Hold hold : holds.values()) {
            hold.release(level, false);
        }
    }

    /**
     * Whether any taken chunk has been edited since it was taken.
     */
    public boolean stale(final ServerLevel level) {
        for (final var e : stamps.long2IntEntrySet()) {
            if (ChunkEdits.stamp(level, e.getLongKey()) != e.getIntValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops watching the taken chunks. Only the first call does anything.
     */
    public void release(final ServerLevel level) {
        // This also keeps apply from unwatching a second time after an earlier release.
        if (released) {
            return;
        }
        released = true;

        for (final long key : stamps.keySet()) {
            ChunkEdits.unwatch(level, key);
        }
    }

    /**
     * Copies the held chunks, then builds the working arrays: a section wholly inside the cell and
     * the clear range is replaced by an empty one with the same biomes, dirty if it held anything;
     * every other copied section is shared and has its block counts recalculated.
     */
    public void prepare() {
        // Held chunks are copied only here, so they get no stamp: stale never checks them, and
        // loaded sees them only after this runs.
        for (final var e : holds.long2ObjectEntrySet()) {
            taken.put(e.getLongKey(), copied(e.getValue().chunk().getSections(), ranges.get(e.getLongKey())));
        }

        for (final var e : taken.long2ObjectEntrySet()) {
            final long key = e.getLongKey();
            final LevelChunkSection[] original = e.getValue();
            // The clone is shallow: every section not rebuilt below stays the same object in taken
            // and work, so put writes show up in get reads there. In a rebuilt section, get still
            // sees the old blocks.
            final LevelChunkSection[] copy = original.clone();
            final boolean[] dirtyFlags = new boolean[original.length];
            // Sections rebuilt empty here; clear skips them.
            final boolean[] freshFlags = new boolean[original.length];

            final int bx = ChunkPos.getX(key) << 4;
            final int bz = ChunkPos.getZ(key) << 4;
            // The whole chunk must lie in the cell. With x0 0 and cell 32, chunks at bx 0 and 16
            // pass, but bx 32 fails because 48 > 32.
            final boolean inside = bx >= x0 && bx + 16 <= x1 && bz >= z0 && bz + 16 <= z1;
            for (int i = 0; i < original.length; i++) {
                final int y = minY + (i << 4);
                // The section must lie wholly in the clear range. With minY -64, section 4 starts
                // at y 0, so it needs clearLo <= 0 and clearHi >= 15.
                if (inside && original[i] != null && y >= clearLo && y + 15 <= clearHi) {
                    // A new empty section that keeps the original's biomes.
                    copy[i] = new LevelChunkSection(factory.createForBlockStates(), original[i].getBiomes());
                    // A section that was already all air is not marked dirty, so apply never swaps
                    // it.
                    dirtyFlags[i] = !original[i].hasOnlyAir();
                    freshFlags[i] = true;
                } else if (original[i] != null) {
                    // The counts start from the section's real contents, and apply later reads
                    // them through hasOnlyAir.
                    original[i].recalcBlockCounts();
                }
            }

            work.put(key, copy);
            dirty.put(key, dirtyFlags);
            fresh.put(key, freshFlags);
        }
    }

    // --- the carving's edge ------------------------------------------------

    @Override
    public BlockState get(final int x, final int y, final int z) {
        // Reads outside the height are air and are not counted as misses.
        if (y < minY || y > maxY) {
            return AIR;
        }
        // The shift floors negative coordinates: x -1 is in chunk -1, at local x 15.
        final long key = ChunkPos.pack(x >> 4, z >> 4);

        // A section that was not copied reads as air and is counted as a miss.
        if (key != readKey) {
            readKey = key;
            readFrom = taken.get(key);
        }
        final LevelChunkSection section = readFrom == null ? null : readFrom[(y - minY) >> 4];
        if (section == null) {
            ++misses;
            return AIR;
        }
        return section.getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public void put(final int x, final int y, final int z, final BlockState state) {
        if (y < minY || y > maxY) {
            return;
        }
        final long key = ChunkPos.pack(x >> 4, z >> 4);

        if (key != lastKey) {
            lastKey = key;
            lastWork = work.get(key);
            lastDirty = dirty.get(key);
        }
        final int i = (y - minY) >> 4;
        final LevelChunkSection section = lastWork == null ? null : lastWork[i];
        if (section == null) {
            // No working section here: nothing is written, and the miss is counted.
            ++misses;
            return;
        }
        // setBlockState returns the previous state, so a section turns dirty only when a write
        // changes it. Rewriting the same state leaves it clean.
        if (section.setBlockState(x & 15, y & 15, z & 15, state, false) != state) {
            lastDirty[i] = true;
        }
    }

    @Override
    public void clear(final int x, final int z, final int y0, final int y1) {
        final boolean[] freshFlags = fresh.get(ChunkPos.pack(x >> 4, z >> 4));
        // This walks one section at a time. With minY -64 and y0 -10, the first pass covers -10 to
        // -1 (section 3), and the next starts at 0.
        for (int y = Math.max(y0, minY); y <= Math.min(y1, maxY); ) {
            final int i = (y - minY) >> 4;
            final int end = Math.min(Math.min(y1, maxY), minY + (i << 4) + 15);

            // Fresh sections are already empty, so they are skipped. A chunk that was not taken
            // has no flags, and put counts its misses.
            if (freshFlags == null || !freshFlags[i]) {
                for (int yy = y; yy <= end; yy++) {
                    put(x, yy, z, AIR);
                }
            }

            y = end + 1;
        }
    }

    // --- what else the core reads and writes -------------------------------

    /**
     * The copied section at an index, or null if there is none.
     */
    public LevelChunkSection source(final long key, final int si) {
        final LevelChunkSection[] sections = taken.get(key);
        return sections == null || si < 0 || si >= sections.length ? null : sections[si];
    }

    public LevelChunkSection target(final long key, final int si) {
        final LevelChunkSection[] sections = work.get(key);
        return sections == null || si < 0 || si >= sections.length ? null : sections[si];
    }

    public void replace(final long key, final int si, final LevelChunkSection section, final boolean changed) {
        // The key must have been through prepare, or work.get returns null here.
        work.get(key)[si] = section;
        if (changed) {
            dirty.get(key)[si] = true;
        }
    }

    public void missed(final int n) {
        misses += n;
    }

    public PalettedContainerFactory factory() {
        return factory;
    }

    /**
     * What the working array holds at one position, or null if no working section is there.
     */
    public BlockState stateAt(final int x, final int y, final int z) {
        final LevelChunkSection[] sections = work.get(ChunkPos.pack(x >> 4, z >> 4));
        final LevelChunkSection section = sections == null || y < minY || y > maxY
                ? null : sections[(y - minY) >> 4];
        return section == null ? null : section.getBlockState(x & 15, y & 15, z & 15);
    }

    public int misses() {
        return misses;
    }

    // --- the commit --------------------------------------------------------

    /**
     * Stops watching the chunks, then swaps every dirty working section into its chunk.
     *
     * <p>A held fresh chunk gets its sections written into the proto chunk, and its hold is released
     * afterwards, in parallel, with whether anything was written. A loaded chunk has the light engine
     * told about each non-empty section it got, and loses the block entities whose block in a
     * swapped section no longer has one.
     *
     * @return the keys of the loaded chunks that changed
     */
    public long[] apply(final ServerLevel level) {
        // Watching stops before any section is swapped, and before the touched calls below.
        release(level);
        final ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();

        final LongArrayList relit = new LongArrayList();
        final List<Fresh.Hold> going = new ArrayList<>();
        // Whether each hold in going had any section written.
        final BooleanArrayList edited = new BooleanArrayList();
        for (final var e : dirty.long2ObjectEntrySet()) {
            final long key = e.getLongKey();
            final boolean[] dirtyFlags = e.getValue();

            final Fresh.Hold hold = holds.get(key);
            if (hold != null) {
                final ProtoChunk proto = hold.chunk();
                boolean any = false;
                // With no proto chunk, nothing is written and the hold is released as unedited.
                if (proto != null) {
                    final LevelChunkSection[] live = proto.getSections();
                    final LevelChunkSection[] built = work.get(key);
                    for (int i = 0; i < dirtyFlags.length; i++) {
                        if (dirtyFlags[i]) {
                            any = true;
                            live[i] = built[i];
                        }
                    }
                }
                going.add(hold);
                edited.add(any);
                continue;
            }

            final LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            // A chunk unloaded since take loses this cell's edits, and it is not returned as
            // changed.
            if (chunk == null) {
                Rimulib.log().warn("[carve-timer] cell build: chunk {} was gone when its cell was swapped in",
                                   ChunkPos.unpack(key));
                continue;
            }
            final LevelChunkSection[] live = chunk.getSections();
            final LevelChunkSection[] built = work.get(key);
            boolean any = false;
            for (int i = 0; i < dirtyFlags.length; i++) {
                if (dirtyFlags[i]) {
                    any = true;
                    live[i] = built[i];

                    // Only sections with blocks are reported, as non-empty, to the light engine.
                    if (!built[i].hasOnlyAir()) {
                        light.updateSectionStatus(
                                SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
                    }
                }
            }
            if (!any) {
                continue;
            }
            // Block entities in a swapped section whose block no longer has one are removed.
            if (!chunk.getBlockEntities().isEmpty()) {
                // Positions are gathered first so the block entity map is not changed while its
                // keys are being iterated.
                final List<BlockPos> gone = new ArrayList<>();
                for (final BlockPos p : chunk.getBlockEntities().keySet()) {
                    final int i = chunk.getSectionIndex(p.getY());
                    // A block entity whose section index is out of range, or in a section that was
                    // not swapped, is kept.
                    if (i >= 0 && i < dirtyFlags.length && dirtyFlags[i]
                            && !live[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15)
                                    .hasBlockEntity()) {
                        gone.add(p);
                    }
                }
                for (final BlockPos p : gone) {
                    chunk.removeBlockEntity(p);
                }
            }
            relit.add(key);
            ChunkEdits.touched(level, key);
        }

        // Holds are released only after every proto chunk has been written. edited lines up with
        // going by index.
        Carving.parallel(going.size(), i -> going.get(i).release(level, edited.getBoolean(i)));

        return relit.toLongArray();
    }
}
