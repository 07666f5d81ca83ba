// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Spawns mobs around players each tick. */
public final class NaturalSpawner {

    private NaturalSpawner() {
    }

    /** One spawn attempt for a chunk, counted in the state. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, boolean spawnFriendlies,
            boolean spawnEnemies, boolean spawnPersistent) {
        state.attempts++;
    }

    /** The spawning counts of one tick. */
    public static class SpawnState {

        int attempts;

        public int attempts() {
            return attempts;
        }
    }
}
