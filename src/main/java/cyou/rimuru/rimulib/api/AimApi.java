package cyou.rimuru.rimulib.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Casting aim: where a cast lands for the player who works it, taken from
 * the way they are looking and dropped onto the ground.
 */
public final class AimApi {

    /**
     * Private so the class cannot be instantiated; it only groups static calls.
     */
    private AimApi() {
        // no instances; static facade only
    }

    /**
     * The point a cast should land for this player: a living entity in the
     * sight line if there is one, else the block surface looked at, else the
     * end of the gaze when looking down, else {@code fallback} blocks ahead
     * along the horizon. The returned height is the ground of that column.
     */
    public static Vec3 ground(ServerPlayer player, double range, double fallback) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The third argument, false, means fluids do not stop the ray, so water and lava are
        // looked through.
        HitResult hit = player.pick(range, 1.0F, false);
        Vec3 end = hit.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(range))
                : hit.getLocation();

        // A creature in the sight line is the intended mark.
        LivingEntity creature = creature(player, range);
        Vec3 point;
        if (creature != null) {
            point = creature.position();
        } else if (hit.getType() != HitResult.Type.MISS) {
            // Step a hair back off the surface hit so a face-on hit still
            // finds the open side of the block.
            point = end.subtract(look.scale(0.05));
        } else if (look.y < 0.0) {
            // Looking down with no block in reach: the end of the gaze.
            point = end;
        } else {
            // Level or above with no block in reach: go fallback blocks ahead
            // horizontally and drop from the top of the world.
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            // Looking almost straight up or down leaves a horizontal part shorter than 0.01, which
            // cannot be normalized reliably. In that case the point steps along +Z.
            flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
            // Starting at the top of the world lets groundBelow settle onto the highest ground in
            // that column.
            point = eye.add(flat.scale(fallback)).with(Direction.Axis.Y, level.getMaxY());
        }

        // X and Z pass through unrounded, and only the height is snapped to the ground.
        return new Vec3(point.x, groundBelow(level, point), point.z);
    }

    /**
     * The nearest living entity a ray between the player's eyes and their
     * aim meets, stopping at a block that comes first, or {@code null} if
     * there is none.
     */
    public static LivingEntity creature(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        HitResult hit = player.pick(range, 1.0F, false);
        Vec3 end = hit.getType() == HitResult.Type.MISS
                ? eye.add(player.getLookAngle().scale(range))
                : hit.getLocation();
        EntityHitResult found = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                entity -> entity instanceof LivingEntity && entity != player && entity.isAlive(),
                eye.distanceToSqr(end));
        return found != null && found.getEntity() instanceof LivingEntity living ? living : null;
    }

    // The Y just above the first solid block at or below the point in this
    // column, so a strike at the result rests on the ground.
    private static int groundBelow(Level level, Vec3 point) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        // x & 15 gives the column inside its chunk and also works for negative x. For example, x =
        // -1 gives 15 in the chunk at section coordinate -1.
        LevelChunk column = level.getChunk(
                SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // The scan never starts above one block over the heightmap top, which skips open sky.
        // Taking the minimum with the point's own Y keeps a point under an overhang below that
        // overhang.
        int y = Math.min(Mth.floor(point.y),
                column.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // If no opaque block is found all the way down, the result is the level's minimum Y.
        while (y > level.getMinY()
                && !Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque()
                        .test(column.getBlockState(cursor.set(x, y - 1, z)))) {
            y--;
        }
        return y;
    }
}
