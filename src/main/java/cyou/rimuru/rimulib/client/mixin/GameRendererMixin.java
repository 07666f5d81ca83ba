/*
 * Hooks the vanilla game renderer so cutscene and client hook state shape each frame. It ticks the
 * cutscene director at the start of every render call, adds camera roll and shake in the hurt-bob
 * step, adjusts the field of view, and can hide the held item. The field of view passes through
 * ClientHooks first and through the cutscene director only while a cutscene is active. The final
 * value then goes to WhiteSpace.
 */
package cyou.rimuru.rimulib.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.magic.WhiteSpace;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(GameRenderer.class)
abstract class GameRendererMixin
{
	@Inject(method = "render", at = @At("HEAD"))
	private void rimulib$frame(final DeltaTracker deltaTracker, final boolean renderLevel, final CallbackInfo ci)
	{
		CutsceneDirector.frame();
	}

	@Inject(method = "bobHurt", at = @At("HEAD"))
	private void rimulib$shake(final PoseStack poseStack, final float partialTick, final CallbackInfo ci)
	{
		final float roll = CutsceneDirector.roll();

		// Rolls within 0.001 degree of zero are skipped, so the pose stack gets no rotation
		// multiplied in when the cutscene sets none.
		if (Math.abs(roll) > 0.001F)
			poseStack.mulPose(Axis.ZP.rotationDegrees(roll));

		// The shake runs after the roll in the same hurt-bob step, so both stack on top of the
		// vanilla bob.
		ClientHooks.applyShake(poseStack, partialTick);
	}

	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void rimulib$cinematicFov(final Camera camera, final float partialTick, final boolean useFovSetting, final CallbackInfoReturnable<Double> cir)
	{
		// Calls made with useFovSetting false keep the vanilla value untouched and are not
		// reported to WhiteSpace.
		if (! useFovSetting)
			return;

		float fov = ClientHooks.stageFov(cir.getReturnValue().floatValue());

		if (CutsceneDirector.active())
			fov = CutsceneDirector.fov(fov);

		// WhiteSpace receives the value after both adjustments, so it matches what getFov returns.
		WhiteSpace.fov(fov);
		cir.setReturnValue((double) fov);
	}

	@Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
	private void rimulib$hideHand(final Camera camera, final float partialTick, final Matrix4f projection, final CallbackInfo ci)
	{
		// Either condition alone cancels the draw, so the hand stays hidden for a whole cutscene
		// whatever ClientHooks says.
		if (CutsceneDirector.active() || ClientHooks.handHidden())
			ci.cancel();
	}
}
