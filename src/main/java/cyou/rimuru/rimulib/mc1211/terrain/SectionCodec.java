package cyou.rimuru.rimulib.mc1211.terrain;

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

/** A section's blocks as palette ids next to their states, read through the vanilla wire format. */
public final class SectionCodec {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Reused across reads together with the arrays below, so each read overwrites the previous
     * one.
     */
    private final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(4096));

    // Reused packed data arrays, indexed by bits per entry.
    private final long[][] raws = new long[33][];
    // Unpacked ids of the last read section.
    private final int[] ids = new int[4096];
    private BlockState[] palette = new BlockState[64];
    // Palette size, or -1 when the ids are global block state ids.
    private int size;
    // Bits per entry of the last read section.
    private int bits;

    /** Reads a section; the ids and states stay valid until the next read. */
    public void read(LevelChunkSection section) {
        buf.clear();
        section.getStates().write(buf);
        // Wire layout: a bits-per-entry byte, then the palette, then the packed longs.
        bits = buf.readUnsignedByte();
        // Zero bits means a single-value section: one state id and no packed entries.
        if (bits == 0) {
            size = 1;
            palette[0] = Block.stateById(buf.readVarInt());
            Arrays.fill(ids, 0);
            return;
        }
        if (bits <= 8) {
            size = buf.readVarInt();
            if (palette.length < size) {
                // Grows to at least double the size, so steadily larger palettes don't reallocate
                // on every read.
                palette = new BlockState[Math.max(size, palette.length * 2)];
            }
            for (int i = 0; i < size; i++) {
                palette[i] = Block.stateById(buf.readVarInt());
            }
        } else {
            // Above 8 bits the wire carries no palette, and the entries are global ids.
            size = -1;
        }

        long[] raw = raws[bits] = buf.readLongArray(raws[bits]);
        // Unpack the same way SimpleBitStorage packs: entries never span two longs.
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        int at = 0;
        for (int l = 0; l < raw.length && at < 4096; l++) {
            long word = raw[l];
            for (int k = 0; k < perLong && at < 4096; k++) {
                ids[at++] = (int) (word & mask);
                word >>>= bits;
            }
        }
    }

    /** The section's ids, {@code Y z x} order. */
    public int[] ids() {
        return ids;
    }

    public int size() {
        return size;
    }

    public BlockState state(int id) {
        return size < 0 ? Block.stateById(id) : palette[id];
    }

    public boolean plainAir() {
        // True only when the palette holds just plain air. Cave air and void air don't count.
        return size == 1 && palette[0] == AIR;
    }

    /** Builds a section from a list of states and, per block, an index into that list. */
    public static LevelChunkSection build(List<BlockState> states, int[] indices,
                                                 PalettedContainerRO<Holder<Biome>> biomes) {
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer(4096));
        int n = states.size();
        // Zero or one state becomes a single-value container. An empty list becomes air, and the
        // data is an empty long array.
        if (n <= 1) {
            out.writeByte(0);
            out.writeVarInt(Block.getId(n == 0 ? AIR : states.get(0)));
            out.writeVarInt(0);
        } else if (n <= 256) {
            // Section palettes start at 4 bits. For example, 17 states need ceillog2(17) = 5 bits,
            // and 256 states need 8.
            int bits = n <= 16 ? 4 : Mth.ceillog2(n);
            out.writeByte(bits);
            out.writeVarInt(n);
            for (BlockState s : states) {
                out.writeVarInt(Block.getId(s));
            }
            // indices must hold 4096 entries, each below n.
            out.writeLongArray(new SimpleBitStorage(bits, 4096, indices).getRaw());
        } else {
            // Too many states for a palette: write global block state ids.
            int bits = Mth.ceillog2(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY.size());
            int[] global = new int[4096];
            for (int i = 0; i < 4096; i++) {
                global[i] = net.minecraft.world.level.block.Block.getId(states.get(indices[i]));
            }
            out.writeByte(bits);
            out.writeLongArray(new SimpleBitStorage(bits, 4096, global).getRaw());
        }

        // The section constructor counts the blocks itself.
        PalettedContainer<BlockState> made = new PalettedContainer<>(
                net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY, AIR,
                PalettedContainer.Strategy.SECTION_STATES);
        // Reads back exactly what was written above, choosing the container layout from the bits
        // byte.
        made.read(out);
        return new LevelChunkSection(made, biomes);
    }
}
