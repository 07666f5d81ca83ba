/*
 * Writes block states straight into the section arrays of loaded chunks. It caches each chunk by
 * key and records, per chunk, which section indices changed. The first put into a chunk reports it
 * to ChunkEdits, and changed blocks are passed to Carving. get reads the live chunk, so it sees
 * earlier puts. After a batch, flush must be called: it updates section light status, relights
 * each changed chunk, reports it again and resets the writer for reuse.
 */
package cyou.rimuru.rimulib.mc1201.terrain;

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

/**
 * Writes straight into the live chunks' sections, bypassing {@code setBlock}. Changes are reported to
 * {@link Carving} per block; {@link #flush()} then updates light status and relights once per touched
 * chunk.
 */
public final class SectionWriter implements BlockReader, BlockSink {
    private final ServerLevel level;
    /**
     * Chunks reached by either put or get, keyed by chunk key; flush walks all of them.
     */
    private final Long2ObjectMap<LevelChunk> chunks =
            new Long2ObjectOpenHashMap<>();
    /**
     * Per chunk, which section indices had a state actually change; only put creates entries.
     */
    private final Long2ObjectMap<boolean[]> touched =
            new Long2ObjectOpenHashMap<>();
    private long lastKey = Long.MIN_VALUE;
    private LevelChunk last;
    private boolean[] lastTouched;

    public SectionWriter(ServerLevel level) { this.level = level; }

    @Override
    public void put(int x, int y, int z, BlockState state) {
        if (y < level.m_141937_() || y > level.m_151558_() - 1) return;
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        if (key != lastKey) {
            lastKey = key;
            // stamp the chunk the first time this writer reaches it
            if (!touched.containsKey(key)) ChunkEdits.touched(level, key);
            // last is assigned first because the next line sizes the flag array from its section
            // count.
            last = chunks.computeIfAbsent(key, k -> level.m_6325_(x >> 4, z >> 4));
            lastTouched = touched.computeIfAbsent(key, k -> new boolean[last.m_7103_().length]);
        }
        int i = last.m_151564_(y);
        LevelChunkSection section = last.m_7103_()[i];
        // Returns the previous state. The identity check works because block states are shared
        // instances, so rewriting the same state marks nothing.
        BlockState was = section.m_62991_(x & 15, y & 15, z & 15, state, false);
        if (was != state) {
            Carving.changed(level, x, y, z, was);
            lastTouched[i] = true;
            if (was.m_155947_()) last.m_8114_(new BlockPos(x, y, z)); // drop the old state's block entity
        }
    }

    /** The live block state. */
    @Override
    public BlockState get(int x, int y, int z) {
        long key = ChunkPos.m_45589_(x >> 4, z >> 4);
        LevelChunk chunk = key == lastKey ? last
                : chunks.computeIfAbsent(key, k -> level.m_6325_(x >> 4, z >> 4));
        return chunk.m_8055_(new BlockPos(x, y, z));
    }

    public boolean isEmpty() { return chunks.isEmpty(); }

    /** Light status for every touched section, one relight per changed chunk; returns the changed chunks. */
    public long[] flush() {
        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        var flushed = new LongArrayList();
        for (var e : chunks.long2ObjectEntrySet()) {
            LevelChunk chunk = e.getValue();
            boolean[] t = touched.get(e.getLongKey());
            // A chunk that was only read through get has no flags and is skipped.
            if (t == null) continue;
            LevelChunkSection[] sections = chunk.m_7103_();
            boolean any = false;
            for (int i = 0; i < sections.length; i++) if (t[i]) {
                any = true;
                if (!sections[i].m_188008_()) light.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), level.m_151568_(i)), false);
            }
            // Reporting the chunk again after the writes lets a snapshot that started watching
            // mid-batch also find it stale.
            if (any) { Carving.relight(level, chunk); flushed.add(e.getLongKey()); ChunkEdits.touched(level, e.getLongKey()); }
        }
        chunks.clear();
        touched.clear();
        lastKey = Long.MIN_VALUE;
        last = null;
        return flushed.toLongArray();
    }
}
