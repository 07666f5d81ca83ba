// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

/** Level data of a dimension other than the overworld, read through the overworld's. */
public class DerivedLevelData implements ServerLevelData {

    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }
}
