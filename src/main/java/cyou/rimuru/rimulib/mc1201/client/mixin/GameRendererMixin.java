/*
 * Connects GameRenderer to the cutscene director and ClientHooks: each m_109093_ call first
 * notifies the director, m_109117_ gets cutscene roll and shake on its pose stack, the FOV
 * returned by m_109141_ passes through stage and cutscene adjustments, and m_109120_ is skipped
 * while a cutscene runs or the hand is hidden.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import cyou.rimuru.rimulib.mc1201.client.ClientHooks;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class GameRendererMixin {

    @Inject(method = "m_109093_", at = @At("HEAD"))
    private void rimulib$frame(float partialTick, long nanoTime, boolean renderLevel, CallbackInfo ci) {
        CutsceneDirector.frame();
    }

    /** Rolls the view for a cutscene, then applies the camera shake. */
    @Inject(method = "m_109117_", at = @At("HEAD"))
    private void rimulib$shake(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        float roll = CutsceneDirector.roll();
        // Near-zero rolls are skipped, so the pose stack is left untouched when no roll is set.
        if (Math.abs(roll) > 0.001F) poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        ClientHooks.applyShake(poseStack, partialTick);
    }

    @Inject(method = "m_109141_", at = @At("RETURN"), cancellable = true)
    private void rimulib$cinematicFov(Camera camera, float partialTick, boolean useFovSetting,
                                      CallbackInfoReturnable<Double> cir) {
        if (!useFovSetting) return;
        // The stage FOV is applied first and the cutscene FOV second, so a cutscene receives the
        // stage value as its input; the float round trip drops double precision.
        float fov = ClientHooks.stageFov(cir.getReturnValue().floatValue());
        if (CutsceneDirector.active()) fov = CutsceneDirector.fov(fov);
        cir.setReturnValue((double) fov);
    }

    @Inject(method = "m_109120_", at = @At("HEAD"), cancellable = true)
    private void rimulib$hideHand(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        if (CutsceneDirector.active() || ClientHooks.handHidden()) ci.cancel();
    }
}
