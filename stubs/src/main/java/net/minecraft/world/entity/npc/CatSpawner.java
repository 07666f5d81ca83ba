// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;

public class CatSpawner implements CustomSpawner {

    @Override
    public void tick(ServerLevel level, boolean spawnEnemies) {
    }
}
