/*
 * Post-processes the movement state KeyboardInput computes in m_214106_, either passing it through
 * a ClientHooks remap or clearing it.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.ClientHooks;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
abstract class KeyboardInputMixin extends Input {

    /**
     * Zero the movement input while a cutscene or mod code holds it; otherwise an
     * active remap, if any, is applied to the input.
     */
    @Inject(method = "m_214106_", at = @At("TAIL"))
    private void rimulib$hold(boolean slow, float slowFactor, CallbackInfo ci) {
        // A hold from either source wins over any remap, which is consulted only when nothing
        // holds input.
        if (!CutsceneDirector.holding() && !ClientHooks.inputHeld()) {
            ClientHooks.InputRemap remap = ClientHooks.activeRemap();
            if (remap != null) remap.apply(this);
            return;
        }
        // Runs at TAIL, so these writes overwrite what the vanilla body just set; all six boolean
        // flags and both numeric fields inherited from Input are cleared.
        f_108568_ = false;
        f_108569_ = false;
        f_108570_ = false;
        f_108571_ = false;
        f_108572_ = false;
        f_108573_ = false;
        f_108566_ = 0;
        f_108567_ = 0;
    }
}
