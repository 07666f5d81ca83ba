/*
 * Adjusts the first boolean argument of AbstractTexture.m_117960_ before its body runs.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.text.WhiteSpaceFonts;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Forces blurred filtering on textures that WhiteSpaceFonts marks as smooth. */
@Mixin(AbstractTexture.class)
abstract class GlyphFilterMixin {

    @ModifyVariable(method = "m_117960_", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean rimulib$smoothWhiteSpace(boolean blur) {
        // The OR can switch blurring on but never off; casting through Object lets the mixin class
        // refer to itself as the texture.
        return blur || WhiteSpaceFonts.smooth((AbstractTexture) (Object) this);
    }
}
