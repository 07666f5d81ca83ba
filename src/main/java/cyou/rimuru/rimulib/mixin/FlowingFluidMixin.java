package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In inverted levels a fluid does not spread while the block below it is free of fluid and replaceable by it. */
@Mixin(FlowingFluid.class)
public abstract class FlowingFluidMixin {

    @Inject(method = "spread", at = @At("HEAD"), cancellable = true)
    private void rimulib$hold(ServerLevel level, BlockPos pos, BlockState state, FluidState fluid, CallbackInfo ci) {
        // Outside inverted levels, spreading is vanilla.
        if (!WorldShapes.inverted(level)) return;
        BlockState under = level.getBlockState(pos.below());
        // Cancelling at the head skips the whole spread, sideways flow included. The fluid waits
        // while the space below is open. Once it rests on fluid or a non-replaceable block, it
        // spreads normally.
        if (under.getFluidState().isEmpty() && under.canBeReplaced(fluid.getType())) ci.cancel();
    }
}
