// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

/**
 * Values of a fixed bit width packed into longs, 64 / bits values per long; a value never
 * straddles two longs, and the first value sits in the low bits.
 */
public class SimpleBitStorage {

    private final long[] data;
    private final int bits;
    private final int perLong;
    private final long mask;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    /** Shares {@code raw} (written through); null allocates. */
    public SimpleBitStorage(int bits, int size, long[] raw) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits " + bits);
        this.bits = bits;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1;
        int words = (size + perLong - 1) / perLong;
        if (raw == null) raw = new long[words];
        else if (raw.length != words) throw new IllegalArgumentException("Invalid length given for storage, got: " + raw.length + " but expected: " + words);
        this.data = raw;
    }

    public SimpleBitStorage(int bits, int size, int[] values) {
        this(bits, size);
        for (int i = 0; i < size; i++) set(i, values[i]);
    }

    public int get(int index) {
        return (int) (data[index / perLong] >>> (index % perLong * bits) & mask);
    }

    public void set(int index, int value) {
        int shift = index % perLong * bits;
        int w = index / perLong;
        data[w] = data[w] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }
}
