/*
 * Gives a section's block states as a separate container. It writes the live container into a heap
 * buffer and reads that back into a new air-filled container, so later edits to either side stay
 * apart.
 */
package cyou.rimuru.rimulib.mc1201.terrain;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

public final class SectionCopy {
    private SectionCopy() {}

    /** A deep copy of a section's block states, round-tripped through the container's wire format. */
    public static PalettedContainer<BlockState> states(PalettedContainer<BlockState> live) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(live.m_63137_()));
        try {
            live.m_63135_(buf);
            PalettedContainer<BlockState> copy =
                    new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
            copy.m_63118_(buf);
            return copy;
        } finally {
            // Frees the buffer whether the read returns or throws.
            buf.release();
        }
    }
}
