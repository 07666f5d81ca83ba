/*
 * Decodes a section's block states by writing its container to a scratch buffer and reading back
 * the width byte, the palette and the packed words, unpacking them into a 4096-entry id array.
 * After read, ids, size and state describe that section until the next read overwrites them. build
 * goes the other way, packing indices under a width chosen from the palette length.
 */
package cyou.rimuru.rimulib.terrain;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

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
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/**
 * Decodes a section's block states into a palette and a per-cell id array from their wire encoding, using a scratch
 * buffer and reusable word arrays, and builds sections from a palette and indices.
 */
public final class SectionCodec {

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(4096));
    /**
     * Word arrays indexed by bits per entry, allocated on first use at that width and kept for
     * later reads.
     */
    private final long[][] raws = new long[33][];
    private final int[] ids = new int[4096];
    private BlockState[] palette = new BlockState[64];

    private int size;
    private int bits;

    public void read(LevelChunkSection section) {
        buf.clear();
        section.getStates().write(buf);
        bits = buf.readUnsignedByte();
        // Width 0 is a single-value container: one state id follows, and every cell maps to
        // palette entry 0.
        if (bits == 0) {
            size = 1;
            palette[0] = Block.stateById(buf.readVarInt());
            Arrays.fill(ids, 0);
            return;
        }
        if (bits <= 8) {
            size = buf.readVarInt();
            if (palette.length < size) palette = new BlockState[Math.max(size, palette.length * 2)];
            for (int i = 0; i < size; i++) palette[i] = Block.stateById(buf.readVarInt());
        } else {
            // Size -1 marks the global palette, where ids are raw state ids that state() resolves
            // through Block.stateById.
            size = -1;
        }
        // Entries never span words: at 5 bits each long holds 12 cells, so 342 words cover 4096
        // cells and the top 4 bits of each word go unused.
        var perLong = 64 / bits;
        var raw = raws[bits];
        if (raw == null) raw = raws[bits] = new long[(4096 + perLong - 1) / perLong];
        buf.readFixedSizeLongArray(raw);
        var mask = (1L << bits) - 1;
        int at = 0;
        // Cells fill each word from its low bits upward, and the count stops at 4096.
        for (int l = 0; l < raw.length && at < 4096; l++) {
            var word = raw[l];
            for (int k = 0; k < perLong && at < 4096; k++) {
                ids[at++] = (int) (word & mask);
                word >>>= bits;
            }
        }
    }

    public int[] ids() {
        return ids;
    }

    public int size() {
        return size;
    }

    public BlockState state(int id) {
        return size < 0 ? Block.stateById(id) : palette[id];
    }

    /**
     * Only a single-value air container counts, not air stored under a wider palette.
     */
    public boolean plainAir() {
        return size == 1 && palette[0] == AIR;
    }

    public static LevelChunkSection build(PalettedContainerFactory factory, List<BlockState> states, int[] indices, PalettedContainerRO<Holder<Biome>> biomes) {
        int n = states.size();
        // Two to 16 states use width 4, and more use ceil(log2 n); for example, 20 states give 5
        // bits.
        int bits = n <= 1 ? 0 : n <= 16 ? 4 : Mth.ceillog2(n);
        var packed = bits == 0 ? Optional.<LongStream>empty() : Optional.of(LongStream.of(new SimpleBitStorage(bits, 4096, indices).getRaw()));
        var made = PalettedContainer.unpack(factory.blockStatesStrategy(), new PalettedContainerRO.PackedData<>(states, packed, bits)).getOrThrow();
        return new LevelChunkSection(made, biomes);
    }
}
