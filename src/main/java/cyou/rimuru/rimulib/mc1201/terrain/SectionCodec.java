package cyou.rimuru.rimulib.mc1201.terrain;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Minimal codec for the block states of a single section, working off the serialized form.
 * {@link #read} parses a section's states into per-block ids; {@link #build} re-palettes an
 * arbitrary state list + per-block index array into a fresh section.
 */
public final class SectionCodec {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(4096));
    /**
     * Word arrays are cached per bit width and handed back to the reader, so sections of the same
     * width reuse one array.
     */
    private final long[][] raws = new long[33][];
    private final int[] ids = new int[16 * 16 * 16];
    private BlockState[] palette = new BlockState[64];
    private int size;
    private int bits;

    /** Parses {@code section}; afterwards {@link #ids} hold the blocks, {@link #state} resolves. */
    public void read(LevelChunkSection section) {
        buf.clear();
        section.m_63019_().m_63135_(buf);
        // Width 0 is the single-value form: one state id, and every block gets index 0.
        bits = buf.readUnsignedByte();
        if (bits == 0) {
            size = 1;
            palette[0] = Block.m_49803_(buf.m_130242_());
            Arrays.fill(ids, 0);
            return;
        }
        if (bits <= 8) {
            size = buf.m_130242_();
            // Grows to at least double, so repeated slightly larger palettes do not reallocate
            // each time.
            if (palette.length < size) {
                palette = new BlockState[Math.max(size, palette.length * 2)];
            }
            for (int i = 0; i < size; i++) {
                palette[i] = Block.m_49803_(buf.m_130242_());
            }
        } else {
            size = -1; // global ids straight from the bit stream
        }
        long[] raw = buf.m_130105_(raws[bits]);
        raws[bits] = raw;
        // Fields never span words: 64 / bits fields per long and the top bits stay unused. For
        // example, 5 bits gives 12 fields per long with 4 spare bits.
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        int at = 0;
        // The 4096 bound stops at the last block even when the final word has unused trailing
        // fields.
        for (int l = 0; l < raw.length && at < ids.length; l++) {
            long word = raw[l];
            for (int k = 0; k < perLong && at < ids.length; k++) {
                ids[at++] = (int) (word & mask);
                word >>>= bits;
            }
        }
    }

    /** Per-block palette index (or global id, once {@link #size} is negative), ordered y<<8|z<<4|x. */
    public int[] ids() {
        return ids;
    }

    /** {@code >= 0} while a palette governs the indices; negative once global ids are in play. */
    public int size() {
        return size;
    }

    public BlockState state(int id) {
        return size < 0 ? Block.m_49803_(id) : palette[id];
    }

    /** The section is single-state plain air. */
    public boolean plainAir() {
        // Compared by identity. A global-id section or a palette with more than one entry never
        // counts, even when every block is air.
        return size == 1 && palette[0] == AIR;
    }

    /**
     * Re-palettes (states, per-block indices into states) into a new section: a single value
     * for at most one state, a palette up to 256 entries, global ids beyond.
     * {@code indices} must cover the whole 16³ cube.
     */
    public static LevelChunkSection build(List<BlockState> states, int[] indices, PalettedContainerRO<Holder<Biome>> biomes) {
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer(4096));
        int n = states.size();
        // An empty list is written as single-value plain air.
        if (n <= 1) {
            out.writeByte(0);
            out.m_130130_(Block.m_49956_(n == 0 ? AIR : states.get(0)));
            // The single-value form is followed by an empty word array.
            out.m_130130_(0); // VarInt array length
        } else if (n <= 256) {
            // Palettes of up to 16 states always use 4 bits.
            int bits = n <= 16 ? 4 : Mth.m_14163_(n);
            out.writeByte(bits);
            out.m_130130_(n);
            for (BlockState s : states) {
                out.m_130130_(Block.m_49956_(s));
            }
            out.m_130091_(new SimpleBitStorage(bits, 16 * 16 * 16, indices).m_13513_());
        } else {
            int bits = Mth.m_14163_(Block.f_49791_.m_13562_());
            int[] global = new int[16 * 16 * 16];
            for (int i = 0; i < global.length; i++) {
                // Beyond 256 states, each block's index is resolved through states to its global
                // id.
                global[i] = Block.m_49956_(states.get(indices[i]));
            }
            out.writeByte(bits);
            out.m_130091_(new SimpleBitStorage(bits, 16 * 16 * 16, global).m_13513_());
        }
        PalettedContainer<BlockState> made = new PalettedContainer<>(Block.f_49791_, AIR, PalettedContainer.Strategy.f_188137_);
        made.m_63118_(out);
        return new LevelChunkSection(made, biomes);
    }
}
