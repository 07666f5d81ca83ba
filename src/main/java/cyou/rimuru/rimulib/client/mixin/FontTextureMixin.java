package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.text.WhiteSpaceFonts;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1060.class)
abstract class FontTextureMixin {
    /** Lets WhiteSpaceFonts see each texture as it is registered. */
    @Inject(method = "method_4616", at = @At("HEAD"))
    private void rimulib$noteWhiteSpaceFont(class_2960 resource, class_1044 texture, CallbackInfo ci) {
        // Called at HEAD, before vanilla stores the texture, so note sees every registration,
        // including replacements.
        WhiteSpaceFonts.note(resource, texture);
    }
}
