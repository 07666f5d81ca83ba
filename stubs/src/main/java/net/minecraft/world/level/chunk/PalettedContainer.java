// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;

/**
 * Cells of a section, each a palette index: one value (0 bits), a linear palette, or global ids
 * past the strategy's widest palette. Written as: bits byte; the single id, or the palette size
 * and ids, or nothing for global ids; then the packed longs (none for a single value).
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {

    private final Strategy<T> strategy;
    private int bits;
    /** The single value or the linear palette; null with global ids. */
    private List<T> palette;
    /** Null with a single value. */
    private SimpleBitStorage storage;

    public PalettedContainer(Strategy<T> strategy, T value) {
        this.strategy = strategy;
        this.palette = new ArrayList<>(List.of(value));
    }

    @Override
    public T get(int x, int y, int z) {
        return get(strategy.index(x, y, z));
    }

    private T get(int index) {
        if (storage == null) return palette.get(0);
        int id = storage.get(index);
        return palette == null ? strategy.byId(id) : palette.get(id);
    }

    /**
     * Calls on one container are serialized by this lock here; Minecraft instead uses a threading
     * detector that throws when two threads enter at once.
     */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        int index = strategy.index(x, y, z);
        T was = get(index);
        if (was == value) return was;
        int id = idFor(value);
        storage.set(index, id);
        return was;
    }

    /**
     * Unlike Minecraft's unchecked variant, which skips the access check, this one still goes
     * through the locked getAndSet.
     */
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return getAndSet(x, y, z, value);
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    /** The value's cell id, growing the palette (and widening the cells) when it is new. */
    private int idFor(T value) {
        if (palette == null) return strategy.id(value);
        for (int i = 0; i < palette.size(); i++) if (palette.get(i) == value) return i;
        int n = palette.size();
        if (storage == null || n >= 1 << bits) {
            resize(strategy.storedBits(Math.max(1, Mth.ceillog2(n + 1))));
            if (palette == null) return strategy.id(value);
        }
        palette.add(value);
        return n;
    }

    private void resize(int to) {
        int size = strategy.size();
        List<Object> cells = new ArrayList<>(size);
        for (int i = 0; i < size; i++) cells.add(get(i));
        SimpleBitStorage wider = new SimpleBitStorage(to, size);
        // Every palette up to maxBits is a linear list searched in order here; Minecraft switches
        // block palettes to a hash map palette before they reach global ids.
        boolean global = to > strategy.maxBits;
        for (int i = 0; i < size; i++) {
            @SuppressWarnings("unchecked") T v = (T) cells.get(i);
            wider.set(i, global ? strategy.id(v) : indexOf(v));
        }
        if (global) palette = null;
        bits = to;
        storage = wider;
    }

    private int indexOf(T value) {
        for (int i = 0; i < palette.size(); i++) if (palette.get(i) == value) return i;
        throw new IllegalStateException("not in palette");
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        if (palette == null) return true;
        for (T v : palette) if (predicate.test(v)) return true;
        return false;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeByte(bits);
        if (storage == null) buf.writeVarInt(strategy.id(palette.get(0)));
        else {
            if (palette != null) {
                buf.writeVarInt(palette.size());
                for (T v : palette) buf.writeVarInt(strategy.id(v));
            }
            buf.writeFixedSizeLongArray(storage.getRaw());
        }
    }

    public void read(FriendlyByteBuf buf) {
        int stored = buf.readUnsignedByte();
        if (stored == 0) {
            bits = 0;
            palette = new ArrayList<>(List.of(strategy.byId(buf.readVarInt())));
            storage = null;
            return;
        }
        bits = strategy.storedBits(stored);
        if (bits <= strategy.maxBits) {
            int n = buf.readVarInt();
            palette = new ArrayList<>(n);
            for (int i = 0; i < n; i++) palette.add(strategy.byId(buf.readVarInt()));
        } else {
            palette = null;
        }
        storage = new SimpleBitStorage(bits, strategy.size());
        buf.readFixedSizeLongArray(storage.getRaw());
    }

    @Override
    public int getSerializedSize() {
        int size = 1;
        if (storage == null) return size + FriendlyByteBuf.getVarIntSize(strategy.id(palette.get(0)));
        if (palette != null) {
            size += FriendlyByteBuf.getVarIntSize(palette.size());
            for (T v : palette) size += FriendlyByteBuf.getVarIntSize(strategy.id(v));
        }
        return size + storage.getRaw().length * 8;
    }

    @Override
    public PalettedContainer<T> copy() {
        PalettedContainer<T> out = new PalettedContainer<>(strategy, strategy.byId(0));
        out.bits = bits;
        out.palette = palette == null ? null : new ArrayList<>(palette);
        out.storage = storage == null ? null : new SimpleBitStorage(bits, strategy.size(), storage.getRaw().clone());
        return out;
    }

    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(strategy, strategy.byId(0));
    }

    /** A container from palette entries and packed indices; an error when they do not fit. */
    public static <T> DataResult<PalettedContainer<T>> unpack(Strategy<T> strategy, PalettedContainerRO.PackedData<T> packed) {
        List<T> entries = packed.paletteEntries();
        int given = packed.bitsPerEntry();
        if (entries.isEmpty()) return DataResult.error(() -> "No palette entries");
        PalettedContainer<T> out = new PalettedContainer<>(strategy, entries.get(0));
        if (given == 0) {
            if (entries.size() != 1) return DataResult.error(() -> "A single value takes one palette entry, not " + entries.size());
            return DataResult.success(out);
        }
        int size = strategy.size();
        SimpleBitStorage from;
        try {
            from = new SimpleBitStorage(given, size, packed.storage().map(LongStream::toArray).orElse(new long[0]));
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
        int to = strategy.storedBits(given);
        boolean global = to > strategy.maxBits;
        if (!global && entries.size() > 1 << to) return DataResult.error(() -> entries.size() + " entries do not fit " + to + " bits");
        SimpleBitStorage cells = new SimpleBitStorage(to, size);
        for (int i = 0; i < size; i++) {
            int at = from.get(i);
            if (at >= entries.size()) return DataResult.error(() -> "Palette index " + at + " out of " + entries.size());
            cells.set(i, global ? strategy.id(entries.get(at)) : at);
        }
        out.bits = to;
        out.palette = global ? null : new ArrayList<>(entries);
        out.storage = cells;
        return DataResult.success(out);
    }
}
