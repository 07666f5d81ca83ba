/*
 * Raises the float that method_3313 of class_765 reads from comp_656 to at least the
 * ClientShapes.ambient value for the current client world; this only runs on the client.
 */
package cyou.rimuru.rimulib.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import cyou.rimuru.rimulib.client.world.ClientShapes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Environment(EnvType.CLIENT)
@Mixin(class_765.class)
public abstract class LightTextureMixin {
    @ModifyExpressionValue(
        method = "method_3313",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2874;comp_656()F")
    )
    private float rimulib$soft(float vanillaValue) {
        // Math.max only lifts the value: with ambient 0.2, a vanilla 0.5 stays 0.5, while a
        // vanilla 0.0 becomes 0.2.
        return Math.max(vanillaValue, ClientShapes.ambient(class_310.method_1551().field_1687));
    }
}
