/*
 * Post-processes movement input on each keyboard tick. After vanilla KeyboardInput.tick fills the
 * inherited Input fields, this hook either clears them while a cutscene or client hook holds
 * input, or hands the object to the active remap. A hold takes precedence, so no remap runs during
 * one.
 */
package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.ClientHooks;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clears movement input while it is held; otherwise applies the active input remap. */
@Mixin(KeyboardInput.class)
abstract class KeyboardInputMixin extends Input {

    @Inject(method = "tick", at = @At("TAIL"))
    private void rimulib$hold(boolean isSneaking, float sneakingSpeedMultiplier, CallbackInfo ci) {
        // Held either by the cutscene director or by a client hook.
        if (CutsceneDirector.holding() || ClientHooks.inputHeld()) {
            this.up = false;
            this.down = false;
            this.left = false;
            this.right = false;
            this.jumping = false;
            this.shiftKeyDown = false;
            // The impulses are zeroed along with the flags because tick has already derived them
            // from the keys before this hook runs.
            this.leftImpulse = 0.0F;
            this.forwardImpulse = 0.0F;
            return;
        }
        ClientHooks.InputRemap remap = ClientHooks.activeRemap();
        if (remap != null) {
            remap.apply(this);
        }
    }
}
