/*
 * Rewrites the key presses and move vector that the keyboard tick has just computed, so later
 * readers of this input see the held or remapped values.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears movement input while a cutscene or the hooks hold it; otherwise
 * passes it through the active remap, if any.
 */
@Mixin(KeyboardInput.class)
abstract class KeyboardInputMixin extends ClientInput {
    @Inject(method = "tick", at = @At("TAIL"))
    private void rimulib$hold(CallbackInfo ci) {
        // A hold takes precedence, so any active remap is ignored while either source holds input.
        if (CutsceneDirector.holding() || ClientHooks.inputHeld()) {
            keyPresses = Input.EMPTY;
            moveVector = Vec2.ZERO;
        } else {
            ClientHooks.InputRemap remap = ClientHooks.activeRemap();
            if (remap != null) {
                keyPresses = remap.keys(keyPresses);
                // The move vector is derived from the already remapped keys, so this must follow
                // the keys assignment.
                moveVector = remap.move(keyPresses);
            }
        }
    }
}
