// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

/** The world's data, also the overworld's level data. */
public class PrimaryLevelData implements WorldData, ServerLevelData {

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public boolean isDebugWorld() {
        return false;
    }
}
