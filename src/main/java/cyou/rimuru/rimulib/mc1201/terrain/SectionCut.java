package cyou.rimuru.rimulib.mc1201.terrain;

import cyou.rimuru.rimulib.mc1201.mixin.LevelChunkSectionAccessor;

import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Cuts columns out of a section's block data on the bit level: every field above a column's
 * floor is replaced by the air entry directly in the packed long words, using per-word masks,
 * and the section is rebuilt from the edited serialized form.
 * <p>
 * State categories per palette entry: bit 0 air-like, bit 1 randomly ticking, bit 2 has a
 * fluid, bit 3 has a randomly ticking fluid. They are used to keep the non-air count and the ticking counts exact without a
 * recount when a palette is in use.
 */
final class SectionCut {

    private static final int AIR = Block.m_49956_(Blocks.f_50016_.m_49966_());
    private static final int CAVE_AIR = Block.m_49956_(Blocks.f_50627_.m_49966_());
    private static final int VOID_AIR = Block.m_49956_(Blocks.f_50626_.m_49966_());
    /**
     * Category bits per state; one state may carry TICKS and FLUID together, while THIN excludes
     * both.
     */
    private static final int THIN = 1;
    private static final int TICKS = 2;
    private static final int FLUID = 4;
    private static final int FLUID_TICKS = 8;

    /** Per-bit-size constants for the SWAR field tests: low bit of every field, top bit of
     *  every field, and top-bits-minus-low-bits. */
    private static final long[] LOW = new long[33];
    private static final long[] TOP = new long[33];
    private static final long[] REST = new long[33];

    static {
        // LOW marks the lowest bit of every whole field in a word. For 4 bits: LOW = 0x1111…1, TOP
        // = 0x8888…8, REST = 0x7777…7, which covers the bits under each field's top bit.
        for (int bits = 1; bits < LOW.length; bits++) {
            for (int k = 0; k < 64 / bits; k++) {
                LOW[bits] |= 1L << (k * bits);
            }
            TOP[bits] = LOW[bits] << (bits - 1);
            REST[bits] = TOP[bits] - LOW[bits];
        }
    }

