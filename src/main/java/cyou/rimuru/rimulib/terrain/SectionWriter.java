/*
 * Buffers block writes by caching one chunk object per 16-block column key, marking which of its
 * sections actually changed, and defers lighting and change reporting to flush. put and get share
 * the cached chunks, and put also keeps a one-entry cache (lastKey, last, lastTouched) so runs of
 * writes in the same column skip map lookups. flush handles every chunk with a changed section,
 * then clears all caches, so the writer starts fresh afterwards.
 */
package cyou.rimuru.rimulib.terrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_4076;

public final class SectionWriter implements BlockReader, BlockSink {

	private final class_3218 level;
	private final Long2ObjectMap<class_2818> chunks = new Long2ObjectOpenHashMap<>();
	/**
	 * One flag per section of each chunk put has visited; a flag turns true only when a write
	 * really changed a block.
	 */
	private final Long2ObjectMap<boolean[]> touched = new Long2ObjectOpenHashMap<>();
	/**
	 * Long.MIN_VALUE marks the one-entry cache as empty, so the first put always loads.
	 */
	private long lastKey = Long.MIN_VALUE;
	private class_2818 last;
	private boolean[] lastTouched;

	public SectionWriter(class_3218 level) {
		this.level = level;
	}

	@Override
	public void put(int x, int y, int z, class_2680 state) {
		if (y < level.method_31607() || y > level.method_31600() - 1) return;
		long key = class_1923.method_8331(x >> 4, z >> 4);
		if (key != lastKey) {
			lastKey = key;
			// Reported on the first put into a column since the last flush, including columns get
			// loaded earlier, since get never adds a touched entry.
			if (!touched.containsKey(key)) ChunkEdits.touched(level, key);
			last = chunks.computeIfAbsent(key, k -> level.method_8497(x >> 4, z >> 4));
			// Sized to the chunk's section array so index i from method_31602(y) addresses the
			// matching flag.
			lastTouched = touched.computeIfAbsent(key, k -> new boolean[last.method_12006().length]);
		}
		int i = last.method_31602(y);
		class_2826 section = last.method_12006()[i];
		// Masking gives the position inside the section, e.g. x = -3 gives 13.
		class_2680 was = section.method_12256(x & 15, y & 15, z & 15, state, false);
		// Reference comparison: writing the same state does nothing, so Carving hears only real
		// changes.
		if (was != state) {
			Carving.changed(level, x, y, z, was);
			lastTouched[i] = true;
			if (was.method_31709()) last.method_12041(new class_2338(x, y, z));
		}
	}

	@Override
	public class_2680 get(int x, int y, int z) {
		long key = class_1923.method_8331(x >> 4, z >> 4);
		// get may use the cached chunk but never updates the cache or marks anything.
		class_2818 chunk = key == lastKey ? last : chunks.computeIfAbsent(key, k -> level.method_8497(x >> 4, z >> 4));
		return chunk.method_8320(new class_2338(x, y, z));
	}

	public boolean isEmpty() {
		return chunks.isEmpty();
	}

	public long[] flush() {
		class_3227 light = level.method_14178().method_17293();
		LongArrayList flushed = new LongArrayList();
		for (Long2ObjectMap.Entry<class_2818> e : chunks.long2ObjectEntrySet()) {
			class_2818 chunk = e.getValue();
			boolean[] t = touched.get(e.getLongKey());
			// chunks only read through get() have nothing to flush
			if (t == null) continue;
			boolean any = false;
			var sections = chunk.method_12006();
			for (int i = 0; i < sections.length; i++) {
				if (!t[i]) continue;
				any = true;
				// Sections with method_38292 false pass their position, built from the chunk
				// position and method_31604(i), to the light engine.
				if (!sections[i].method_38292()) light.method_15551(class_4076.method_18681(chunk.method_12004(), level.method_31604(i)), false);
			}
			// Chunks whose writes all left blocks unchanged are neither relit nor returned.
			if (any) {
				Carving.relight(level, chunk);
				flushed.add(e.getLongKey());
				ChunkEdits.touched(level, e.getLongKey());
			}
		}
		// Clearing here makes the returned keys cover only edits since the previous flush.
		chunks.clear();
		touched.clear();
		lastKey = Long.MIN_VALUE;
		last = null;
		return flushed.toLongArray();
	}
}
