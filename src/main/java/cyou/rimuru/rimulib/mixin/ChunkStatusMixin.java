package cyou.rimuru.rimulib.mixin;

import com.mojang.datafixers.util.Either;

import cyou.rimuru.rimulib.terrain.Fresh;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.Shaping;
import cyou.rimuru.rimulib.world.WorldShapes;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2839;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3485;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts {@link class_2806#method_12154 run} for chunk statuses. Depending on the world, a stage
 * is preceded by a shaping or inversion pass, held by {@link Fresh}, or skipped outright with the
 * chunk returned as it is. Passes that run first do so on the worker executor and then hand over to
 * the original stage via {@code thenCompose}.
 */
@Mixin(class_2806.class)
public abstract class ChunkStatusMixin {

    /**
     * Setting a return value cancels the original stage; a branch that sets none lets the stage
     * run unchanged.
     */
    @Inject(method = "method_12154", at = @At("HEAD"), cancellable = true)
    private void rimulib$shape(Executor executor, class_3218 level, class_2794 generator,
            class_3485 structureTemplateManager, class_3227 chunkManager,
            Function<class_2791, CompletableFuture<Either<class_2791, class_3193.class_3724>>> chunkFunction,
            List<class_2791> neighbors,
            CallbackInfoReturnable<CompletableFuture<Either<class_2791, class_3193.class_3724>>> cir) {
        class_2806 status = (class_2806) (Object) this;
        // The chunk being advanced is the middle entry of the neighbour list, e.g. index 12 of 25.
        class_2791 chunk = neighbors.get(neighbors.size() / 2);
        // Shaping is tested before the bare and inversion checks, so it wins where more than one
        // would apply.
        if (status == class_2806.field_12805 && Shaping.due(level, chunk)) {
            // The stage is called again after the pass, which re-enters this handler, so the pass
            // must no longer be due by then or the chain repeats.
            cir.setReturnValue(
                    CompletableFuture.supplyAsync(() -> Shaping.apply(level, (class_2839) chunk, chunkManager), class_156.method_18349())
                            .thenCompose(laid -> status.method_12154(executor, level, generator, structureTemplateManager, chunkManager, chunkFunction, neighbors)));
        } else if (bare(status, level)) {
            if (status == class_2806.field_16423) {
                level.method_39778(chunk);
            }
            // The status is set only when the current status check fails, so a chunk already
            // marked keeps its status; chunks of other types pass through unmarked.
            if (chunk instanceof class_2839 proto && !proto.method_12009().method_12165(status)) {
                proto.method_12308(status);
            }
            // The finished future reports the stage as done without running any of its work.
            cir.setReturnValue(CompletableFuture.completedFuture(Either.left(chunk)));
        } else if (status == class_2806.field_12805 && Inversion.due(level, chunk)) {
            // Run the inversion pass off-thread first, then the stage itself.
            cir.setReturnValue(
                    CompletableFuture.supplyAsync(() -> Inversion.apply(level, (class_2839) chunk, chunkManager), class_156.method_18349())
                            .thenCompose(turned -> status.method_12154(executor, level, generator, structureTemplateManager, chunkManager, chunkFunction, neighbors)));
        } else if (status == class_2806.field_12805) {
            // Fresh may hold the stage and resume it later; without a future the stage runs as usual.
            CompletableFuture<Either<class_2791, class_3193.class_3724>> held =
                    Fresh.atLight(level, chunk, c -> status.method_12154(executor, level, generator, structureTemplateManager, chunkManager, chunkFunction, neighbors));
            if (held != null) {
                cir.setReturnValue(held);
            }
        } else if (status == class_2806.field_12786 && !WorldShapes.spawning(level)) {
            // Outside of spawning, this stage is skipped and the chunk is only marked as having reached it.
            if (chunk instanceof class_2839 proto && !proto.method_12009().method_12165(status)) {
                proto.method_12308(status);
            }
            cir.setReturnValue(CompletableFuture.completedFuture(Either.left(chunk)));
        }
    }

    /**
     * Whether a stage is skipped on a bare world ({@link Shaping#bare}). The stage
     * {@code field_12794} is only skipped when the world's shaper supplies a biome
     * ({@link WorldShapes.Shaper#biome}); the other listed stages are always skipped there.
     */
    private static boolean bare(class_2806 status, class_3218 level) {
        if (!Shaping.bare(level)) return false;
        if (status == class_2806.field_12794) {
            return WorldShapes.shaper(level).biome(level) != null;
        }
        return status == class_2806.field_16423
                || status == class_2806.field_16422
                || status == class_2806.field_12804
                || status == class_2806.field_12796
                || status == class_2806.field_12801
                || status == class_2806.field_12795;
    }
}
