/*
 * Edits the world in place: put writes into the live chunk's section, marks changed sections and
 * hands each change with its old state to Carving. flush then updates light status, relights
 * through Carving, stamps each changed chunk in ChunkEdits and drops every held chunk. get reads
 * through the same cache, so reads after puts see the new states.
 */
package cyou.rimuru.rimulib.mc1211.terrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Reads and writes block states directly in the live chunk sections; changed sections are marked and handled in {@link #flush()}. */
public final class SectionWriter implements BlockReader, BlockSink {

    private final ServerLevel level;
    /**
     * Every chunk read or written since the last flush, fetched once per key.
     */
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    /**
     * Per written chunk, which section indexes changed; a key here also means the chunk was
     * already stamped in this batch.
     */
    private final Long2ObjectMap<boolean[]> touched = new Long2ObjectOpenHashMap<>();
    /**
     * Cache for put; get reuses it but never replaces it.
     */
    private long lastKey = Long.MIN_VALUE;
    private LevelChunk last;
    private boolean[] lastTouched;

    public SectionWriter(ServerLevel level) {
        this.level = level;
    }

    @Override
    public void put(int x, int y, int z, BlockState state) {
        if (y < level.getMinBuildHeight() || y > level.getMaxBuildHeight() - 1) return;

        long key = ChunkPos.asLong(x >> 4, z >> 4);
        if (key != lastKey) {
            lastKey = key;
            // Stamp each chunk the first time it is written.
            if (!touched.containsKey(key)) ChunkEdits.touched(level, key);
            last = chunks.computeIfAbsent(key, k -> level.getChunk(x >> 4, z >> 4));
            lastTouched = touched.computeIfAbsent(key, k -> new boolean[last.getSections().length]);
        }
        int i = last.getSectionIndex(y);
        LevelChunkSection section = last.getSections()[i];
        // Written straight into the section, without block updates; light is dealt with in flush().
        BlockState was = section.setBlockState(x & 15, y & 15, z & 15, state, false);
        // An unchanged block neither marks the section nor is reported.
        if (was != state) {
            Carving.changed(level, x, y, z, was);
            lastTouched[i] = true;
            // The old block's block entity is removed whenever the block changed, even if the new
            // state has one too.
            if (was.hasBlockEntity()) last.removeBlockEntity(new BlockPos(x, y, z));
        }
    }

    @Override
    public BlockState get(int x, int y, int z) {
        long key = ChunkPos.asLong(x >> 4, z >> 4);
        // Chunks that are only read are cached too but get no touched entry, so flush passes over
        // them.
        LevelChunk c = key == lastKey ? last : chunks.computeIfAbsent(key, k -> level.getChunk(x >> 4, z >> 4));

        return c.getBlockState(new BlockPos(x, y, z));
    }

    /**
     * True until anything is read or written, and again after flush.
     */
    public boolean isEmpty() {
        return chunks.isEmpty();
    }

    /**
     * Updates the light status of every written section, relights each chunk that changed and stamps it, then forgets all held chunks.
     * Returns the keys of the chunks that changed.
     */
    public long[] flush() {
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        LongArrayList flushed = new LongArrayList();
        for (Long2ObjectMap.Entry<LevelChunk> e : chunks.long2ObjectEntrySet()) {
            LevelChunk chunk = e.getValue();
            boolean[] t = touched.get(e.getLongKey());
            if (t == null) continue;

            LevelChunkSection[] sections = chunk.getSections();
            boolean any = false;
            for (int i = 0; i < sections.length; i++) {
                if (!t[i]) continue;

                any = true;
                if (!sections[i].hasOnlyAir()) {
                    light.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
                }
            }
            // A chunk written without any change keeps an all-false array and is neither relit nor
            // stamped.
            if (!any) continue;

            Carving.relight(level, chunk);
            flushed.add(e.getLongKey());
            // Stamped again after the edits, so a reader that started watching between the first
            // put and now also sees a changed stamp.
            ChunkEdits.touched(level, e.getLongKey());
        }
        // Clearing touched makes the next batch stamp each chunk again on its first write;
        // resetting lastKey makes put refetch rather than use a dropped chunk.
        chunks.clear();
        touched.clear();
        lastKey = Long.MIN_VALUE;
        last = null;

        return flushed.toLongArray();
    }
}
