package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.magic.WhiteSpace;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the start of vanilla HUD rendering so {@link WhiteSpace} can run its
 * pre-HUD work first.
 */
@Environment(EnvType.CLIENT)
@Mixin(Gui.class)
abstract class GuiMixin {

	/**
	 * Injected at HEAD, so WhiteSpace.beforeHud runs before any vanilla HUD element is drawn in
	 * this render pass. The graphics and delta arguments are taken only to match the target
	 * signature.
	 */
	@Inject(method = "render",
			at = @At("HEAD"))
	private void rimulib$whiteSpaceMirror(GuiGraphicsExtractor graphics, DeltaTracker delta, CallbackInfo ci) {
		WhiteSpace.beforeHud();
	}
}
