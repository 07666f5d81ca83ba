/*
 * Takes over a static position-finding method at its head whenever the level has a chunk shaper or
 * is inverted, so the original search is skipped for those levels and the chosen standable
 * position is returned instead.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.ChunkShaper;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5322;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_5322.class)
public abstract class PlayerRespawnLogicMixin {
	@Inject(method = "method_29194", at = @At("HEAD"), cancellable = true)
	private static void rimulib$candidate(class_3218 level, int x, int z, CallbackInfoReturnable<class_2338> cir) {
		ChunkShaper shaper = WorldShapes.shaper(level);
		// A shaper takes precedence over inversion; if neither applies, the callback is left
		// untouched and the original method runs as usual.
		if (shaper != null) {
			cir.setReturnValue(shaper.standable(level, x, z));
		} else if (WorldShapes.inverted(level)) {
			cir.setReturnValue(Inversion.standable(level, x, z));
		}
	}
}
