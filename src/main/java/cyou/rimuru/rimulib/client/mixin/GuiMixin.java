package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.magic.WhiteSpace;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the start of vanilla HUD rendering so {@link WhiteSpace} can run its
 * pre-HUD work first.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
abstract class GuiMixin {

	/**
	 * Injected at HEAD, so WhiteSpace.beforeHud runs before any vanilla HUD element is drawn in
	 * this render pass. The graphics and delta arguments are taken only to match the target
	 * signature.
	 */
	@Inject(method = "method_1753",
			at = @At("HEAD"))
	private void rimulib$whiteSpaceMirror(class_332 graphics, class_9779 delta, CallbackInfo ci) {
		WhiteSpace.beforeHud();
	}
}
