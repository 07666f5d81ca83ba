package cyou.rimuru.rimulib.mc1201.api;

import cyou.rimuru.rimulib.mc1201.bulwark.Bulwark;
import cyou.rimuru.rimulib.mc1201.bulwark.Shape;
import cyou.rimuru.rimulib.mc1201.bulwark.Threat;
import cyou.rimuru.rimulib.mc1201.bulwark.Ward;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Public entry point for wards. Calls delegate to {@link Bulwark}, {@link Threat} and
 * {@link Shape}.
 */
public final class WardApi {

    private WardApi() {}

    /** Raises a ward for {@code owner} at {@code centre}. */
    public static Ward raise(ServerLevel level, UUID owner, Vec3 centre, double senseRadius, Bulwark.Listener listener) {
        return Bulwark.raise(level, owner, centre, senseRadius, listener);
    }

    /** Builds a {@link Threat} from the arguments and warns with it. */
    public static boolean warn(ServerLevel level, String modId, Threat.Kind kind, Vec3 at, double radius, int argb, int lead, int duration) {
        // Builds the Threat through Threat.at, then goes through the same Bulwark.warn as the
        // overload that takes a Threat.
        return Bulwark.warn(level, Threat.at(modId, kind, at, radius, argb, lead, duration));
    }

    public static boolean warn(ServerLevel level, Threat threat) {
        return Bulwark.warn(level, threat);
    }

    public static Shape dome(double radius) {
        // Each shape factory returns a new instance on every call. Arguments are passed through
        // unchanged.
        return new Shape.Dome(radius);
    }

    public static Shape wall(double nx, double nz, double offset, double halfWidth, double height, double depth) {
        // The arguments go to Shape.Wall in the same order.
        return new Shape.Wall(nx, nz, offset, halfWidth, height, depth);
    }

    public static Shape bowl(double radius, double lift) {
        return new Shape.Bowl(radius, lift);
    }

    public static Shape everywhere() {
        // Takes no arguments.
        return new Shape.Everywhere();
    }
}
