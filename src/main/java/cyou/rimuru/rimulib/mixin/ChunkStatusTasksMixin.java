/*
 * Intercepts the static chunk-generation tasks so that Shaping, Inversion and WorldShapes can
 * replace or skip vanilla steps. The light step is wrapped. A chunk due for shaping, or else one
 * due for inversion, is rewritten on a named background worker, and the result goes through
 * Fresh.atLight together with the original light task. Any other chunk goes straight to
 * Fresh.atLight. Each other handler cancels its step at the head by returning an already completed
 * future that holds the same chunk. The pipeline then moves on without running that step.
 */
package cyou.rimuru.rimulib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import cyou.rimuru.rimulib.terrain.Fresh;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.Shaping;
import cyou.rimuru.rimulib.world.WorldShapes;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.Util;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the chunk generation steps: shaping or inverting a chunk before it is
 * lit, skipping generation steps in bare levels, and skipping spawn generation
 * where spawning is off.
 */
@Mixin(ChunkStatusTasks.class)
public abstract class ChunkStatusTasksMixin {

    /**
     * The original light task still runs, but only after any reshaping or inversion. original.call
     * is passed on as a callback that receives whichever chunk Fresh hands it.
     */
    @WrapMethod(method = "light")
    private static CompletableFuture<ChunkAccess> rimulib$invert(WorldGenContext context, ChunkStep step,
                                                                 StaticCache2D<GenerationChunkHolder> cache,
                                                                 ChunkAccess chunk,
                                                                 Operation<CompletableFuture<ChunkAccess>> original) {
        // Shaping is checked first, so a chunk due for both shaping and inversion is only shaped.
        // The ProtoChunk cast runs on the worker. If the chunk is not a ProtoChunk, the
        // ClassCastException completes the future exceptionally.
        if (Shaping.due(context.level(), chunk)) {
            // Reshape on a worker, then light the result.
            return CompletableFuture.supplyAsync(
                            () -> Shaping.apply(context.level(), (ProtoChunk) chunk, context.lightEngine()),
                            Util.backgroundExecutor().forName("rimulib_shape"))
                    .thenCompose(laid -> Fresh.atLight(context, laid,
                            c -> original.call(context, step, cache, c)));
        }
        // If neither shaping nor inversion is due, the chunk is lit as it is, but it is still
        // routed through Fresh.atLight like the rewritten chunks.
        if (!Inversion.due(context.level(), chunk)) {
            return Fresh.atLight(context, chunk, c -> original.call(context, step, cache, c));
        }
        // Invert on a worker, then light the result.
        return CompletableFuture.supplyAsync(
                        () -> Inversion.apply(context.level(), (ProtoChunk) chunk, context.lightEngine()),
                        Util.backgroundExecutor().forName("rimulib_invert"))
                .thenCompose(turned -> Fresh.atLight(context, turned,
                        c -> original.call(context, step, cache, c)));
    }

    /**
     * Runs before structure starts are generated. In bare levels the whole step is skipped.
     */
    @Inject(method = "generateStructureStarts", at = @At("HEAD"), cancellable = true)
    private static void rimulib$bareStarts(WorldGenContext context, ChunkStep step,
                                           StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                           CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (Shaping.bare(context.level())) {
            // Still report the starts as available before skipping the step.
            context.level().onStructureStartsAvailable(chunk);
            // The completed future carries the chunk with no structure starts generated by this
            // step.
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        }
    }

    /**
     * One handler covers three steps because they share the same parameters. In bare levels none
     * of the three runs.
     */
    @Inject(method = {
            "generateStructureReferences",
            "buildTerrain",
            "generateFeatures"
    }, at = @At("HEAD"), cancellable = true)
    private static void rimulib$bare(WorldGenContext context, ChunkStep step,
                                     StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                     CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (Shaping.bare(context.level())) {
            // Returning the unchanged chunk in a completed future lets the next step start at
            // once.
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        }
    }

    /** Biome generation is skipped in bare levels only when the shaper supplies its own biome. */
    @Inject(method = "generateBiomes", at = @At("HEAD"), cancellable = true)
    private static void rimulib$bareBiomes(WorldGenContext context, ChunkStep step,
                                           StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                           CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        // Both conditions must hold. In a bare level whose shaper returns a null biome, vanilla
        // biome generation still runs.
        if (Shaping.bare(context.level())
                && WorldShapes.shaper(context.level()).biome(context.level()) != null) {
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        }
    }

    /**
     * Spawn generation is skipped whenever WorldShapes reports spawning off, whether or not the
     * level is bare.
     */
    @Inject(method = "generateSpawn", at = @At("HEAD"), cancellable = true)
    private static void rimulib$quiet(WorldGenContext context, ChunkStep step,
                                      StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk,
                                      CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (!WorldShapes.spawning(context.level())) {
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        }
    }
}
