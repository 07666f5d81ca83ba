/*
 * Hooks the client's TextureManager so that WhiteSpaceFonts is passed each identifier and texture
 * at the start of register, before the registration body runs.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.text.WhiteSpaceFonts;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin merges this class's injected method into TextureManager, and it is applied only in the
 * client environment.
 */
@Environment(EnvType.CLIENT)
@Mixin(TextureManager.class)
abstract class FontTextureMixin {
    /** Lets WhiteSpaceFonts see each texture as it is registered. */
    @Inject(method = "register", at = @At("HEAD"))
    private void rimulib$noteWhiteSpaceFont(Identifier resource, AbstractTexture texture, CallbackInfo ci) {
        // The callback is never cancelled, so register continues normally after the note.
        WhiteSpaceFonts.note(resource, texture);
    }
}
