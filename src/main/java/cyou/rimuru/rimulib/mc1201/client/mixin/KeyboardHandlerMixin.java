package cyou.rimuru.rimulib.mc1201.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.magic.WhiteSpace;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerMixin {

    /** Swallow gameplay keys while white-space captures input, before any binding sees them. */
    @Inject(method = "m_90893_", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpace(long window, int key, int scancode, int action, int modifiers,
                                    CallbackInfo ci) {
        var minecraft = Minecraft.m_91087_();
        // Releases, other windows and open screens are never intercepted.
        if (action == 0 || window != minecraft.m_91268_().m_85439_()
            || minecraft.f_91080_ != null || !WhiteSpace.capturesInput()) return;
        // Keys 291 to 314, F2 to F25, pass through while input is captured; F1 does not.
        if ((key >= 291 && key <= 314)
            || minecraft.f_91066_.f_92102_.m_90832_(key, scancode)
            || minecraft.f_91066_.f_92105_.m_90832_(key, scancode)) return; // function keys and two reserved bindings pass
        if (InputConstants.m_84830_(window, 292)) return; // F3 chords pass
        // Repeats (action 2) are swallowed without being forwarded.
        if (action == 1) WhiteSpace.key(key, scancode, modifiers); // presses only
        ci.cancel();
    }

    /** Any key other than Esc or a function key skips the running cutscene. */
    @Inject(method = "m_90893_", at = @At("HEAD"))
    private void rimulib$skipFilm(long window, int key, int scancode, int action, int modifiers,
                                  CallbackInfo ci) {
        // Only fresh presses outside screens skip, so key repeats or releases never skip twice.
        if (action != 1 || Minecraft.m_91087_().f_91080_ != null) return;
        // Key -1 is excluded, along with 290 to 314 and Esc (256).
        if (key != 256 && (key < 290 || key > 314) && key != -1) CutsceneDirector.skip();
    }
}
