/*
 * Filters m_19884_ turns of the local player through ClientHooks: a frozen turn is cancelled, and
 * a limited turn replays the call with the adjusted deltas.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.ClientHooks;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets mods freeze or limit the local player's turning. */
@Mixin(Entity.class)
abstract class MouseTurnMixin {

    /**
     * Static reentry guard: the replayed m_19884_ call re-enters this injector and must fall
     * through to vanilla code; the finally block resets it even if the call throws.
     */
    @Unique
    private static boolean rimulib$limiting;

    /**
     * require = 0 lets the mixin apply even when this injection finds no target.
     */
    @Inject(method = "m_19884_", at = @At("HEAD"), cancellable = true, require = 0)
    private void rimulib$turn(double dx, double dy, CallbackInfo ci) {
        if (rimulib$limiting || ((Object) this instanceof LocalPlayer) == false) return;
        if (ClientHooks.turnFrozen()) { ci.cancel(); return; }
        double[] limited = ClientHooks.limitedTurn(dx, dy);
        if (limited == null) return;
        rimulib$limiting = true;
        try {
            ((Entity) (Object) this).m_19884_(limited[0], limited[1]);
        } finally {
            rimulib$limiting = false;
        }
        ci.cancel();
    }
}
