/*
 * Hooks the level render pass to drive PostFx in a fixed order each frame. The frustum and
 * projection matrices are captured at the start, a callback fires just before the vanilla post
 * chain runs, and PostFx renders at the end with the camera and partial tick. Separately, each
 * section layer draw is cancelled while PostFx asks for terrain to be hidden.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.render.PostFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin
{
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void rimulib$capture(final DeltaTracker deltaTracker, final boolean renderBlockOutline, final Camera camera, final GameRenderer gameRenderer, final LightTexture lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		// Capturing at HEAD runs before the other two PostFx hooks in the same renderLevel call,
		// so anything they read from this capture belongs to the current frame.
		PostFx.capture(frustumMatrix, projectionMatrix);
	}

	/**
	 * Fires just before the PostChain.process call, letting PostFx act before that chain
	 * runs.
	 */
	@Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/PostChain;process(F)V"))
	private void rimulib$keepDepth(final DeltaTracker deltaTracker, final boolean renderBlockOutline, final Camera camera, final GameRenderer gameRenderer, final LightTexture lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		PostFx.beforePostChain();
	}

	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void rimulib$render(final DeltaTracker deltaTracker, final boolean renderBlockOutline, final Camera camera, final GameRenderer gameRenderer, final LightTexture lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		// This runs at RETURN, after the level and the post chain are drawn, so PostFx draws over
		// the finished level.
		PostFx.render(camera, deltaTracker.getGameTimeDeltaPartialTick(true));
	}

	@Inject(method = "renderSectionLayer", at = @At("HEAD"), cancellable = true)
	private void rimulib$hideTerrain(final CallbackInfo ci)
	{
		// Cancelling at HEAD skips the whole layer draw for each layer while hideTerrain holds,
		// and leaves the rest of the level drawn.
		if (PostFx.hideTerrain())
			ci.cancel();
	}
}
