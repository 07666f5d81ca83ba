package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.magic.WhiteSpace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes mouse presses and releases into {@link WhiteSpace} before vanilla sees them. Presses are
 * only taken while no screen or overlay is open and {@link WhiteSpace#capturesInput()} is true;
 * a press that {@link WhiteSpace#click} consumes is cancelled for vanilla.
 */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    /**
     * Releases are forwarded before the press filter below, so WhiteSpace sees the end of a press
     * even if a screen opened or capture stopped while the button was held.
     */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceClick(long window, MouseButtonInfo button, int action,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // action 0 is a release, 1 a press
        if (action == 0 && window == mc.getWindow().handle()) {
            WhiteSpace.release(button.button());
        }
        if (action != 1 || window != mc.getWindow().handle()
                || mc.gui.screen() != null || mc.gui.overlay() != null
                || !WhiteSpace.capturesInput()) {
            return;
        }
        // The mouse is grabbed before the click is offered, so the cursor is captured even when
        // the click is then cancelled and vanilla's handler never runs.
        if (!mc.mouseHandler.isMouseGrabbed()) {
            mc.mouseHandler.grabMouse();
        }
        if (WhiteSpace.click(button)) {
            ci.cancel();
        }
    }

    /** While the overlay captures input and something is hovered, the wheel goes to it instead of vanilla. */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceScroll(long window, double xOffset, double yOffset,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike presses, scrolling is not blocked by an open overlay. It needs only no screen and
        // a hovered target.
        if (window != mc.getWindow().handle() || mc.gui.screen() != null
                || !WhiteSpace.capturesInput() || WhiteSpace.hovered() == null) {
            return;
        }
        WhiteSpace.scroll(yOffset);
        ci.cancel();
    }
}
