package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.class_1948;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1948.class)
public abstract class NaturalSpawnerMixin {

    @Inject(method = "method_27821", at = @At("HEAD"), cancellable = true)
    private static void rimulib$quiet(class_3218 level, class_2818 chunk,
        class_1948.class_5262 state, boolean friendlies, boolean enemies,
        boolean persistent, CallbackInfo ci) {
        // Each skipped call is reported to WorldShapes.heldSpawn before cancelling, so none of the
        // method body runs for this chunk.
        if (!WorldShapes.spawning(level)) {
            WorldShapes.heldSpawn();
            ci.cancel();
        }
    }
}
