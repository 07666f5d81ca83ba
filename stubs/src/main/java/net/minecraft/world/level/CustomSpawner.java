// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** Something a level runs each tick to spawn mobs of its own. */
@FunctionalInterface
public interface CustomSpawner {

    void tick(ServerLevel level, boolean spawnEnemies);
}
