// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.concurrent.CompletableFuture;

/** The work of each generation step; each hands back the chunk when done. */
public final class ChunkStatusTasks {

    private ChunkStatusTasks() {
    }

    public static CompletableFuture<ChunkAccess> generateStructureStarts(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // The generator places no structures; the level hears that the chunk's starts are known.
        context.level().onStructureStartsAvailable(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> generateStructureReferences(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // This step does nothing in this stub, while in Minecraft it has the generator record
        // which nearby structure starts reach into the chunk.
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> generateBiomes(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        context.generator().createBiomes(context.level(), chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> buildTerrain(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // The terrain is filled before this returns, so the future is already complete, whereas
        // Minecraft runs the noise fill asynchronously and completes the future later.
        context.generator().fillFromNoise(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        context.generator().applyBiomeDecoration(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> light(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        chunk.initializeLightSources();
        context.lightEngine().propagateLightSources(chunk.getPos());
        return CompletableFuture.completedFuture(chunk);
    }

    public static CompletableFuture<ChunkAccess> generateSpawn(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        context.generator().spawnOriginalMobs(chunk);
        return CompletableFuture.completedFuture(chunk);
    }
}
