package cyou.rimuru.rimulib.client.cinematic;

import net.minecraft.world.phys.Vec3;

/**
 * Something a camera can frame. {@link #feet}, {@link #target} and
 * {@link #forward} must be provided; every other method has a default.
 */
public interface Subject {

    /** Feet at {@code partialTick}. */
    Vec3 feet(float partialTick);

    /** The point the subject is looking at. */
    Vec3 target();

    /** Unit facing, horizontal. */
    Vec3 forward();

    /** Eye point: a player's eye height above the feet. */
    default Vec3 eye(float partialTick) {
        return feet(partialTick).add(0, 1.62, 0);
    }

    /** The point cameras are placed around; the feet by default. */
    default Vec3 anchor(float partialTick) {
        return feet(partialTick);
    }

    /** Horizontal right hand of the facing. */
    default Vec3 right() {
        Vec3 f = forward();
        // Turning the facing a quarter turn in XZ keeps it unit length; a facing of (0, 0, 1)
        // gives a right of (-1, 0, 0).
        return new Vec3(-f.z, 0, f.x);
    }

    /** Put a camera on the facing axes: {@code r} right of it, {@code u} above
     *  the anchor, {@code f} along it. */
    default Vec3 frame(Vec3 anchor, double r, double u, double f) {
        Vec3 fw = forward();
        Vec3 rt = right();
        // Height is added straight to the anchor's y, so {@code u} does not follow any pitch of
        // the facing.
        return anchor.add(rt.x * r + fw.x * f, u, rt.z * r + fw.z * f);
    }

    /**
     * A point around the target: {@code side} to the right, {@code up} above,
     * {@code back} behind it, measured along the horizontal direction from the
     * feet to the target. When the two nearly coincide, the facing is used.
     */
    default Vec3 aroundTarget(float partialTick, double side, double up, double back) {
        Vec3 t = target();
        Vec3 d = t.subtract(feet(partialTick));
        Vec3 fw = new Vec3(d.x, 0, d.z);
        // Below a squared horizontal distance of 1.0e-4 (about 0.01 blocks) the direction is too
        // short to normalize reliably, so the subject's own facing takes over.
        fw = fw.lengthSqr() < 1.0e-4 ? forward() : fw.normalize();
        Vec3 rt = new Vec3(-fw.z, 0, fw.x);
        // Back is subtracted along the direction, so a positive {@code back} puts the camera on
        // the feet's side of the target.
        return t.add(rt.x * side - fw.x * back, up, rt.z * side - fw.z * back);
    }

    /** Whether {@link #clear} should be consulted at all. Default {@code false}. */
    default boolean clears() {
        return false;
    }

    /** Adjust a camera pose for this subject; the default returns it unchanged. */
    default CameraPose clear(CameraPose pose, float partialTick) {
        return pose;
    }

    /** Rotate a point about a pivot on the XZ plane by {@code degrees}, keeping its height. */
    static Vec3 orbit(Vec3 point, Vec3 pivot, double degrees) {
        double a = Math.toRadians(degrees);
        double x = point.x - pivot.x;
        double z = point.z - pivot.z;
        // Standard counter-clockwise rotation in (x, z); rotating (1, 0) by 90 degrees about the
        // origin gives (0, 1).
        return new Vec3(pivot.x + x * Math.cos(a) - z * Math.sin(a), point.y,
                pivot.z + x * Math.sin(a) + z * Math.cos(a));
    }
}
