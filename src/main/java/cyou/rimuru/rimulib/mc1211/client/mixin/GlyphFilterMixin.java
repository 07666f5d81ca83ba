package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.text.WhiteSpaceFonts;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Forces linear filtering on textures that {@link WhiteSpaceFonts} marks as smooth, at the one
 * point every texture filter passes through.
 */
@Mixin(AbstractTexture.class)
abstract class GlyphFilterMixin {

    @ModifyVariable(method = "setFilter", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean rimulib$smoothWhiteSpace(boolean blur) {
        // This can only turn blurring on, never off, so textures the game already blurs stay
        // blurred.
        return blur || WhiteSpaceFonts.smooth((AbstractTexture) (Object) this);
    }
}
