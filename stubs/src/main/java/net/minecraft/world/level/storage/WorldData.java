// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

/** The world's saved settings. */
public interface WorldData {

    ServerLevelData overworldData();

    boolean isDebugWorld();
}
