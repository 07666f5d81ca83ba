package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.ClientHooks;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Local player turning: frozen entirely, or replaced by the limited turn the
 * hooks return. The guard flag lets the replacement call through.
 */
// require = 0: the game keeps running if the injection point is missing.
@Mixin(Entity.class)
abstract class MouseTurnMixin {
    /**
     * Static and unsynchronized; it covers only the nested call made from this handler.
     */
    @Unique private static boolean rimulib$limiting;

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true, require = 0)
    private void rimulib$turn(double dx, double dy, CallbackInfo ci) {
        // Calls from inside the replacement pass straight through, which prevents infinite
        // recursion.
        if (rimulib$limiting || !((Object) this instanceof LocalPlayer)) return;
        if (ClientHooks.turnFrozen()) { ci.cancel(); return; }
        double[] limited = ClientHooks.limitedTurn(dx, dy);
        // Null means no limit applies and vanilla turning proceeds.
        if (limited == null) return;
        rimulib$limiting = true;
        try {
            ((Entity) (Object) this).turn(limited[0], limited[1]);
        } finally {
            // Reset in finally so an exception leaves turning live.
            rimulib$limiting = false;
        }
        ci.cancel();
    }
}
