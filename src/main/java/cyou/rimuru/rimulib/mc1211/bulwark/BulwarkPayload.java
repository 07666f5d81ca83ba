/*
 * Serialises a list of WardInfo entries, field by field, for the server-to-client sync built
 * through RimuPacket.of. The write and read methods must keep the same field order and types,
 * since nothing in the stream tags the fields. Both sides cap the count at eight.
 */
package cyou.rimuru.rimulib.mc1211.bulwark;

import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.net.RimuPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * The sync payload: a snapshot of the held shapes on the recipient's level, at most eight, each
 * with its remaining ticks ({@code -1} for no limit).
 */
public record BulwarkPayload(List<WardInfo> wards) {

    public static final RimuPacket<BulwarkPayload> TYPE = RimuPacket.of(
            ResourceLocation.fromNamespaceAndPath(Rimulib.MOD_ID, "bulwark"), BulwarkPayload.class,
            BulwarkPayload::write, BulwarkPayload::read);

    private static BulwarkPayload read(FriendlyByteBuf buf) {
        // Clamping the sent count bounds the list allocation when a peer announces a larger
        // number.
        int n = Math.min(buf.readVarInt(), 8);
        List<WardInfo> wards = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Fields are read in the exact order write emits them, and both sides limit the owner
            // string to 64 characters.
            wards.add(new WardInfo(buf.readVarInt(), buf.readUtf(64), buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readInt(), buf.readVarInt() - 1));
        }
        return new BulwarkPayload(wards);
    }

    private void write(FriendlyByteBuf buf) {
        int n = Math.min(wards.size(), 8);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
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
            buf.writeInt(w.argb());
            // Ticks are shifted up by one so the -1 no-limit value fits an unsigned VarInt: -1 is
            // sent as 0 and 99 as 100, and read subtracts one back. Any value below -1 is clamped
            // to 0, so it comes back as -1.
            buf.writeVarInt(Math.max(0, w.ticks() + 1));
        }
    }
}
