package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.Regen;

import net.minecraft.class_3215;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_3215.class)
public abstract class ServerChunkCacheMixin {

    @Shadow
    @Final
    public class_3218 field_13945;

    /**
     * Only the method_17298 call inside close is redirected; the rest of close still runs for
     * discarded levels.
     */
    @Redirect(method = "close", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_3215;method_17298(Z)V"))
    private void rimulib$discard(class_3215 cache, boolean keepData) {
        // a level being discarded is closed without saving its chunks
        if (!Regen.discarding(field_13945)) {
            // Other levels pass keepData through unchanged.
            cache.method_17298(keepData);
        }
    }
}
