// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.syncher;

/** The key of one synced value of an entity. */
public record EntityDataAccessor<T>(int id) {
}
