/*
 * Routes mouse button presses and scrolling on the game window to WhiteSpace while it captures
 * input, cancelling vanilla handling of them; button releases on that window are always forwarded.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.magic.WhiteSpace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    /** Clicks drive white-space while it captures input; the mouse is grabbed if it is not already. */
    @Inject(method = "m_91530_", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceClick(long window, int button, int action, int modifiers,
                                         CallbackInfo ci) {
        var minecraft = Minecraft.m_91087_();
        // Releases are forwarded before the capture checks, so a button pressed while captured is
        // still released if capture ended or a screen opened since.
        if (action == 0 && window == minecraft.m_91268_().m_85439_()) WhiteSpace.release(button);
        // Only presses reach WhiteSpace.click, and only with no f_91080_, no m_91265_ and capture
        // on.
        if (action != 1 || window != minecraft.m_91268_().m_85439_()
            || minecraft.f_91080_ != null
            || minecraft.m_91265_() != null
            || !WhiteSpace.capturesInput()) return;
        if (!minecraft.f_91067_.m_91600_()) minecraft.f_91067_.m_91601_();
        WhiteSpace.click(button, modifiers);
        ci.cancel();
    }

    @Inject(method = "m_91526_", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceScroll(long window, double dx, double dy, CallbackInfo ci) {
        var minecraft = Minecraft.m_91087_();
        if (window != minecraft.m_91268_().m_85439_()
            || minecraft.f_91080_ != null
            || !WhiteSpace.capturesInput()) return;
        // Only the vertical scroll amount is passed on; dx is dropped.
        WhiteSpace.scroll(dy);
        ci.cancel();
    }
}
