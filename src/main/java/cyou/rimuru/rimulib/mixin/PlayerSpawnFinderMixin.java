/*
 * Both spawn lookups first ask WorldShapes for a shaper. If one exists, it answers. Otherwise an
 * inverted level answers through Inversion, and any other level runs the vanilla method.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.ChunkShaper;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces vanilla's spawn search in shaped and inverted levels. */
@Mixin(PlayerSpawnFinder.class)
public abstract class PlayerSpawnFinderMixin {

    /**
     * Replaces the candidate respawn position for column x, z.
     */
    @Inject(method = "getLevelRespawnPos", at = @At("HEAD"), cancellable = true)
    private static void rimulib$candidate(ServerLevel level, int x, int z, CallbackInfoReturnable<BlockPos> cir) {
        // A shaper says where its ground is; inverted levels ask Inversion.
        ChunkShaper shaper = WorldShapes.shaper(level);
        // A shaper takes priority over inversion, so a level that has both uses the shaper.
        // Setting a return value cancels the vanilla search.
        if (shaper != null) cir.setReturnValue(shaper.standable(level, x, z));
        else if (WorldShapes.inverted(level)) cir.setReturnValue(Inversion.standable(level, x, z));
    }

    /**
     * Overrides the final height fix-up for the chosen position with the shaper's or Inversion's
     * landing point.
     */
    @Inject(method = "fixupSpawnHeight", at = @At("HEAD"), cancellable = true)
    private static void rimulib$last(CollisionGetter getter, BlockPos pos, CallbackInfoReturnable<Vec3> cir) {
        // Only a ServerLevel can be looked up in WorldShapes. Any other collision getter keeps
        // vanilla behaviour.
        if (getter instanceof ServerLevel level) {
            ChunkShaper shaper = WorldShapes.shaper(level);
            if (shaper != null) cir.setReturnValue(shaper.landing(level, pos));
            else if (WorldShapes.inverted(level)) cir.setReturnValue(Inversion.landing(level, pos));
        }
    }
}
