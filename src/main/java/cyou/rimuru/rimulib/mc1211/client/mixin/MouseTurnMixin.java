package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.ClientHooks;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Limits or freezes the local player's turning through {@code Entity.turn}.
 * <p>
 * While the turn is frozen it is cancelled outright; otherwise {@link ClientHooks#limitedTurn}
 * may replace the deltas with limited ones.
 */
@Mixin(Entity.class)
abstract class MouseTurnMixin {

    /** Set while the limited turn is re-issued, so the hook does not limit it again. */
    @Unique
    private static boolean rimulib$limiting;

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true, require = 0)
    private void rimulib$turn(double dx, double dy, CallbackInfo ci) {
        // Other entities always turn normally; the flag lets the re-issued limited turn through
        // unchanged.
        if (rimulib$limiting || !((Object) this instanceof LocalPlayer)) {
            return;
        }
        // Freezing takes priority over limiting, so the limit hook is never asked while frozen.
        if (ClientHooks.turnFrozen()) {
            ci.cancel();
            return;
        }
        double[] limited = ClientHooks.limitedTurn(dx, dy);
        if (limited == null) {
            return;
        }
        // The flag is static, so it relies on turns being issued from one thread; finally clears
        // it even if turn throws.
        rimulib$limiting = true;
        try {
            ((Entity) (Object) this).turn(limited[0], limited[1]);
        } finally {
            rimulib$limiting = false;
        }
        // The original deltas are dropped only after the limited turn has been applied.
        ci.cancel();
    }
}
