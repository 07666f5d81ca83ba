package cyou.rimuru.rimulib.mc1211.bulwark;

import net.minecraft.world.phys.Vec3;

/**
 * One threat, as a ward sees it.
 *
 * @param source  namespace of whoever casts the threat; a ward does not sense its own
 * @param kind    how the strike comes, which decides how its reach is measured
 * @param at      where the reach is measured from
 * @param dir     for {@link Kind#BOLT}: the way the bolt flies; {@link Vec3#ZERO} when there is no trajectory
 * @param radius  how large the strike is, in blocks
 * @param argb    the tint of the danger
 * @param lead    ticks between the cast and the arrival
 * @param duration ticks the strike lasts after the arrival
 */
public record Threat(String source, Kind kind, Vec3 at, Vec3 dir, double radius, int argb, int lead, int duration) {

    /**
     * How the strike comes.
     *
     * <ul>
     *   <li>{@link #COLUMN} - lands at the point, measured horizontally.</li>
     *   <li>{@link #BOLT} - flies along {@code dir} from {@code at}.</li>
     *   <li>{@link #BLAST} - spreads from the point in every direction, measured in three dimensions.</li>
     *   <li>{@link #FALLING} - comes from above, measured horizontally.</li>
     *   <li>{@link #CUT} - a cut announced through {@link Bulwark#cut}.</li>
     * </ul>
     */
    public enum Kind { COLUMN, BOLT, BLAST, FALLING, CUT }

    /**
     * A threat landing at a point, with no trajectory.
     *
     * @param argb the tint of the danger
     */
    public static Threat at(String source, Kind kind, Vec3 at, double radius, int argb, int lead, int duration) {
        // dir is ZERO, so a BOLT made here is measured as a blast.
        return new Threat(source, kind, at, Vec3.ZERO, radius, argb, lead, duration);
    }
}
