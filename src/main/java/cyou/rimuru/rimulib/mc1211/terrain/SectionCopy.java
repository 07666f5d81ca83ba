package cyou.rimuru.rimulib.mc1211.terrain;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Duplicates the block-state half of a section by writing it out and reading it back, instead of re-encoding every cell through the public API,
 * so the copy keeps the storage's own palette and packing.
 */
public final class SectionCopy {

    private SectionCopy() {}

    /**
     * Returns a separate container, so later writes to the copy leave the live section as it was.
     */
    public static PalettedContainer<BlockState> states(PalettedContainer<BlockState> live) {
        // Sizing the buffer to the serialized size means a single write fills it without growing.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(live.getSerializedSize()));
        try {
            live.write(buffer);
            // The fresh container starts with air; read then replaces its palette and data with
            // what was written.
            PalettedContainer<BlockState> copy = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
            copy.read(buffer);
            return copy;
        } finally {
            // Released in finally so the buffer is returned even when write or read throws.
            buffer.release();
        }
    }
}
