package cyou.rimuru.rimulib.mc1201.bulwark;

/**
 * The shapes a ward can hold in answer to a threat.
 */
public sealed interface Shape
        permits Shape.Dome, Shape.Wall, Shape.Bowl, Shape.Everywhere {

    /** Stable wire code for the shape. */
    int kind();

    /** A dome of the given radius. */
    record Dome(double radius) implements Shape {
        /**
         * Kind numbers are sent in a byte, so they must stay stable and below 128.
         */
        @Override
        public int kind() {
            return 1;
        }
    }

    /**
     * A wall along a horizontal line: its facing normal, offset, half width,
     * height and depth.
     */
    record Wall(double nx, double nz, double offset, double halfWidth,
                double height, double depth) implements Shape {
        @Override
        public int kind() {
            return 2;
        }
    }

    /** A bowl of the given radius and lift. */
    record Bowl(double radius, double lift) implements Shape {
        @Override
        public int kind() {
            return 3;
        }
    }

    /** Everything: a hold with no shape; never sent to clients. */
    record Everywhere() implements Shape {
        @Override
        public int kind() {
            // Clients never receive 4; payload() filters Everywhere shapes out.
            return 4;
        }
    }
}
