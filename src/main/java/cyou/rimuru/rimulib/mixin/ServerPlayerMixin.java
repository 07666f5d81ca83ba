package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.ChunkShaper;
import cyou.rimuru.rimulib.world.Inversion;
import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerMixin {
	/**
	 * Runs after the original method and keeps its result when Inversion.standsAt accepts it. Only
	 * otherwise is it replaced by a landing spot, with the shaper checked before inversion.
	 */
	@Inject(method = "method_14245", at = @At("RETURN"), cancellable = true)
	private void rimulib$last(class_3218 level, class_2338 spawn, CallbackInfoReturnable<class_2338> cir) {
		ChunkShaper shaper = WorldShapes.shaper(level);
		if (shaper != null && !Inversion.standsAt(level, cir.getReturnValue())) {
			cir.setReturnValue(class_2338.method_49638(shaper.landing(level, spawn)));
		} else if (WorldShapes.inverted(level) && !Inversion.standsAt(level, cir.getReturnValue())) {
			cir.setReturnValue(class_2338.method_49638(Inversion.landing(level, spawn)));
		}
	}
}
