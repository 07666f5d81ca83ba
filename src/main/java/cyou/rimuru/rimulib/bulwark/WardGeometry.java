package cyou.rimuru.rimulib.bulwark;

/**
 * The one statement of what each shape covers, shared by every {@link WardInfo}.
 */
final class WardGeometry {
    private WardGeometry() {}

    /** The footprint test, in the frame shared with {@link WardInfo}. */
    static boolean footprint(int kind, double cx, double cz, double radius, double nx, double nz,
                              double param, double depth, double x, double z) {
        double dx = x - cx;
        double dz = z - cz;
        if (kind == WardInfo.EVERYWHERE) {
            return true;
        }
        if (kind == WardInfo.WALL) {
            // u runs along the normal (nx, nz), and v runs along the wall. With normal (1, 0),
            // param 3 and depth 1, covered u lies strictly between 2 and 3, with |v| under radius.
            double u = dx * nx + dz * nz;
            double v = -dx * nz + dz * nx;
            return u < param && u > param - depth && Math.abs(v) < radius;
        }
        // DOME and BOWL share this circle. The inequality is strict, so a point on the rim is
        // outside.
        return dx * dx + dz * dz < radius * radius;
    }

    /** The containment test, in the frame shared with {@link WardInfo}. */
    static boolean inside(int kind, double cx, double cy, double cz, double radius, double nx,
                           double nz, double param, double height, double depth, double x, double y, double z) {
        // EVERYWHERE covers every footprint but contains nothing.
        if (kind == WardInfo.EVERYWHERE) {
            return false;
        }
        if (!footprint(kind, cx, cz, radius, nx, nz, param, depth, x, z)) {
            return false;
        }
        if (kind == WardInfo.WALL) {
            // A wall has no lower bound; anything below its top is inside.
            return y < cy + height;
        }
        double dx = x - cx;
        double dz = z - cz;
        double lift = kind == WardInfo.BOWL ? param : 0;
        // With radius 5 and a point 3 out, the cap stands 4 above cy (sqrt(25 - 9)), plus lift for
        // a BOWL.
        return y < cy + lift + Math.sqrt(Math.max(0, radius * radius - dx * dx - dz * dz));
    }
}
