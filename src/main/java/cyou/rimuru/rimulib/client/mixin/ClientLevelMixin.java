/*
 * Replaces the result of cardinalLighting with a turned copy whenever ClientShapes marks this
 * level as inverted; otherwise the vanilla value passes through untouched. The two unique fields
 * form a one-entry cache keyed by the vanilla instance.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.world.ClientShapes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.CardinalLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns the cardinal lighting for levels {@link ClientShapes} reports as inverted, caching
 * the turned value for the last vanilla value seen.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

  @Unique
  private CardinalLighting rimulib$from;

  @Unique
  private CardinalLighting rimulib$turned;

  @Inject(method = "cardinalLighting", at = @At("RETURN"), cancellable = true)
  private void rimulib$turned(CallbackInfoReturnable<CardinalLighting> cir) {
    // Levels that are not inverted return before the cache is touched, so it only holds values
    // from inverted queries.
    if (!ClientShapes.inverted((ClientLevel) (Object) this)) {
      return;
    }
    CardinalLighting from = cir.getReturnValue();
    // This compares references, so a new value is built only when vanilla returns a different
    // instance; repeated queries with the same instance reuse the cached turned value.
    if (from != this.rimulib$from) {
      this.rimulib$from = from;
      this.rimulib$turned =
          new CardinalLighting(from.up(), from.down(), from.north(), from.south(), from.west(), from.east());
    }
    cir.setReturnValue(this.rimulib$turned);
  }
}
