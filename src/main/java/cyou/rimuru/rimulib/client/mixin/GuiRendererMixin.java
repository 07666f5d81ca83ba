package cyou.rimuru.rimulib.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderTarget;

import cyou.rimuru.rimulib.client.render.WhiteSpacePanel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sends the GUI renderer's drawing into {@link WhiteSpacePanel}'s flat framebuffer while the
 * panel is painting its layers.
 */
@Environment(EnvType.CLIENT)
@Mixin(GuiRenderer.class)
abstract class GuiRendererMixin {

	/**
	 * Every target the render method obtains goes through WhiteSpacePanel.target, which hands
	 * back the main one unchanged outside a painting.
	 */
	@ModifyExpressionValue(method = "render",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/GameRenderer;mainRenderTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;"))
	private RenderTarget rimulib$panelTarget(RenderTarget main) {
		return WhiteSpacePanel.target(main);
	}
}
