// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

/** Finds where a player spawns in a level. */
public final class PlayerSpawnFinder {

    private PlayerSpawnFinder() {
    }

    /** Where a player spawns near the world spawn: the candidate column, then the height fixed up. */
    public static Vec3 findSpawn(ServerLevel level, BlockPos spawn) {
        BlockPos candidate = getLevelRespawnPos(level, spawn.getX(), spawn.getZ());
        return fixupSpawnHeight(level, candidate == null ? spawn : candidate);
    }

    /** The block above the highest solid block of the column, or null when the column is empty. */
    static BlockPos getLevelRespawnPos(ServerLevel level, int x, int z) {
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return pos.above();
        }
        return null;
    }

    /** Moves up until the feet and head are free. */
    static Vec3 fixupSpawnHeight(CollisionGetter getter, BlockPos pos) {
        BlockPos at = pos;
        while (!getter.getBlockState(at).isAir() || !getter.getBlockState(at.above()).isAir()) at = at.above();
        return Vec3.atBottomCenterOf(at);
    }
}
