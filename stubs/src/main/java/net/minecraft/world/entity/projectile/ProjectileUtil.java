// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;
import java.util.function.Predicate;

public final class ProjectileUtil {

    private ProjectileUtil() {
    }

    /**
     * The nearest entity in {@code box} passing the filter whose box the segment from
     * {@code from} to {@code to} meets within {@code maxDistanceSqr} of {@code from}, or null.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult found = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB hull = entity.getBoundingBox();
            Optional<Vec3> at = hull.contains(from) ? Optional.of(from) : hull.clip(from, to);
            if (at.isEmpty()) continue;
            double d = from.distanceToSqr(at.get());
            if (d < best) {
                best = d;
                found = new EntityHitResult(entity, at.get());
            }
        }
        return found;
    }
}
