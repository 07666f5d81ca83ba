package cyou.rimuru.rimulib.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes keys and characters to the white space while it captures input, and lets most key
 * presses skip a running film through {@link CutsceneDirector#skip()}.
 */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {

  /**
   * While the white space captures input and no screen is open, hands key events to it and
   * cancels those it uses, all keys while typing, and key 58.
   */
  @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
  private void rimulib$whiteSpace(long window, int action, KeyEvent event, CallbackInfo ci) {
    Minecraft mc = Minecraft.getInstance();
    // Releases (action 0), other windows, open screens and a non-capturing white space all pass
    // through untouched.
    if (action != 0 && window == mc.getWindow().handle() && mc.gui.screen() == null
        && cyou.rimuru.rimulib.client.magic.WhiteSpace.capturesInput()) {
      int key = event.key();
      // Reserved key ranges, screenshot, fullscreen and debug chords pass through untouched.
      boolean passThrough = key >= 59 && key <= 69 || key >= 104 && key <= 115 || mc.options.keyScreenshot.matches(event) || mc.options.keyFullscreen.matches(event) || mc.options.keyDebugModifier.isDown();
      if (!passThrough) {
        boolean typing = cyou.rimuru.rimulib.client.magic.WhiteSpace.typing();
        // Presses always go to the white space; action -1 only while typing.
        boolean consumed = (action == 1 || (action == -1 && typing))
            && cyou.rimuru.rimulib.client.magic.WhiteSpace.key(event);
        // Typing swallows every key, even unused ones. Key 58 is swallowed even when the white
        // space does not use it.
        if (consumed || typing || key == 58) {
          ci.cancel();
        }
      }
    }
  }

  /**
   * While the white space captures input and no screen is open, typed characters go to it
   * instead of Minecraft.
   */
  @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
  private void rimulib$whiteSpaceChar(long window, CharacterEvent event, CallbackInfo ci) {
    Minecraft mc = Minecraft.getInstance();
    // Same window and screen guard as keyPress, but any character is taken while capturing.
    if (window != mc.getWindow().handle() || mc.gui.screen() != null) {
      return;
    }
    if (cyou.rimuru.rimulib.client.magic.WhiteSpace.capturesInput()) {
      cyou.rimuru.rimulib.client.magic.WhiteSpace.character(event);
      ci.cancel();
    }
  }

  /**
   * A key press with no screen open skips the film, except key 41, the reserved key ranges
   * and unknown keys.
   */
  @Inject(method = "keyPress", at = @At("HEAD"))
  private void rimulib$skipFilm(long window, int action, KeyEvent event, CallbackInfo ci) {
    // Only presses skip. Repeats and releases do not, and unlike the capture handler there is no
    // window check.
    if (action != 1 || Minecraft.getInstance().gui.screen() != null) {
      return;
    }
    int key = event.key();
    // This range starts at 58, one lower than the capture handler's 59.
    if (key == 41
        || key >= 58
        && key <= 69
        || key >= 104
        && key <= 115
        || key == InputConstants.UNKNOWN.getValue()) {
      return;
    }
    CutsceneDirector.skip();
  }
}
