package cyou.rimuru.rimulib.mc1211.client.cinematic;

import net.minecraft.world.phys.Vec3;

/**
 * What a cutscene's camera frames: where it stands, what to aim at and which
 * way "forward" points.
 */
public interface Subject {
    /**
     * The subject's foot position, blended between ticks by partial.
     */
    Vec3 feet(float partial);

    /** Where the camera frames. */
    Vec3 target();

    /** Horizontal forward, the axis shots swing around. */
    Vec3 forward();

    /**
     * 1.62 blocks over the feet, the standing eye height.
     */
    default Vec3 eye(float partial) { return feet(partial).add(0, 1.62, 0); }

    /** The body point frames are built around. Defaults to the feet. */
    default Vec3 anchor(float partial) { return feet(partial); }

    /** Horizontal right, against {@link #forward}. */
    default Vec3 right() {
        Vec3 f = forward();
        // Forward turned a quarter turn in the horizontal plane; forward (0,0,1) gives right
        // (-1,0,0). A level forward gives a level right of the same length.
        return new Vec3(-f.z, 0, f.x);
    }

    /**
     * A camera position in this subject's own frame: {@code side} along its
     * right, {@code up} overhead, {@code back} along its forward.
     */
    default Vec3 frame(Vec3 anchor, double side, double up, double back) {
        Vec3 f = forward();
        Vec3 r = right();
        // Vertical offset is added straight to y, so up is unaffected by forward; forward is
        // assumed level and unit length for side and back to be in blocks.
        return anchor.add(r.x * side + f.x * back, up, r.z * side + f.z * back);
    }

    /**
     * A camera position around the target, with forward taken from the feet
     * toward the target: {@code side} along its right, {@code up} overhead,
     * {@code back} out behind the target. Falls back to {@link #forward} when
     * the target is straight above or below the feet.
     */
    default Vec3 aroundTarget(float partial, double side, double up, double back) {
        Vec3 anchor = target();
        Vec3 away = anchor.subtract(feet(partial));
        Vec3 f = new Vec3(away.x, 0, away.z);
        // Under 0.01 blocks horizontal separation the direction is unreliable, so the subject's
        // own forward stands in.
        f = f.lengthSqr() < 1.0e-4 ? forward() : f.normalize();
        Vec3 r = new Vec3(-f.z, 0, f.x);
        // Back is subtracted, so a positive back places the camera on the feet's side of the
        // target.
        return anchor.add(r.x * side - f.x * back, up, r.z * side - f.z * back);
    }

    /** Whether this subject corrects camera poses through {@link #clear}. */
    default boolean clears() { return false; }

    /** Corrects {@code pose} for this subject. Defaults to returning it unchanged. */
    default CameraPose clear(CameraPose pose, float partial) {
        return pose;
    }

    /** {@code point} swung around {@code pivot} by {@code degrees}, staying level. */
    static Vec3 orbit(Vec3 point, Vec3 pivot, double degrees) {
        double rad = Math.toRadians(degrees);
        double dx = point.x - pivot.x;
        double dz = point.z - pivot.z;
        // A plain 2D rotation about the pivot in x and z; height is kept. Rotating (1,0) offset by
        // 90 degrees gives (0,1).
        return new Vec3(pivot.x + dx * Math.cos(rad) - dz * Math.sin(rad),
                point.y,
                pivot.z + dx * Math.sin(rad) + dz * Math.cos(rad));
    }
}
