package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.class_2338;
import net.minecraft.class_2500;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2500.class)
public abstract class SpreadingSnowyDirtBlockMixin {
    /**
     * Injecting at HEAD lets the cancel stop method_9514 before any vanilla code runs.
     */
    @Inject(method = "method_9514", at = @At("HEAD"), cancellable = true)
    private void rimulib$keep(class_2680 state, class_3218 level, class_2338 pos, class_5819 random, CallbackInfo ci) {
        // Levels where inverted is false fall through and run vanilla unchanged.
        if (WorldShapes.inverted(level)) {
            ci.cancel();
        }
    }
}
