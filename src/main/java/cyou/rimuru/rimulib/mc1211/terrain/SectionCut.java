package cyou.rimuru.rimulib.mc1211.terrain;

import cyou.rimuru.rimulib.mc1211.mixin.LevelChunkSectionAccessor;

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
 * Replaces the blocks above a per-column floor with air directly in a section's packed data: each
 * word is XORed against the air id within a mask, and word-wide (SWAR) field tests count what
 * changed without unpacking the entries.
 */
final class SectionCut {

    /**
     * Global state ids. In a paletted section they are compared against palette entries.
     */
    private static final int AIR = Block.getId(Blocks.AIR.defaultBlockState());
    private static final int CAVE_AIR = Block.getId(Blocks.CAVE_AIR.defaultBlockState());
    private static final int VOID_AIR = Block.getId(Blocks.VOID_AIR.defaultBlockState());
    // Kind flags of a state: counts as air, randomly ticks, holds a fluid, holds a randomly
    // ticking fluid.
    private static final int THIN = 1;
    private static final int TICKS = 2;
    private static final int FLUID = 4;
    private static final int FLUID_TICKS = 8;

    // Per bit width: the low bit of every field in a long.
    private static final long[] LOW = new long[33];

    // Per bit width: the top bit of every field.
    private static final long[] TOP = new long[33];

    // Per bit width: TOP - LOW, the bits below each field's top bit.
    private static final long[] REST = new long[33];

