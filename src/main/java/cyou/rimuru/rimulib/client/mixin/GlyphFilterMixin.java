/*
 * Changes two things a glyph's render state picks from its texture: the filter passed to
 * SamplerCache when textureSetup asks for a clamp-to-edge sampler, and the pipeline returned by
 * pipeline. Both ask WhiteSpaceFonts about the glyph's texture, and glyphs whose texture view is
 * null keep vanilla behaviour.
 */
package cyou.rimuru.rimulib.client.mixin;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.state.gui.GlyphRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Samples glyphs of white-space fonts with linear filtering, and draws title glyphs with
 * the title pipeline.
 */
@Mixin(GlyphRenderState.class)
abstract class GlyphFilterMixin {

  /**
   * Only the filter argument of the getClampToEdge call is rewritten, so edge clamping stays.
   * LINEAR replaces the incoming mode only for textures that WhiteSpaceFonts.smooth accepts.
   */
  @ModifyArg(
      method = "textureSetup",
      at = @At(value = "INVOKE",
          target = "Lcom/mojang/blaze3d/systems/SamplerCache;getClampToEdge(Lcom/mojang/renderpearl/api/textures/FilterMode;)Lcom/mojang/renderpearl/api/textures/GpuSampler;"))
  private FilterMode rimulib$smoothWhiteSpace(FilterMode mode) {
    GpuTextureView view = ((GlyphRenderState) (Object) this).renderable().textureView();
    return view != null && cyou.rimuru.rimulib.client.text.WhiteSpaceFonts.smooth(view.texture())
        ? FilterMode.LINEAR
        : mode;
  }

  @org.spongepowered.asm.mixin.injection.Inject(method = "pipeline",
      at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
      cancellable = true)
  private void rimulib$whiteTitle(
      org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<com.mojang.renderpearl.api.pipeline.RenderPipeline> ci) {
    GpuTextureView view = ((GlyphRenderState) (Object) this).renderable().textureView();
    // Setting a return value at HEAD cancels the vanilla method, so title glyphs skip vanilla's
    // pipeline choice while all other glyphs fall through to it.
    if (view != null && cyou.rimuru.rimulib.client.text.WhiteSpaceFonts.title(view.texture())) {
      ci.setReturnValue(cyou.rimuru.rimulib.client.ui.SaoUi.TITLE_PIPELINE);
    }
  }
}
