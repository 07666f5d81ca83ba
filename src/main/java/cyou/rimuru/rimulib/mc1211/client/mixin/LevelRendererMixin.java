package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.render.PostFx;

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

/**
 * Feeds post-FX from {@code renderLevel}: this frame's view and projection
 * matrices at its head, a hook before the post chain runs, the post-FX pass
 * once the level is drawn, and hiding of vanilla terrain layers on request.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    /** Captures this frame's view and projection matrices. */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void rimulib$capture(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                                 GameRenderer gameRenderer, LightTexture lightTexture,
                                 Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // At HEAD, so PostFx has this frame's matrices before the pre-post-chain hook and the
        // final pass.
        PostFx.capture(modelViewMatrix, projectionMatrix);
    }

    /** Runs just before vanilla's post chain is processed. */
    @Inject(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/PostChain;process(F)V"))
    private void rimulib$keepDepth(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                                   GameRenderer gameRenderer, LightTexture lightTexture,
                                   Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Runs only when renderLevel reaches a PostChain.process call. Frames that skip that call
        // never get here.
        PostFx.beforePostChain();
    }

    /** The post-FX pass once the world is fully drawn. */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void rimulib$render(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                                GameRenderer gameRenderer, LightTexture lightTexture,
                                Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // At RETURN, so the pass sees everything renderLevel drew.
        PostFx.render(camera, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** Skips vanilla terrain layers while post-FX asks to hide terrain. */
    @Inject(method = "renderSectionLayer", at = @At("HEAD"), cancellable = true)
    private void rimulib$hideTerrain(CallbackInfo ci) {
        // Checked once per layer call. The handler takes no target arguments, so it fits the layer
        // method's signature as it stands.
        if (PostFx.hideTerrain()) {
            ci.cancel();
        }
    }
}
