package cyou.rimuru.rimulib.mc1201.bulwark;

import net.minecraft.world.phys.Vec3;

/**
 * Something aimed at the ground: where it lands, which way it travels, how
 * wide it is, its colour, and its lead and duration in ticks.
 */
public record Threat(String source, Kind kind, Vec3 at, Vec3 dir,
                     double radius, int argb, int lead, int duration) {

    /** The kinds of threat; the kind decides how reach is measured. */
    public enum Kind {
        /** From above, down a column: reach is measured horizontally. */
        COLUMN,
        /** Along a ray from the point in the threat's direction. */
        BOLT,
        /** At a point: reach is measured in three dimensions. */
        BLAST,
        /** Something falling onto a point: reach is measured horizontally. */
        FALLING,
        /** A carve posted by {@code Bulwark.cut}: reach is measured horizontally. */
        CUT
    }

    /** A threat with no direction. */
    public static Threat at(String source, Kind kind, Vec3 at, double radius,
                            int argb, int lead, int duration) {
        // A zero direction makes a BOLT fall back to a sphere test in Bulwark.reaches.
        return new Threat(source, kind, at, Vec3.f_82478_, radius, argb, lead, duration);
    }
}
