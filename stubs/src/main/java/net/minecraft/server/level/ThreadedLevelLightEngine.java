// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine; its work is done at once, so nothing is ever pending. */
public class ThreadedLevelLightEngine extends LevelLightEngine {

    public CompletableFuture<?> waitForPendingTasks(int x, int z) {
        return CompletableFuture.completedFuture(null);
    }
}
