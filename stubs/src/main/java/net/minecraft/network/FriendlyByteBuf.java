// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/**
 * A Netty buffer with the game's var-int and array forms, over the source's bytes (Netty's plain
 * delegating buffer is not public, so this views the source with its own indices, starting at the
 * source's).
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** A var-int byte count, then the string's UTF-8 bytes; at most {@code max} characters. */
    public String readUtf(int max) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > max * 3) throw new IllegalStateException("String too long (" + bytes + " bytes, max " + max + " characters)");
        String text = toString(readerIndex(), bytes, java.nio.charset.StandardCharsets.UTF_8);
        skipBytes(bytes);
        if (text.length() > max) throw new IllegalStateException("String too long (" + text.length() + " characters, max " + max + ")");
        return text;
    }

    /** Fails on a string longer than {@code max} characters. */
    public FriendlyByteBuf writeUtf(String text, int max) {
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public static int getVarIntSize(int value) {
        int n = 1;
        while ((value & ~0x7F) != 0) {
            n++;
            value >>>= 7;
        }
        return n;
    }

    /** Fills {@code into} with as many longs as it holds; no length is read. */
    public long[] readFixedSizeLongArray(long[] into) {
        for (int i = 0; i < into.length; i++) into[i] = readLong();
        return into;
    }

    /** Writes the longs with no length before them. */
    public FriendlyByteBuf writeFixedSizeLongArray(long[] values) {
        for (long v : values) writeLong(v);
        return this;
    }
}
