package cyou.rimuru.rimulib.mc1211.erase;

import cyou.rimuru.rimulib.mc1211.net.RimuPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells a client which entity ids were erased: one varint count and that many
 * ids, nothing else. At most 4096 ids are read.
 */
public record ErasePayload(int[] ids) {

    public static final RimuPacket<ErasePayload> TYPE = RimuPacket.of(
            ResourceLocation.fromNamespaceAndPath("rimulib", "erase"),
            ErasePayload.class, ErasePayload::write, ErasePayload::read);

    private static ErasePayload read(FriendlyByteBuf buf) {
        // The count is capped at 4096 before the array is made, so a huge count cannot force a
        // huge allocation; ids past the cap are left unread in the buffer.
        int count = Math.min(buf.readVarInt(), 4096);
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) ids[i] = buf.readVarInt();
        return new ErasePayload(ids);
    }

    private void write(FriendlyByteBuf buf) {
        // The full length is written with no cap, so a sender with more than 4096 ids produces a
        // payload the reader only partly consumes.
        buf.writeVarInt(ids.length);
        for (int id : ids) buf.writeVarInt(id);
    }
}
