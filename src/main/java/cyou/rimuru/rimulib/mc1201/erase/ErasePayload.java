package cyou.rimuru.rimulib.mc1201.erase;

import cyou.rimuru.rimulib.mc1201.net.RimuPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells a client which entities just left the world, packed into one payload whose
 * body is the ids. {@code Erasure} sends it to every player whose client accepts it.
 *
 * <p>{@code ids} are vanilla entity ids, in the order they were taken out of the
 * world.
 */
public record ErasePayload(int[] ids) {

    /** {@code rimulib:erase}. */
    public static final RimuPacket<ErasePayload> TYPE =
            RimuPacket.of(new ResourceLocation("rimulib", "erase"), ErasePayload.class,
                    ErasePayload::write, ErasePayload::read);

    private static ErasePayload read(FriendlyByteBuf buf) {
        int len = Math.min(buf.m_130242_(), 4096); // guard against malformed packets
        int[] ids = new int[len];
        for (int i = 0; i < len; i++) ids[i] = buf.m_130242_();
        return new ErasePayload(ids);
    }

    private void write(FriendlyByteBuf buf) {
        buf.m_130130_(ids.length);
        for (int id : ids) buf.m_130130_(id);
    }
}
