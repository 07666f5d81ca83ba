/*
 * Checks the spawn position that adjustSpawnLocation returns and, in shaped or inverted levels,
 * swaps it for a landing point when the player could not stand there. Because it hooks the return,
 * the original adjustment always runs first and is kept whenever it passes the standing check.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.ChunkShaper;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
	@Inject(method = "adjustSpawnLocation", at = @At("RETURN"), cancellable = true)
	private void rimulib$last(ServerLevel level, BlockPos spawn, CallbackInfoReturnable<BlockPos> cir) {
		ChunkShaper shaper = WorldShapes.shaper(level);
		if (shaper != null && !Inversion.standsAt(level, cir.getReturnValue())) {
			// The landing is computed from the original spawn argument, not the rejected result,
			// and BlockPos.containing turns that point into the block that contains it.
			cir.setReturnValue(BlockPos.containing(shaper.landing(level, spawn)));
		} else if (WorldShapes.inverted(level) && !Inversion.standsAt(level, cir.getReturnValue())) {
			cir.setReturnValue(BlockPos.containing(Inversion.landing(level, spawn)));
		}
	}
}
