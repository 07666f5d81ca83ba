/*
 * Encodes the held ward shapes for the trip from server to client and decodes them back, with TYPE
 * binding the packet id to write and read for RimuNet. Write and read must keep one field order,
 * and both cap the list at 8 entries.
 */
package cyou.rimuru.rimulib.mc1201.bulwark;

import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.net.RimuPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's held ward shapes, mirrored to a client. At most 8 are
 * written or read.
 */
public record BulwarkPayload(List<WardInfo> wards) {

    /**
     * Registered as a server-to-client packet at startup; write and read are its codec.
     */
    public static final RimuPacket<BulwarkPayload> TYPE = RimuPacket.of(
            new ResourceLocation(Rimulib.MOD_ID, "bulwark"),
            BulwarkPayload.class, BulwarkPayload::write, BulwarkPayload::read);

    private static BulwarkPayload read(FriendlyByteBuf buf) {
        // Clamped to 8 before allocating, so the list never holds more than write sends.
        int count = Math.min(buf.m_130242_(), 8);
        List<WardInfo> wards = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fields are read in write's order; the last var-int is shifted back, so 0 becomes -1
            // (no expiry) and 41 becomes 40 ticks.
            wards.add(new WardInfo(
                    buf.m_130242_(),
                    buf.m_130136_(64),
                    buf.readByte(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readInt(),
                    buf.m_130242_() - 1));
        }
        return new BulwarkPayload(wards);
    }

    private void write(FriendlyByteBuf buf) {
        // Entries past the eighth are dropped.
        int count = Math.min(wards.size(), 8);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            WardInfo w = wards.get(i);
            buf.m_130130_(w.id());
            buf.m_130072_(w.owner(), 64);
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
            // ticks shifted by one so "no expiry" (-1) fits a var-int
            buf.m_130130_(Math.max(0, w.ticks() + 1));
        }
    }
}
