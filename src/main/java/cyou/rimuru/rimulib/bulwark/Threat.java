/*
 * Describes an incoming danger passed to Bulwark.warn: which namespace raised it, its kind,
 * position, direction, radius, colour, and ticks of lead and duration.
 */
package cyou.rimuru.rimulib.bulwark;

import net.minecraft.world.phys.Vec3;

public record Threat(String source, Kind kind, Vec3 at, Vec3 dir,
                     double radius, int argb, int lead, int duration) {

    public enum Kind {
        COLUMN,
        BOLT,
        BLAST,
        FALLING,
        CUT
    }

    /**
     * Gives the threat no direction, so the bolt reach check treats it as a sphere.
     */
    public static Threat at(String source, Kind kind, Vec3 at, double radius,
                            int argb, int lead, int duration) {
        return new Threat(source, kind, at, Vec3.ZERO, radius, argb, lead, duration);
    }
}
