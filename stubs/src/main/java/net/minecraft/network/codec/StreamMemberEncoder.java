// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.codec;

/** An encoder written as an instance method of the value: {@code value.write(buf)}. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
