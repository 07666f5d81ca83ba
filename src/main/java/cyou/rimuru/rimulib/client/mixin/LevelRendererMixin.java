package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.render.PostFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
abstract class LevelRendererMixin
{
	@Inject(method = "method_22710", at = @At("HEAD"))
	private void rimulib$capture(final class_9779 deltaTracker, final boolean renderBlockOutline, final class_4184 camera, final class_757 gameRenderer, final class_765 lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		// PostFx keeps this frame's matrices before any of the level is drawn.
		PostFx.capture(frustumMatrix, projectionMatrix);
	}

	/**
	 * Fires just before the method_1258 call on class_279, letting PostFx act before that chain
	 * runs.
	 */
	@Inject(method = "method_22710", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_279;method_1258(F)V"))
	private void rimulib$keepDepth(final class_9779 deltaTracker, final boolean renderBlockOutline, final class_4184 camera, final class_757 gameRenderer, final class_765 lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		PostFx.beforePostChain();
	}

	@Inject(method = "method_22710", at = @At("RETURN"))
	private void rimulib$render(final class_9779 deltaTracker, final boolean renderBlockOutline, final class_4184 camera, final class_757 gameRenderer, final class_765 lightTexture, final Matrix4f frustumMatrix, final Matrix4f projectionMatrix, final CallbackInfo ci)
	{
		// PostFx draws last, after the level method has finished, using the partial tick taken
		// from the tracker.
		PostFx.render(camera, deltaTracker.method_60637(true));
	}

	@Inject(method = "method_3251", at = @At("HEAD"), cancellable = true)
	private void rimulib$hideTerrain(final CallbackInfo ci)
	{
		// The whole call is skipped while terrain is hidden; SodiumTerrainMixin does the same for
		// the other renderers.
		if (PostFx.hideTerrain())
			ci.cancel();
	}
}
