/*
 * Stops random ticks of SpreadingSnowyDirtBlock in any server level that WorldShapes.inverted
 * reports true for, so none of its vanilla random-tick logic runs there; other levels tick
 * normally.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpreadingSnowyDirtBlock.class)
public abstract class SpreadingSnowyDirtBlockMixin {
    /**
     * Injecting at HEAD lets the cancel stop randomTick before any vanilla code runs.
     */
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void rimulib$keep(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        // The level is checked again on every random tick and the result is not cached, so each
        // tick follows the level's current answer.
        if (WorldShapes.inverted(level)) {
            ci.cancel();
        }
    }
}
