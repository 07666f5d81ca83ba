/*
 * Sends a list of entity ids as one packet, where write puts the count and then each id as
 * VarInts, and read rebuilds the array in the same order.
 */
package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.net.RimuPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** The ids a client should forget: an unmade entity and, for a dragon, its parts. */
public record ErasePayload(int[] ids) {

    public static final RimuPacket<ErasePayload> TYPE =
            RimuPacket.of(Identifier.fromNamespaceAndPath("rimulib", "erase"), ErasePayload.class, ErasePayload::write, ErasePayload::read);

    private static ErasePayload read(FriendlyByteBuf buf) {
        // The count is capped, so a stated count of 5000 yields only 4096 ids, and the rest stay
        // unread.
        var ids = new int[Math.min(buf.readVarInt(), 4096)];
        for (int i = 0; i < ids.length; i++) ids[i] = buf.readVarInt();
        return new ErasePayload(ids);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(ids.length);
        for (int id : ids) buf.writeVarInt(id);
    }
}
