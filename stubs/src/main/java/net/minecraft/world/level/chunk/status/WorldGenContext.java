// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkGenerator;

import java.util.concurrent.Executor;

/** What the generation steps work with. */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator, ThreadedLevelLightEngine lightEngine,
        Executor mainThreadExecutor) {
}
