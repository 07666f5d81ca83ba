package cyou.rimuru.rimulib.mc1211.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cyou.rimuru.rimulib.mc1211.client.ClientHooks;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The camera's hooks:
 * <ul>
 *   <li><b>Roll</b> — the cinematic director's roll and any shared shake,
 *       applied to the pose stack where vanilla applies its hurt tilt.</li>
 *   <li><b>Field of view</b> — the stage's zoom and a film's pull are applied
 *       in {@code getFov}, and the first-person hand is hidden during a
 *       film or while hooks ask for it.</li>
 * </ul>
 */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {

    /**
     * At the head of render, so the director's roll and fov are up to date before this frame reads
     * them.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void rimulib$frame(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        // Ticks the cutscene director once per rendered frame.
        CutsceneDirector.frame();
    }

    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void rimulib$shake(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        float roll = CutsceneDirector.roll();
        // Near-zero roll is skipped so no rotation is pushed. The roll goes onto the pose stack
        // before vanilla's own hurt tilt.
        if (Math.abs(roll) > 0.001f) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
        }
        // Shake applies whether or not there is any roll.
        ClientHooks.applyShake(poseStack, partialTick);
    }

    /**
     * At RETURN, so vanilla's fov, with its own effects, is the input. Stage zoom comes first,
     * then the film pull on top.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void rimulib$cinematicFov(Camera camera, float partialTick, boolean useFovSetting,
                                      CallbackInfoReturnable<Double> cir) {
        if (!useFovSetting) {
            // The hand's projection asks for a fixed fov; leave it alone.
            return;
        }
        // Vanilla's final fov is the input here.
        float fov = ClientHooks.stageFov(cir.getReturnValue().floatValue());
        if (CutsceneDirector.active()) {
            fov = CutsceneDirector.fov(fov);
        }
        // White Space reads the final fov for its own projection.
        WhiteSpace.fov(fov);
        cir.setReturnValue((double) fov);
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void rimulib$hideHand(Camera camera, float partialTick, Matrix4f projection,
                                  CallbackInfo ci) {
        // Cancelling skips the whole hand pass for this frame.
        if (CutsceneDirector.active() || ClientHooks.handHidden()) {
            ci.cancel();
        }
    }
}
