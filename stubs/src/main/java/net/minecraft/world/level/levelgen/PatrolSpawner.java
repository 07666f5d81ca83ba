// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.levelgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;

public class PatrolSpawner implements CustomSpawner {

    @Override
    public void tick(ServerLevel level, boolean spawnEnemies) {
    }
}