    /**
     * Fixed 16 KiB buffers; cut returns -1 for any section whose serialized size exceeds them.
     */
    private final FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16384]));
    private final FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16384]));
    /** Floor height (block y) per column, indexed lx * 16 + lz; Integer.MIN_VALUE = column left alone. */
    private final int[] floor;
    /** The columns to cut as a 256-bit z<<4|x set. */
    private final long[] columns = new long[4];
    /** Per bits: the {@link #above} mask for sections wholly above the floors. */
    private final long[][] above = new long[33][];
    /** Per bits: the block-data word buffer, allocated once a section there first needed it. */
    private final long[][] words = new long[33][];

    private int[] palette = new int[64];
    private int[] special = new int[64];
    private int[] kinds = new int[64];

    private int ticking;
    private int fluids;
    private int wet;

    SectionCut(int[] floor) {
        this.floor = floor;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                if (floor[lx * 16 + lz] != Integer.MIN_VALUE) {
                    // Bit c of the 256-bit set lives in word c >> 6; Java's long shift uses c &
                    // 63.
                    int c = (lz << 4) | lx;
                    columns[c >> 6] |= 1L << c;
                }
            }
        }
    }

    /**
     * Re-encodes section {@code at} with the cut blocks replaced by air, in place in the array.
     * {@code whole} means the section sits wholly above the columns' floors. Returns the
     * non-air blocks cut — 0 when unchanged — or -1 when the section cannot be cut here.
     */
    int cut(LevelChunkSection[] sections, int at, int base, boolean whole, Registry<Biome> registry) {
        LevelChunkSection section = sections[at];
        if (section.m_63020_() > in.capacity()) {
            return -1; // serialized section does not fit the buffer
        }
        in.clear();
        section.m_63011_(in);
        int blocks = in.readShort();
        int stored = in.readUnsignedByte();
        // A single-value section is rewritten as a 4-bit palette [value, air]. All-zero words then
        // mean every block still holds the value, and air is index 1.
        int bits = stored == 0 ? 4 : stored;
        int size = -1;
        int air = AIR;
        int specials = 0;
        if (stored == 0) {
            palette[0] = in.m_130242_();
            palette[1] = AIR;
            size = 2;
            air = 1;
            special[0] = 0;
            kinds[0] = kind(Block.m_49803_(palette[0]));
            specials = kinds[0] == 0 ? 0 : 1;
        } else if (stored <= 8) {
            size = in.m_130242_();
            // Grows when size reaches the length, so appending air at palette[size] always fits.
            if (palette.length <= size) {
                palette = new int[size * 2];
                special = new int[size * 2];
                kinds = new int[size * 2];
            }
            air = -1;
            for (int i = 0; i < size; i++) {
                int id = palette[i] = in.m_130242_();
                if (id == AIR) {
                    air = i;
                } else {
                    int kind = kind(Block.m_49803_(id));
                    if (kind != 0) {
                        special[specials] = i;
                        kinds[specials++] = kind;
                    }
                }
            }
            if (air < 0) {
                // Air cannot be added when the palette already uses all 2^bits indices.
                if (size == 1 << bits) {
                    return -1; // palette is full and has no room for air
                }
                air = size;
                palette[size++] = AIR; // fits: the palette array is always larger than size
            }
        } else {
            // Global ids: cave air and void air are the air-like states besides plain air.
            special[0] = CAVE_AIR;
            special[1] = VOID_AIR;
            // Cave air and void air are both THIN, so cutting them is not counted as removing
            // non-air blocks.
            kinds[1] = kinds[0] = 1;
            specials = 2;
        }
        int per = 64 / bits;
        long[] data = words[bits];
        if (data == null) {
            data = words[bits] = new long[(4096 + per - 1) / per];
        }
        if (stored == 0) {
            in.m_130242_(); // the single-state section's serialised long count (always 0)
            Arrays.fill(data, 0L);
        } else {
            in.m_130105_(data);
        }
        int biomes = in.readerIndex();
        // Whole-section masks depend only on bits and the column set, so they are cached; partial
        // masks depend on base and are rebuilt on every call.
        long[] mask = whole ? above[bits] : null;
        if (mask == null) {
            long[] computed;
            if (whole) {
                above[bits] = computed = above(bits);
            } else {
                computed = mask(bits, base);
            }
            mask = computed;
        }
        // air * LOW repeats the air index in every field of a word.
        int gone = take(data, mask, air * LOW[bits], bits, specials);
        // Nothing changed, so the original section stays in the array.
        if (gone == 0) {
            return 0;
        }

        out.clear();
        // The non-air count is the old count minus the non-air blocks and the fluids cut.
        out.writeShort(blocks - gone - wet);
        out.writeByte(bits);
        if (size >= 0) {
            out.m_130130_(size);
            for (int i = 0; i < size; i++) {
                out.m_130130_(palette[i]);
            }
        }
        out.m_130091_(data);
        // Biome data is copied unchanged from where block data ended.
        out.writeBytes(in, biomes, in.writerIndex() - biomes);

        LevelChunkSection made = new LevelChunkSection(registry);
        made.m_63004_(out);
        // The ticking tallies from take only cover palette entries, so a global-id section is
        // recounted instead.
        if (size < 0) {
            made.m_63018_(); // global ids: recount
        } else {
            // Ticking totals: the old section's counts minus the ticking states that were cut.
            LevelChunkSectionAccessor old = (LevelChunkSectionAccessor) section;
            LevelChunkSectionAccessor fresh = (LevelChunkSectionAccessor) made;
            fresh.rimulib$setTickingBlocks((short) (old.rimulib$tickingBlocks() - ticking));
            fresh.rimulib$setTickingFluids((short) (old.rimulib$tickingFluids() - fluids));
        }
        sections[at] = made;
        return gone;
    }

    /**
     * Sets every masked field to the air value, per 64-bit word. Counts the fields that changed,
     * minus the air-like special states among the masked fields, and tallies the masked ticking,
     * ticking-fluid and fluid states into {@link #ticking}/{@link #fluids}/{@link #wet}.
     */
    private int take(long[] data, long[] mask, long airs, int bits, int specials) {
        long low = LOW[bits];
        long top = TOP[bits];
        long rest = REST[bits];
        int gone = 0;
        int ticks = 0;
        int wet = 0;
        int drips = 0;
        for (int w = 0; w < data.length; w++) {
            long was = data[w];
            long cut = mask[w];
            long differ = (was ^ airs) & cut;
            if (differ != 0L) {
                data[w] = was ^ differ;
                // Per-field nonzero test: adding REST to a field's low bits carries into its top
                // bit if any of them is set. OR with differ catches a set top bit, so one TOP bit
                // survives per changed field. For 4 bits, 0001 → 0001 + 0111 = 1000 (counted) and
                // 0000 → 0111 (not counted).
                gone += Long.bitCount((((differ & rest) + rest) | differ) & top);
                for (int t = 0; t < specials; t++) {
                    long other = was ^ (special[t] * low);
                    // The complement of the same test marks fields equal to special[t], limited to
                    // the masked ones.
                    int n = Long.bitCount(~(((other & rest) + rest) | other) & cut & top);
                    int kind = kinds[t];
                    // n & -(flag) is n when the flag bit is set and 0 otherwise. THIN states
                    // changed to air were never non-air, so they are taken back out of gone.
                    gone -= n & -(kind & THIN);
                    ticks += n & -((kind >> 1) & THIN);
                    wet += n & -((kind >> 2) & THIN);
                    drips += n & -((kind >> 3) & THIN);
                }
            }
        }
        this.ticking = ticks;
        this.fluids = drips;
        this.wet = wet;
        return gone;
    }

    private static int kind(BlockState state) {
        if (state.m_60795_()) {
            return THIN;
        }
        return (state.m_60823_() ? TICKS : 0) | (state.m_60819_().m_76178_() ? 0 : FLUID)
                | (state.m_60819_().m_76187_() ? FLUID_TICKS : 0);
    }

    /** Mask of every field in the cut columns, for a section wholly above the floors. The word
     *  pattern repeats after {@code period} words, so one period is built and then copied. */
    private long[] above(int bits) {
        int per = 64 / bits;
        long place = (1L << bits) - 1;
        long[] mask = new long[(4096 + per - 1) / per];
        // The columns repeat every 256 fields, so the word pattern repeats after a multiple of 256
        // fields. For 5 bits, per = 12 and lowestOneBit = 4, giving 64 words = 768 fields.
        int period = Math.min(mask.length, 256 / Integer.lowestOneBit(per));
        for (int w = 0; w < period; w++) {
            long word = 0L;
            // A field's index mod 256 is its z << 4 | x, since block indices are y << 8 | z << 4 |
            // x.
            int c = w * per & 0xFF;
            for (int k = 0; k < per; k++) {
                if (((columns[c >>> 6] >>> c) & 1L) != 0L) {
                    word |= place << (k * bits);
                }
                c = (c + 1) & 0xFF;
            }
            mask[w] = word;
        }
        for (int done = period; done < mask.length; done += period) {
            System.arraycopy(mask, 0, mask, done, Math.min(period, mask.length - done));
        }
        // For 5 bits: 342 words hold 4104 fields, so 8 are spare and the last word keeps only its
        // low 4 fields (20 bits).
        int spare = mask.length * per - 4096; // fields of the last word not owned by a block
        if (spare > 0) {
            mask[mask.length - 1] &= (1L << ((per - spare) * bits)) - 1L;
        }
        return mask;
    }

    /** Mask of a section's block-data words: each column is cut from just above its floor up
     *  through the section top. */
    private long[] mask(int bits, int base) {
        int per = 64 / bits;
        long place = (1L << bits) - 1;
        long[] mask = new long[(4096 + per - 1) / per];
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int f = floor[lx * 16 + lz];
                // A floor at or above the section top (base + 15) leaves nothing to cut here; a
                // floor below base cuts from ly 0.
                if (f == Integer.MIN_VALUE || f >= base + 15) {
                    continue;
                }
                for (int ly = Math.max(0, f - base + 1); ly < 16; ly++) {
                    int i = (ly << 8) | (lz << 4) | lx;
                    mask[i / per] |= place << ((i % per) * bits);
                }
            }
        }
        return mask;
    }
}
