/*
 * Intercepts mouse input on the game window. Releases go to White Space whether or not it captures
 * input. Presses go to it only while it captures input and no screen or overlay is open, and
 * vanilla still gets any press it does not use.
 */
package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While White Space captures input, clicks go to it first and the wheel
 * scrolls a hovered element instead of the hotbar.
 */
@Mixin(MouseHandler.class)
abstract class MouseHandlerMixin {

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceClick(long windowPointer, int button, int action, int mods,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Releases are forwarded before the capture checks, so a button let go after a screen
        // opens or capture ends still reaches White Space.
        if (action == GLFW.GLFW_RELEASE && windowPointer == mc.getWindow().getWindow()) {
            WhiteSpace.release(button);
        }
        if (action != GLFW.GLFW_PRESS
                || windowPointer != mc.getWindow().getWindow()
                || mc.screen != null
                || mc.getOverlay() != null
                || !WhiteSpace.capturesInput()) {
            return;
        }
        // Grab the cursor on the click itself.
        if (!mc.mouseHandler.isMouseGrabbed()) {
            mc.mouseHandler.grabMouse();
        }
        // A false result lets the press fall through to vanilla's handling.
        if (WhiteSpace.click(button, mods)) {
            ci.cancel();
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void rimulib$whiteSpaceScroll(long windowPointer, double scrollX, double scrollY,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (windowPointer != mc.getWindow().getWindow()
                || mc.screen != null
                || !WhiteSpace.capturesInput()
                || WhiteSpace.hovered() == null) {
            // With nothing hovered, the wheel keeps its vanilla hotbar role.
            return;
        }
        // Only the vertical amount is passed on; cancelling below drops any horizontal scroll too.
        WhiteSpace.scroll(scrollY);
        ci.cancel();
    }
}
