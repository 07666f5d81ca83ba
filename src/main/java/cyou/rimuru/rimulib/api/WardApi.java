/*
 * Static pass-through to the bulwark package: raising a ward and posting threat warnings both go
 * to Bulwark, while the shape factories construct Shape variants directly.
 */
package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.bulwark.Shape;
import cyou.rimuru.rimulib.bulwark.Threat;
import cyou.rimuru.rimulib.bulwark.Ward;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Wards, threat warnings, and ward shapes. */
public final class WardApi {

    private WardApi() {
        // no instances; static facade only
    }

    /**
     * Passes every argument to Bulwark.raise unchanged and returns the Ward it makes.
     */
    public static Ward raise(ServerLevel level, UUID owner, Vec3 centre,
            double senseRadius, Bulwark.Listener listener) {
        return Bulwark.raise(level, owner, centre, senseRadius, listener);
    }

    public static boolean warn(ServerLevel level, String modId, Threat.Kind kind,
            Vec3 at, double radius, int argb, int lead, int duration) {
        // Builds the threat with Threat.at from the loose arguments, then uses the same
        // Bulwark.warn as the overload below, returning whatever it reports.
        return Bulwark.warn(level, Threat.at(modId, kind, at, radius, argb, lead, duration));
    }

    public static boolean warn(ServerLevel level, Threat threat) {
        return Bulwark.warn(level, threat);
    }

    public static Shape dome(double radius) {
        return new Shape.Dome(radius);
    }

    public static Shape wall(double nx, double nz, double offset, double halfWidth,
            double height, double depth) {
        return new Shape.Wall(nx, nz, offset, halfWidth, height, depth);
    }

    public static Shape bowl(double radius, double lift) {
        return new Shape.Bowl(radius, lift);
    }

    /**
     * Each call constructs a new Everywhere; no shared instance is kept.
     */
    public static Shape everywhere() {
        return new Shape.Everywhere();
    }
}
