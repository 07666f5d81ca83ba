/*
 * Gives PostFx three points in each LevelRenderer.m_109599_ call: at its head it receives the pose
 * matrix and projection, before every PostChain m_110023_ invocation it gets beforePostChain, and
 * at each return it renders with the camera and partial tick. Within one call the order is
 * capture, then beforePostChain, then render, so PostFx renders with the matrices of that same
 * call.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.mc1201.client.render.PostFx;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    @Inject(method = "m_109599_", at = @At("HEAD"))
    private void rimulib$capture(PoseStack poseStack, float partialTick, long finishNanos,
                                 boolean outline, Camera camera, GameRenderer gameRenderer,
                                 LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        // Read before the method body runs, so the stored matrix is the one the caller passed in.
        PostFx.capture(poseStack.m_85850_().m_252922_(), projection);
    }

    /** Runs before each post chain is processed. */
    @Inject(method = "m_109599_", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/PostChain;m_110023_(F)V"))
    private void rimulib$keepDepth(PoseStack poseStack, float partialTick, long finishNanos,
                                   boolean outline, Camera camera, GameRenderer gameRenderer,
                                   LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        // Fires once per PostChain invocation in the method, so it may run several times or not at
        // all in one call.
        PostFx.beforePostChain();
    }

    /** After the level has been rendered. */
    @Inject(method = "m_109599_", at = @At("RETURN"))
    private void rimulib$render(PoseStack poseStack, float partialTick, long finishNanos,
                                boolean outline, Camera camera, GameRenderer gameRenderer,
                                LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        PostFx.render(camera, partialTick);
    }
}
