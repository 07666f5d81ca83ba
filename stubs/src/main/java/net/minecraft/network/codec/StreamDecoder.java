// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