    static {
        // For example, at 5 bits there are 12 fields: LOW sets bits 0, 5, ..., 55 and TOP sets
        // bits 4, 9, ..., 59. Bits past the last whole field stay clear.
        for (int bits = 1; bits < LOW.length; bits++) {
            for (int k = 0; k < 64 / bits; k++) {
                LOW[bits] |= 1L << (k * bits);
            }
            TOP[bits] = LOW[bits] << (bits - 1);
            REST[bits] = TOP[bits] - LOW[bits];
        }
    }
    /**
     * Wrapped arrays have a fixed capacity of 16384 bytes, hence the size check in cut.
     */
    private final FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[4096 * 4]));
    private final FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[4096 * 4]));
    private final int[] floor;

    // One bit per column (lz << 4 | lx) that has a floor.
    private final long[] columns = new long[4];

    // Cached masks for sections wholly above the floor, indexed by bits.
    private final long[][] above = new long[33][];

    // Packed data scratch, one per bit width, allocated on first use.
    private final long[][] words = new long[33][];
    private int[] palette = new int[64];
    private int[] special = new int[64];
    // Kind flags of the special entries.
    private int[] kinds = new int[64];

    // Ticking blocks, ticking fluids and fluid-holding blocks removed by the last take.
    private int ticking;
    private int fluids;
    private int wet;

    SectionCut(int[] floor) {
        this.floor = floor;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                // floor is indexed lx * 16 + lz, and Integer.MIN_VALUE marks a column without a
                // floor.
                if (floor[lx * 16 + lz] != Integer.MIN_VALUE) {
                    int c = lz << 4 | lx; // Column index: low nibble is x.
                    // 256 column bits spread over four longs: c >> 6 picks the long, and the low
                    // six bits of c pick the bit.
                    columns[c >> 6] |= 1L << c;
                }
            }
        }
    }

    /**
     * Replaces the blocks above the floor in the section at {@code at} with air; returns how many
     * non-air blocks went, 0 for none, or -1 when the section can't be cut.
     */
    int cut(LevelChunkSection[] sections, int at, int base, boolean whole, Registry<Biome> registry) {
        LevelChunkSection section = sections[at];
        // The fixed input buffer can't grow, so larger sections are left uncut.
        if (section.getSerializedSize() > in.capacity()) {
            return -1;
        }
        in.clear();
        section.write(in);
        // Section layout: the non-empty block count, then the block states, then the biomes.
        int blocks = in.readShort();
        int stored = in.readUnsignedByte();
        // A single-value section is rewritten as a 4-bit palette holding its state and air.
        int bits = stored == 0 ? 4 : stored;

        // Read the palette, find or add the air entry and note the states that need counting.
        int size = -1;
        int air = AIR;
        int specials = 0;
        if (stored == 0) {
            palette[0] = in.readVarInt();
            // Index 0 keeps the old state, which the all-zero data below already points to. Index
            // 1 is air.
            palette[1] = AIR;
            size = 2;
            air = 1;
            special[0] = 0;
            kinds[0] = kind(Block.stateById(palette[0]));
            specials = kinds[0] == 0 ? 0 : 1;
        } else if (stored <= 8) {
            size = in.readVarInt();
            // Also grows when the arrays are exactly full, leaving room for the air entry that may
            // be appended below.
            if (palette.length <= size) {
                palette = new int[size * 2];
                special = new int[size * 2];
                kinds = new int[size * 2];
            }
            air = -1;
            for (int i = 0; i < size; i++) {
                int id = palette[i] = in.readVarInt();
                // Only plain air is the target. Cave air and void air become specials with the
                // air-like kind.
                if (id == AIR) {
                    air = i;
                } else {
                    int kind = kind(Block.stateById(id));
                    if (kind != 0) {
                        special[specials] = i;
                        kinds[specials++] = kind;
                    }
                }
            }
            if (air < 0) {
                // A full palette with no air has no id to write; leave it so rather than grow into
                // the next width.
                if (size == 1 << bits) {
                    return -1;
                }
                // Appending keeps every existing index valid, so the packed data needs no
                // remapping.
                air = size;
                palette[size++] = AIR;
            }
        } else {
            // Global ids: cave air and void air already count as air.
            special[0] = CAVE_AIR;
            special[1] = VOID_AIR;
            kinds[0] = kinds[1] = 1;
            specials = 2;
        }

        // Read the packed data; a single-value section is all index 0.
        int per = 64 / bits;
        long[] data = words[bits];
        if (data == null) {
            data = words[bits] = new long[(4096 + per - 1) / per];
        }
        if (stored == 0) {
            // Skips the empty array's length. The all-zero data then points every block at index
            // 0.
            in.readVarInt();
            Arrays.fill(data, 0);
        } else {
            in.readLongArray(data);
        }
        // Biome bytes start here and are copied through unchanged.
        int biomes = in.readerIndex();

        // A section wholly above the floor uses a cached mask of the floored columns; others mask
        // each column from its floor up.
        long[] mask;
        if (whole) {
            if ((mask = above[bits]) == null) {
                // Cached per width, since the mask depends only on which columns have floors.
                above[bits] = mask = above(bits);
            }
        } else {
            mask = mask(bits, base);
        }
        // air * LOW puts the air index in every field. For example, index 3 at 4 bits gives
        // 0x3333333333333333.
        int gone = take(data, mask, air * LOW[bits], bits, specials);
        // gone counts only non-air blocks removed, so a cut that just turns cave air or void air
        // into air also leaves the section as it was.
        if (gone == 0) {
            return 0;
        }

        out.clear();
        // A fluid-holding block counts twice in the non-air count, so its fluid is taken off too.
        out.writeShort(blocks - gone - wet);
        // Always writes the width that was read, so a single-value section goes out as 4 bits with
        // its two-entry palette.
        out.writeByte(bits);
        if (size >= 0) {
            out.writeVarInt(size);
            for (int i = 0; i < size; i++) {
                out.writeVarInt(palette[i]);
            }
        }
        out.writeLongArray(data);
        out.writeBytes(in, biomes, in.writerIndex() - biomes);

        LevelChunkSection made = new LevelChunkSection(registry);
        made.read(out);
        if (size < 0) {
            // Tick counts aren't tracked for global ids, so recount.
            made.recalcBlockCounts();
        } else {
            // Carry the tick counts over, minus what was removed.
            LevelChunkSectionAccessor old = (LevelChunkSectionAccessor) section;
            LevelChunkSectionAccessor fresh = (LevelChunkSectionAccessor) made;
            // Tick counts drop by what take found under the mask.
            fresh.rimulib$setTickingBlocks((short) (old.rimulib$tickingBlocks() - ticking));
            fresh.rimulib$setTickingFluids((short) (old.rimulib$tickingFluids() - fluids));
        }
        sections[at] = made;
        return gone;
    }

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
            // Masked fields that aren't air yet; XORing this in turns them into air.
            long differ = (was ^ airs) & cut;
            if (differ != 0) {
                data[w] = was ^ differ;
                // A field is non-zero exactly when its low bits plus REST carry into its top bit,
                // or its top bit is already set. The sum never leaves the field, so one bitCount
                // counts the changed fields.
                gone += Long.bitCount(((differ & rest) + rest | differ) & top);
                // Masked fields that held a special state: air-like ones weren't blocks, ticking
                // ones lower the tick counts, and fluid ones lower the non-air count too.
                for (int t = 0; t < specials; t++) {
                    // XOR with the special index repeated in every field zeroes exactly the fields
                    // holding that state. The inverted test below picks those zero fields within
                    // the mask.
                    long other = was ^ special[t] * low;
                    int n = Long.bitCount(~((other & rest) + rest | other) & cut & top);
                    int kind = kinds[t];
                    // n & -flag gives n when the flag bit is set and 0 otherwise, with no branch.
                    gone -= n & -(kind & 1);
                    ticks += n & -(kind >> 1 & 1);
                    wet += n & -(kind >> 2 & 1);
                    drips += n & -(kind >> 3 & 1);
                }
            }
        }
        // cut reads these to lower the section's tick and non-air counts.
        ticking = ticks;
        fluids = drips;
        this.wet = wet;
        return gone;
    }

    private static int kind(BlockState state) {
        if (state.isAir()) {
            // Air-like states get only the THIN flag.
            return 1;
        }
        return (state.isRandomlyTicking() ? TICKS : 0) | (state.getFluidState().isEmpty() ? 0 : FLUID)
                | (state.getFluidState().isRandomlyTicking() ? FLUID_TICKS : 0);
    }

    /** A mask of every field in a column that has a floor. */
    private long[] above(int bits) {
        int per = 64 / bits;
        long place = (1L << bits) - 1;
        long[] mask = new long[(4096 + per - 1) / per];
        // The column is the low byte of the field index, so the pattern repeats every
        // 256 / gcd(per, 256) longs.
        int period = Math.min(mask.length, 256 / Integer.lowestOneBit(per));
        for (int w = 0; w < period; w++) {
            long word = 0;
            int c = (w * per) & 0xff;
            for (int k = 0; k < per; k++) {
                if ((columns[c >> 6] >>> c & 1) != 0) {
                    word |= place << k * bits;
                }
                c = (c + 1) & 0xff;
            }
            mask[w] = word;
        }
        for (int done = period; done < mask.length; done += period) {
            System.arraycopy(mask, 0, mask, done, Math.min(period, mask.length - done));
        }
        // Clear the fields past the 4096th entry in the last long.
        int spare = mask.length * per - 4096;
        if (spare > 0) {
            mask[mask.length - 1] &= (1L << ((per - spare) * bits)) - 1;
        }
        return mask;
    }

    /** A mask of the fields above each column's floor, for the section starting at {@code base}. */
    private long[] mask(int bits, int base) {
        int per = 64 / bits;
        long place = (1L << bits) - 1;
        long[] mask = new long[(4096 + per - 1) / per];
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int f = floor[lx * 16 + lz];
                // A floor at the top layer or higher leaves nothing to cut in this section.
                if (f == Integer.MIN_VALUE || f >= base + 15) {
                    continue;
                }
                // The floor block itself stays. For example, base 64 and floor 70 cut ly 7 through
                // 15.
                for (int ly = Math.max(0, f - base + 1); ly < 16; ly++) {
                    // Field index in Y z x order, matching the layout of the packed data.
                    int i = ly << 8 | lz << 4 | lx;
                    mask[i / per] |= place << i % per * bits;
                }
            }
        }
        return mask;
    }
}
