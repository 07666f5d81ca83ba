// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Something blocks can be read from. */
public interface BlockGetter {

    BlockState getBlockState(BlockPos pos);

    /** The first block along the ray whose shape stops it, sampled every 0.05 blocks, or a miss. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (!context.getBlockShape(getBlockState(pos), this, pos).isEmpty()) return new BlockHitResult(at, pos);
        }
        return BlockHitResult.miss(context.getTo(), BlockPos.containing(context.getTo()));
    }
}
