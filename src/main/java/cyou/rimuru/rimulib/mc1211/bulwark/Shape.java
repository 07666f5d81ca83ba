package cyou.rimuru.rimulib.mc1211.bulwark;

/**
 * The answer a ward gives a threat: the shape it holds for a while, measured from the ward's
 * centre.
 */
public sealed interface Shape permits Shape.Dome, Shape.Wall, Shape.Bowl, Shape.Everywhere {

    /** The wire discriminant: 1 dome, 2 wall, 3 bowl, 4 everywhere. */
    int kind();

    /** A dome of {@code radius} around the ward. */
    record Dome(double radius) implements Shape { public int kind() { return 1; } }

    /**
     * A wall along the direction {@code (nx, nz)} at {@code offset} from the centre,
     * {@code halfWidth} to either side, with the given {@code height} and {@code depth}.
     */
    record Wall(double nx, double nz, double offset, double halfWidth,
                double height, double depth) implements Shape { public int kind() { return 2; } }

    /** A bowl of {@code radius} around the ward, raised by {@code lift} blocks. */
    record Bowl(double radius, double lift) implements Shape { public int kind() { return 3; } }

    /** Everywhere: covers the whole level, is not synced to clients and never shelters a point. */
    record Everywhere() implements Shape { public int kind() { return 4; } }
}
