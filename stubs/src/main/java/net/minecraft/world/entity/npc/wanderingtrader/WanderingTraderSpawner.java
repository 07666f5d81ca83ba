// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class WanderingTraderSpawner implements CustomSpawner {

    public WanderingTraderSpawner(DimensionDataStorage storage) {
    }

    @Override
    public void tick(ServerLevel level, boolean spawnEnemies) {
    }
}
