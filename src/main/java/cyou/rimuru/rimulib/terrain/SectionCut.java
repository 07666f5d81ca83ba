package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.mixin.LevelChunkSectionAccessor;

import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Sets to air every cell above per-column floors in a section, working directly on the section's wire encoding:
 * masked cells are rewritten word by word and the block counts are patched from the counts of what was cut.
 */
final class SectionCut {

    /** Flags for palette entries the cut counts specially: air, randomly ticking, fluid, randomly ticking fluid. */
    private static final int THIN = 1, TICKS = 2, FLUID = 4, FLOWS = 8;
    /**
     * Per-width word patterns for widths 1 to 32, filled below.
     */
    private static final long[] LOW = new long[33], TOP = new long[33], REST = new long[33];

    static {
        // At 4 bits LOW is 0x1111111111111111, TOP 0x8888888888888888 and REST 0x7777777777777777:
        // each cell's low bit, top bit and bits below the top.
        for (int bits = 1; bits < LOW.length; bits++) {
            for (int k = 0; k < 64 / bits; k++) LOW[bits] |= 1L << (k * bits);
            TOP[bits] = LOW[bits] << (bits - 1);
            REST[bits] = TOP[bits] - LOW[bits];
        }
    }

    private final int[] floor;
    /**
     * 256-bit set of columns with a floor, bit lz << 4 | lx, matching the low byte of a cell
     * index.
     */
    private final long[] columns = new long[4];

