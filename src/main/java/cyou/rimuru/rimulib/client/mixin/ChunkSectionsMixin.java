/*
 * Cancels each chunk-section group render at its start whenever PostFx.hideTerrain() returns true,
 * so no terrain from that group is drawn.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.render.PostFx;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips terrain rendering while {@link PostFx} asks to hide it.
 */
@Mixin(ChunkSectionsToRender.class)
abstract class ChunkSectionsMixin {

  @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
  private void rimulib$hideTerrain(CallbackInfo ci) {
    // The flag is read on every call and nothing is stored here, so terrain comes back as soon as
    // it turns false.
    if (PostFx.hideTerrain()) {
      ci.cancel();
    }
  }
}
