package cyou.rimuru.rimulib.mc1211.bulwark;

/**
 * The geometry of blocked space, stated once for every check of a ward's shape.
 */
final class WardGeometry {
    private WardGeometry() {}

    /** Whether a column lies under the plane, at the ground it stands on. */
    static boolean footprint(int kind, double cx, double cz, double radius, double nx, double nz, double param, double depth, double x, double z) {
        double dx = x - cx;
        double dz = z - cz;
        // The everywhere kind covers every column whatever the centre.
        if (kind == WardInfo.EVERYWHERE) {
            return true;
        }
        if (kind == WardInfo.WALL) {
            // u is the distance along the outward normal, v the distance across it; a normalised
            // (nx, nz) is assumed for these to be in blocks.
            double u = dx * nx + dz * nz;
            double v = -dx * nz + dz * nx;
            // The wall's slab runs from param - depth up to param along the normal, and is 2 *
            // radius wide; bounds are strict, so edges count as outside.
            return u < param && u > param - depth && Math.abs(v) < radius;
        }
        // Dome and bowl share a circular footprint of the given radius.
        return dx * dx + dz * dz < radius * radius;
    }

    /** Whether a point sits below a plane. The everywhere kind shelters no point. */
    static boolean inside(int kind, double cx, double cy, double cz, double radius,
                          double nx, double nz, double param, double height, double depth,
                          double x, double y, double z) {
        // Checked before the footprint, which would otherwise accept every column for this kind.
        if (kind == WardInfo.EVERYWHERE) {
            return false;
        }
        if (!footprint(kind, cx, cz, radius, nx, nz, param, depth, x, z)) {
            return false;
        }
        if (kind == WardInfo.WALL) {
            // A wall shelters everything in its slab below centre height plus its height, with no
            // lower bound.
            return y < cy + height;
        }
        double dx = x - cx;
        double dz = z - cz;
        double lift = kind == WardInfo.BOWL ? param : 0;
        // The sphere's height above the centre at this column, raised by the bowl's lift; e.g.
        // radius 5 at 3 blocks out gives 4. max(0, ...) guards against tiny negatives from
        // rounding at the rim.
        return y < cy + lift + Math.sqrt(Math.max(0, radius * radius - dx * dx - dz * dz));
    }
}
