// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid that flows: down into what it can replace, else out to the sides. */
public class FlowingFluid extends Fluid {

    protected void spread(ServerLevel level, BlockPos pos, BlockState state, FluidState fluid) {
        BlockPos below = pos.below();
        if (level.getBlockState(below).canBeReplaced(this)) {
            level.setBlockAndUpdate(below, state);
            return;
        }
        for (BlockPos side : new BlockPos[] {pos.north(), pos.south(), pos.east(), pos.west()}) {
            if (level.getBlockState(side).canBeReplaced(this)) level.setBlockAndUpdate(side, state);
        }
    }

    /** The fluid's tick at a position: it spreads. */
    public void tick(ServerLevel level, BlockPos pos, BlockState state, FluidState fluid) {
        spread(level, pos, state, fluid);
    }
}
