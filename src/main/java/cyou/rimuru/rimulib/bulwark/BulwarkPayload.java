/*
 * Network payload carrying one level's ward list from server to client, encoded as a count
 * followed by a fixed field order per ward. write and read must keep the same order and field
 * widths. Both cap the count at WardInfo.MAX, and the owner string is limited to 64 characters on
 * each side.
 */
package cyou.rimuru.rimulib.bulwark;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BulwarkPayload(List<WardInfo> wards) implements CustomPacketPayload {

    public static final Type<BulwarkPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("rimulib", "bulwark"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BulwarkPayload> CODEC =
            CustomPacketPayload.codec(BulwarkPayload::write, BulwarkPayload::read);

    private static BulwarkPayload read(RegistryFriendlyByteBuf buf) {
        // A larger count is cut to MAX entries.
        int count = Math.min(buf.readVarInt(), WardInfo.MAX);
        List<WardInfo> wards = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fields come back in exactly the order write sends them; the final -1 undoes the +1
            // shift, so 0 decodes back to -1 (no expiry).
            wards.add(new WardInfo(
                    buf.readVarInt(), buf.readUtf(64),
                    buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readInt(),
                    buf.readVarInt() - 1));
        }
        return new BulwarkPayload(wards);
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // Only the first MAX wards are sent.
        int count = Math.min(wards.size(), WardInfo.MAX);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            WardInfo w = wards.get(i);
            buf.writeVarInt(w.id());
            buf.writeUtf(w.owner(), 64);
            buf.writeByte(w.kind());
            buf.writeDouble(w.x());
            buf.writeDouble(w.y());
            buf.writeDouble(w.z());
            buf.writeFloat(w.radius());
            buf.writeFloat(w.nx());
            buf.writeFloat(w.nz());
            buf.writeFloat(w.param());
            buf.writeFloat(w.height());
            buf.writeFloat(w.depth());
            // Written as a fixed four-byte int, since colours with a high alpha byte are negative
            // numbers.
            buf.writeInt(w.argb());
            // ticks of -1 (no expiry) is shifted up by one so it fits a VarInt
            buf.writeVarInt(Math.max(0, w.ticks() + 1));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
