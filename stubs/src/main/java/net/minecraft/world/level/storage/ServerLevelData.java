// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

/** A level's own data (time, spawn...): nothing of it is read here. */
public interface ServerLevelData {
}
