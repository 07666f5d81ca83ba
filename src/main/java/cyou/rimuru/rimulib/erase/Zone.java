package cyou.rimuru.rimulib.erase;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A region entities are tested against: a box for the broad phase, and an exact test
 * for each entity found in it.
 */
public interface Zone {

    /** The vertical extent of the boxes of ring-shaped zones, up and down. */
    double REACH = 4096d;

    /** The broad phase: a box covering the zone. */
    AABB bounds();

    /** The narrow phase: whether the entity falls inside. */
    boolean holds(Entity e);

    /** Entities whose hitbox comes within the radius of the centre. */
    static Zone sphere(Vec3 centre, double radius) {
        final AABB box = new AABB(
                centre.x - radius, centre.y - radius, centre.z - radius,
                centre.x + radius, centre.y + radius, centre.z + radius);
        // This measures to the nearest point of the hitbox, so a large entity counts while any
        // part is in range. For example, with radius 2, a hitbox whose near face is 1.5 away is
        // held.
        return of(box, e -> distanceSqr(e.getBoundingBox(), centre) <= radius * radius);
    }

    /** A ring with no hole. */
    static Zone column(Vec3 centre, double radius) {
        return ring(centre, 0, radius);
    }

    /** A vertical cylinder rising from the base to the given height. */
    static Zone cylinder(Vec3 base, double radius, double height) {
        final AABB box = new AABB(base.x - radius, base.y, base.z - radius,
                base.x + radius, base.y + height, base.z + radius);
        // The box handles height and flatSqr handles the radius, so the result is a true cylinder
        // rather than its box.
        return of(box, e -> box.intersects(e.getBoundingBox())
                && flatSqr(e.getBoundingBox(), base) <= radius * radius);
    }

    /**
     * A tall ring around the centre: entities whose hitbox reaches within the outer radius
     * and does not lie wholly inside the inner one, measured horizontally.
     */
    static Zone ring(Vec3 centre, double inner, double outer) {
        // The box spans from -REACH to REACH in absolute height, ignoring centre.y.
        final AABB box = new AABB(centre.x - outer, -REACH, centre.z - outer,
                centre.x + outer, REACH, centre.z + outer);
        return of(box, e -> {
            final AABB hull = e.getBoundingBox();
            // Squared horizontal distance to the nearest point of the hitbox.
            final double nearestSqr = flatSqr(hull, centre);
            // The farthest corner of the hitbox must reach past the hole.
            final double farthest = Math.hypot(
                    Math.max(Math.abs(hull.minX - centre.x), Math.abs(hull.maxX - centre.x)),
                    Math.max(Math.abs(hull.minZ - centre.z), Math.abs(hull.maxZ - centre.z)));
            // Example with centre (0, 0) and hull x from 1 to 2, z from -0.5 to 0.5: farthest is
            // hypot(2, 0.5), about 2.06. The entity is held for inner 2 but not for inner 3. With
            // inner 0 every entity within outer passes.
            return nearestSqr <= outer * outer && farthest >= inner;
        });
    }

    /**
     * A beam of the given radius along the segment between two points, measured from the
     * point on the segment nearest to the hitbox centre.
     */
    static Zone beam(Vec3 from, Vec3 to, double radius) {
        final AABB box = new AABB(from, to).inflate(radius);
        final Vec3 along = to.subtract(from);
        final double length = along.lengthSqr();
        return of(box, e -> {
            final AABB hull = e.getBoundingBox();
            final Vec3 mid = hull.getCenter();
            // A segment of near-zero length falls back to the start point, which avoids dividing
            // by length.
            final double t = length < 1e-9d ? 0d
                    : Math.max(0d, Math.min(1d, mid.subtract(from).dot(along) / length));
            return distanceSqr(hull, from.add(along.scale(t))) <= radius * radius;
        });
    }

    /** Entities whose hitbox intersects the box. */
    static Zone box(AABB box) {
        return of(box, e -> box.intersects(e.getBoundingBox()));
    }

    /** A zone from its broad phase and its narrow one. */
    static Zone of(AABB bounds, Predicate<Entity> rule) {
        return new Zone() {
            @Override
            public AABB bounds() {
                return bounds;
            }

            @Override
            public boolean holds(Entity e) {
                return rule.test(e);
            }
        };
    }

    /** This zone together with another. */
    default Zone or(Zone other) {
        final Zone self = this;
        // The broad phase is the smallest box containing both boxes.
        return of(bounds().minmax(other.bounds()), e -> self.holds(e) || other.holds(e));
    }

    /** Only what both zones hold. */
    default Zone and(Zone other) {
        final Zone self = this;
        // The broad phase is the overlap of both boxes.
        return of(bounds().intersect(other.bounds()), e -> self.holds(e) && other.holds(e));
    }

    /** Squared distance from a point to the hitbox, zero inside it. */
    private static double distanceSqr(AABB hull, Vec3 p) {
        // On each axis, both terms are at most zero when p lies within the hitbox's span, so that
        // axis adds nothing.
        final double dx = Math.max(Math.max(hull.minX - p.x, 0d), p.x - hull.maxX);
        final double dy = Math.max(Math.max(hull.minY - p.y, 0d), p.y - hull.maxY);
        final double dz = Math.max(Math.max(hull.minZ - p.z, 0d), p.z - hull.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /** {@link #distanceSqr} with height left out. */
    private static double flatSqr(AABB hull, Vec3 p) {
        final double dx = Math.max(Math.max(hull.minX - p.x, 0d), p.x - hull.maxX);
        final double dz = Math.max(Math.max(hull.minZ - p.z, 0d), p.z - hull.maxZ);
        return dx * dx + dz * dz;
    }
}
