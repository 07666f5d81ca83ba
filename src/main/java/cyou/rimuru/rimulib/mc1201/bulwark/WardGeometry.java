package cyou.rimuru.rimulib.mc1201.bulwark;

/**
 * The shared rule for which columns and points a raised shape covers. Integer block positions
 * are sampled at their centres.
 */
final class WardGeometry {

    private WardGeometry() {
    }

    /** Does the shape's footprint claim this column centre? */
    static boolean footprint(int kind, double cx, double cz, double radius,
                             double nx, double nz, double param, double depth,
                             double x, double z) {
        // Offsets are taken before the kind test, though EVERYWHERE does not use them.
        double dx = x - cx;
        double dz = z - cz;
        if (kind == WardInfo.EVERYWHERE) {
            return true;
        }
        if (kind == WardInfo.WALL) {
            // u runs along the wall's normal and v across it; the slab covers normal distances
            // strictly between param minus depth and param, and less than radius to either side.
            double u = dx * nx + dz * nz;
            double v = -dx * nz + dz * nx;
            return u < param && u > param - depth && Math.abs(v) < radius;
        }
        // Domes and bowls share a round footprint; the edge itself is outside.
        return dx * dx + dz * dz < radius * radius;
    }

    /**
     * Does the shape enclose the point? {@link WardInfo#EVERYWHERE} never encloses anything;
     * walls stand up to their height, domes and bowls up to their spherical cap.
     */
    static boolean inside(int kind, double cx, double cy, double cz, double radius,
                          double nx, double nz, double param, double height, double depth,
                          double x, double y, double z) {
        if (kind == WardInfo.EVERYWHERE || !footprint(kind, cx, cz, radius, nx, nz, param, depth, x, z)) {
            return false;
        }
        if (kind == WardInfo.WALL) {
            // A wall has no floor test: any point below its top in the footprint is inside.
            return y < cy + height;
        }
        double dx = x - cx;
        double dz = z - cz;
        double lift = kind == WardInfo.BOWL ? param : 0; // the bowl's cap is raised by its lift
        // The cap height is clamped at zero so a point at the rim never takes a square root of a
        // negative.
        return y < cy + lift + Math.sqrt(Math.max(0, radius * radius - dx * dx - dz * dz));
    }
}
