// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.border;

public class WorldBorder {

    private int absoluteMaxSize = 29999984;

    public void setAbsoluteMaxSize(int size) {
        this.absoluteMaxSize = size;
    }

    public int getAbsoluteMaxSize() {
        return absoluteMaxSize;
    }
}
