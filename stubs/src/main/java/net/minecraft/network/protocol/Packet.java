// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol;

/** A packet bound for the listener type {@code T}. */
public interface Packet<T> {
}
