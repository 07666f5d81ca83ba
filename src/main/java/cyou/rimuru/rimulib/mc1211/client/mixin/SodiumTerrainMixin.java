package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.render.PostFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides terrain drawn through Sodium's or Embeddium's {@code drawChunkLayer}
 * while post-FX asks for it; without them the vanilla
 * {@code renderSectionLayer} hook covers it.
 */
@Pseudo
@Mixin(targets = {
    "me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer",
    "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer",
    "org.embeddedt.embeddium.impl.render.EmbeddiumWorldRenderer"
}, remap = false)
abstract class SodiumTerrainMixin {

    // @Pseudo and require = 0 let loading go on when none of these classes or this method exist.
    // remap = false because these are not Minecraft names.
    @Inject(method = "drawChunkLayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void rimulib$hideTerrain(CallbackInfo ci) {
        // The same check as the vanilla renderSectionLayer hook.
        if (PostFx.hideTerrain()) {
            ci.cancel();
        }
    }
}
