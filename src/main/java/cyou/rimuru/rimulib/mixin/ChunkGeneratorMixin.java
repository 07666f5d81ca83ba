package cyou.rimuru.rimulib.mixin;

import com.mojang.datafixers.util.Pair;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_6880;
import net.minecraft.class_6885;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Any level with a shaper gets a null result at once, which callers read as nothing found; all
 * other levels run the normal search.
 */
@Mixin(class_2794.class)
public abstract class ChunkGeneratorMixin {

    // shaped worlds report no structure to locate
    @Inject(method = "method_12103", at = @At("HEAD"), cancellable = true)
    private void rimulib$none(class_3218 level, class_6885<class_3195> structures, class_2338 pos,
        int radius, boolean skipKnown, CallbackInfoReturnable<Pair<class_2338, class_6880<class_3195>>> cir) {
        if (WorldShapes.shaper(level) != null) {
            // Setting the return value cancels the search before it starts, so radius and
            // skipKnown are never read.
            cir.setReturnValue(null);
        }
    }
}