    /**
     * Wrapped arrays do not grow, so a section encoding above 16384 bytes is refused.
     */
    private final FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16384]));
    private final FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[16384]));
    private final long[][] above = new long[33][];
    private final long[][] words = new long[33][];
    /**
     * special holds palette indices (global ids for a global palette) of flagged entries; kinds
     * holds their flags.
     */
    private int[] palette = new int[64], special = new int[64], kinds = new int[64];
    /**
     * Counts of cut cells by flag from the last take, used to patch the new section's counts.
     */
    private int ticking, fluids, flowing;

    /** @param floor per-column floor heights indexed {@code lx * 16 + lz}; {@link Integer#MIN_VALUE} where a column is not cut. */
    SectionCut(int[] floor) {
        this.floor = floor;
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            if (floor[lx * 16 + lz] != Integer.MIN_VALUE) {
                int c = lz << 4 | lx;
                columns[c >> 6] |= 1L << c;
            }
        }
    }

    /** Rewrites {@code sections[at]} with every masked cell above its column's floor set to air. @return the number of non-air cells cleared, 0 when none, {@code -1} when the section cannot be cut here. */
    int cut(LevelChunkSection[] sections, int at, int base, boolean whole, PalettedContainerFactory factory) {
        var section = sections[at];
        if (section.getSerializedSize() > in.capacity()) return -1; // does not fit the scratch buffer
        in.clear();
        section.write(in);
        // Two count shorts lead the encoding; the second is reduced by the fluid cells cut.
        int blocks = in.readShort(), pools = in.readShort();
        int stored = in.readUnsignedByte();
        // A single-value section is widened to 4 bits with palette [state, air], so cut cells
        // become id 1 and the rest stay id 0.
        int bits = stored == 0 ? 4 : stored;
        // air starts as the global air id, which cells of a global palette hold directly.
        int size = -1, air = Block.getId(Blocks.AIR.defaultBlockState()), specials = 0;
        if (stored == 0) {
            palette[0] = in.readVarInt();
            palette[1] = air;
            size = 2;
            air = 1;
            special[0] = 0;
            kinds[0] = kind(Block.stateById(palette[0]));
            specials = kinds[0] == 0 ? 0 : 1;
        } else if (stored <= 8) {
            size = in.readVarInt();
            if (palette.length <= size) {
                palette = new int[size * 2];
                special = new int[size * 2];
                kinds = new int[size * 2];
            }
            // Air is appended below if the palette lacks it.
            air = -1;
            for (int i = 0; i < size; i++) {
                int id = palette[i] = in.readVarInt();
                if (id == Block.getId(Blocks.AIR.defaultBlockState())) air = i;
                else {
                    int kind = kind(Block.stateById(id));
                    if (kind != 0) {
                        special[specials] = i;
                        kinds[specials++] = kind;
                    }
                }
            }
            if (air < 0) {
                if (size == 1 << bits) return -1; // palette full at its width: no spare id for air
                air = size;
                palette[size++] = Block.getId(Blocks.AIR.defaultBlockState());
            }
        } else {
            // global palette: cave air and void air are counted as air already
            special[0] = Block.getId(Blocks.CAVE_AIR.defaultBlockState());
            special[1] = Block.getId(Blocks.VOID_AIR.defaultBlockState());
            kinds[0] = kinds[1] = kind(Blocks.CAVE_AIR.defaultBlockState());
            specials = 2;
        }
        var perLong = 64 / bits;
        var data = words[bits];
        if (data == null) data = words[bits] = new long[(4096 + perLong - 1) / perLong];
        // A single-value section has no data words; zeros all point at its one state.
        if (stored == 0) Arrays.fill(data, 0);
        else in.readFixedSizeLongArray(data);
        // Biome data after this offset is copied unchanged.
        int biomes = in.readerIndex();
        // The whole-section mask depends only on the columns, so it is cached per width; partial
        // masks depend on base and are rebuilt.
        var mask = whole ? above[bits] : null;
        if (mask == null) {
            mask = whole ? (above[bits] = above(bits)) : mask(bits, base);
        }
        // Air's id repeated in every cell, e.g. id 3 at 4 bits gives 0x3333333333333333.
        int gone = take(data, mask, (long) air * LOW[bits], bits, specials);
        // Nothing cleared: sections[at] is left as it was.
        if (gone == 0) return 0;
        out.clear();
        // Single-value sections are rewritten at 4 bits with their two-entry palette.
        out.writeShort(blocks - gone).writeShort(pools - fluids).writeByte(bits);
        if (size >= 0) {
            out.writeVarInt(size);
            for (int i = 0; i < size; i++) out.writeVarInt(palette[i]);
        }
        out.writeFixedSizeLongArray(data).writeBytes(in, biomes, in.writerIndex() - biomes);
        var made = new LevelChunkSection(factory);
        made.read(out);
        // ticking counts are not part of the encoding: carry them over minus what was cut
        if (size < 0) {
            // With a global palette only cave and void air are flagged, so the counts are
            // recomputed from the blocks.
            made.recalcBlockCounts();
        } else {
            var oldCounts = (LevelChunkSectionAccessor) section;
            var newCounts = (LevelChunkSectionAccessor) made;
            newCounts.rimulib$setTickingBlocks((short) (oldCounts.rimulib$tickingBlocks() - ticking));
            newCounts.rimulib$setTickingFluids((short) (oldCounts.rimulib$tickingFluids() - flowing));
        }
        sections[at] = made;
        return gone;
    }

    private int take(long[] data, long[] mask, long airs, int bits, int specials) {
        final long low = LOW[bits], top = TOP[bits], rest = REST[bits];
        int gone = 0, ticks = 0, wet = 0, flows = 0;
        for (int w = 0; w < data.length; w++) {
            final long was = data[w], cut = mask[w];
            long differ = (was ^ airs) & cut; // set where a masked cell differs from air
            if (differ == 0) continue;
            // Flipping the differing bits leaves air's id in every masked cell.
            data[w] = was ^ differ;
            // Adding rest carries into a cell's top bit when any lower bit is set, and or-ing
            // differ adds the top bit itself, so each changed cell yields one top bit; e.g. 0010 +
            // 0111 = 1001. Sums stay below 2^bits, so cells never carry into each other.
            gone += Long.bitCount(((differ & rest) + rest | differ) & top);
            for (int t = 0; t < specials; t++) {
                // Compared with the word before the cut; a zero cell in other held this special
                // id.
                long other = was ^ special[t] * low;
                int n = Long.bitCount(~((other & rest) + rest | other) & cut & top); // masked cells holding this special id
                int kind = kinds[t];
                // n & -flag is n when the flag is set, else 0; air-like cells were cleared but
                // never counted as blocks, so they come off gone.
                gone -= n & -(kind & 1);
                ticks += n & -(kind >> 1 & 1);
                wet += n & -(kind >> 2 & 1);
                flows += n & -(kind >> 3 & 1);
            }
        }
        ticking = ticks;
        fluids = wet;
        flowing = flows;
        return gone;
    }

    /** The flags a block state carries for the cut's counts. */
    private static int kind(BlockState state) {
        // Air-like states get only THIN.
        if (state.isAir()) return THIN;
        return (state.isRandomlyTicking() ? TICKS : 0)
                | (state.getFluidState().isEmpty() ? 0 : FLUID)
                | (state.getFluidState().isRandomlyTicking() ? FLOWS : 0);
    }

    /** Mask of every cell in the columns that have a floor, for a section wholly above the floors; built per word for one repeat of the column pattern, then copied. */
    private long[] above(int bits) {
        final int per = 64 / bits;
        final long place = (1L << bits) - 1;
        final long[] mask = new long[(4096 + per - 1) / per];
        // The column pattern repeats every 256 cells, so words repeat after 256 /
        // lowestOneBit(per) words; 5 bits gives 12 cells per word and a 64-word period.
        final int period = Math.min(mask.length, 256 / Integer.lowestOneBit(per));
        for (int w = 0, c = 0; w < period; w++) {
            long word = 0;
            for (int k = 0; k < per; k++, c = c + 1 & 0xFF) {
                if ((columns[c >> 6] >>> c & 1) != 0) word |= place << (k * bits);
            }
            mask[w] = word;
        }
        for (int done = period; done < mask.length; done += period) {
            System.arraycopy(mask, 0, mask, done, Math.min(period, mask.length - done));
        }
        int spare = mask.length * per - 4096; // unused high cells of the last word
        // Otherwise take would write air into the last word's padding cells and count them; at 5
        // bits 342 words hold 4104 cells, so the last word keeps 20 bits.
        if (spare > 0) mask[mask.length - 1] &= (1L << ((per - spare) * bits)) - 1;
        return mask;
    }

    /** Mask of the cells above each column's floor within the section starting at {@code base}. */
    private long[] mask(int bits, int base) {
        final int per = 64 / bits;
        final long place = (1L << bits) - 1;
        final var mask = new long[(4096 + per - 1) / per];
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int f = floor[lx * 16 + lz];
            // A floor at base + 15 or higher leaves nothing above it in this section.
            if (f == Integer.MIN_VALUE || f >= base + 15) continue;
            // Only cells strictly above the floor; a floor below base cuts the whole column.
            for (int ly = Math.max(0, f - base + 1); ly < 16; ly++) {
                // Cell index is y-major, matching the encoding's order.
                int i = ly << 8 | lz << 4 | lx;
                mask[i / per] |= place << ((i % per) * bits);
            }
        }
        return mask;
    }
}
