package cyou.rimuru.rimulib.mc1211.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes keys and typed characters to White Space while it captures input,
 * and lets a key press with no screen open skip a running film.
 */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpace(long windowPointer, int key, int scanCode, int action, int mods,
                                    CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Releases, other windows, open screens and non-capturing states pass through untouched. A
        // key released after capture ends therefore still reaches vanilla.
        if (action == GLFW.GLFW_RELEASE
                || windowPointer != mc.getWindow().getWindow()
                || mc.screen != null
                || !WhiteSpace.capturesInput()) {
            return;
        }
        // F2 and above, screenshot, fullscreen and F3 chords stay with vanilla.
        if ((key >= GLFW.GLFW_KEY_F2 && key <= GLFW.GLFW_KEY_F25)
                || mc.options.keyScreenshot.matches(key, scanCode)
                || mc.options.keyFullscreen.matches(key, scanCode)
                || InputConstants.isKeyDown(windowPointer, GLFW.GLFW_KEY_F3)) {
            return;
        }
        boolean typing = WhiteSpace.typing();
        // && binds before ||. Presses always go to White Space; repeats go only while typing.
        boolean used = (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT && typing)
                && WhiteSpace.key(key, scanCode, mods);
        // While typing every key is consumed; F1 never reaches vanilla here.
        if (used || typing || key == GLFW.GLFW_KEY_F1) {
            ci.cancel();
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceChar(long windowPointer, int codepoint, int mods,
                                        CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Characters are taken while capturing, even when not typing.
        if (windowPointer == mc.getWindow().getWindow()
                && mc.screen == null
                && WhiteSpace.capturesInput()) {
            WhiteSpace.character(codepoint);
            ci.cancel();
        }
    }

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void rimulib$skipFilm(long windowPointer, int key, int scanCode, int action, int mods,
                                  CallbackInfo ci) {
        // Only a fresh press can skip; repeats and releases never do.
        if (action != GLFW.GLFW_PRESS) {
            return;
        }
        if (Minecraft.getInstance().screen != null) {
            return;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE || (key >= GLFW.GLFW_KEY_F1
                && key <= GLFW.GLFW_KEY_F25) || key == -1) {
            // Escape, function keys and unknown keys never skip a film.
            return;
        }
        // This runs whether or not White Space captures input. Any other key with no screen open,
        // movement keys included, asks the director to skip.
        CutsceneDirector.skip();
    }
}
