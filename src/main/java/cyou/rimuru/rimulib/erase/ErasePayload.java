package cyou.rimuru.rimulib.erase;

import cyou.rimuru.rimulib.net.RimuPacket;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** The ids a client should forget: an unmade entity and, for a dragon, its parts. */
public record ErasePayload(int[] ids) {

    public static final RimuPacket<ErasePayload> TYPE =
            RimuPacket.of(new class_2960("rimulib", "erase"), ErasePayload.class, ErasePayload::write, ErasePayload::read);

    private static ErasePayload read(class_2540 buf) {
        // The count is capped at 4096, so a larger count leaves its remaining ids unread in the
        // buffer.
        var ids = new int[Math.min(buf.method_10816(), 4096)];
        for (int i = 0; i < ids.length; i++) ids[i] = buf.method_10816();
        return new ErasePayload(ids);
    }

    private void write(class_2540 buf) {
        buf.method_10804(ids.length);
        for (int id : ids) buf.method_10804(id);
    }
}
