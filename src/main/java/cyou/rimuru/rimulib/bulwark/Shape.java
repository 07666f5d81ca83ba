/*
 * Closed set of shapes a ward listener can return; kind gives each one its WardInfo code, which
 * travels to clients and goes into the server-side clamps.
 */
package cyou.rimuru.rimulib.bulwark;

public sealed interface Shape permits Shape.Dome, Shape.Wall, Shape.Bowl, Shape.Everywhere {

    int kind();

    record Dome(double radius) implements Shape {
        @Override
        public int kind() {
            return WardInfo.DOME;
        }
    }

    record Wall(double nx, double nz, double offset, double halfWidth,
                double height, double depth) implements Shape {
        @Override
        public int kind() {
            return WardInfo.WALL;
        }
    }

    record Bowl(double radius, double lift) implements Shape {
        @Override
        public int kind() {
            return WardInfo.BOWL;
        }
    }

    /**
     * Covers the whole level; Bulwark never sends it to clients and never counts it as shelter.
     */
    record Everywhere() implements Shape {
        @Override
        public int kind() {
            return WardInfo.EVERYWHERE;
        }
    }
}
