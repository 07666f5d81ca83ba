package cyou.rimuru.rimulib.mc1201.bulwark;

/**
 * A flattened snapshot of one held shape: a runtime handle plus geometry, colour and remaining
 * ticks. Immutable; build a new one instead of mutating.
 * <p>
 * Shapes are described by {@link #kind} rather than as shapes. {@link #EVERYWHERE} carries no
 * geometry; {@link #DOME} uses only {@code radius}; {@link #BOWL} uses {@code radius} and
 * {@code param}.
 *
 * @param kind one of {@link #DOME} {@link #WALL} {@link #BOWL} {@link #EVERYWHERE}
 * @param argb ARGB colour of the shell
 * @see Ward
 * @see WardGeometry#inside
 */
public record WardInfo(int id, String owner, int kind,
                       double x, double y, double z,
                       float radius,     // DOME: radius. WALL: half-width. BOWL: radius
                       float nx, float nz, // WALL: unit normal
                       float param,      // WALL: offset from the centre. BOWL: lift
                       float height,     // WALL: shell height
                       float depth,      // WALL: shell front-to-back depth
                       int argb,         // colour of the shell
                       int ticks         // ticks left on the ward
) {
    /**
     * Any shape that is not a wall, bowl or dome is flattened as EVERYWHERE.
     */
    public static final int DOME = 1, WALL = 2, BOWL = 3, EVERYWHERE = 4;

    public static final int MAX = 8;

    /** Flattens a {@link Shape}: {@code kind} decides which fields are live, the rest stay zeroed. */
    public static WardInfo of(int id, String owner, Shape shape, double x, double y, double z,
                              int argb, int ticks) {
        // Wall is tested before Bowl and Dome, so if one shape type matches more than one of
        // these, the earlier branch decides.
        if (shape instanceof Shape.Wall w) {
            return new WardInfo(id, owner, WALL, x, y, z, (float) w.halfWidth(),
                    (float) w.nx(), (float) w.nz(), (float) w.offset(),
                    (float) w.height(), (float) w.depth(), argb, ticks);
        }
        if (shape instanceof Shape.Bowl b) {
            return new WardInfo(id, owner, BOWL, x, y, z, (float) b.radius(),
                    0, 0, (float) b.lift(), 0, 0, argb, ticks);
        }
        if (shape instanceof Shape.Dome d) {
            return new WardInfo(id, owner, DOME, x, y, z, (float) d.radius(),
                    0, 0, 0, 0, 0, argb, ticks);
        }
        // EVERYWHERE keeps the position but zero geometry; the geometry rules treat it as covering
        // every column and enclosing no point.
        return new WardInfo(id, owner, EVERYWHERE, x, y, z, 0, 0, 0, 0, 0, 0, argb, ticks);
    }

    /** Does the shape enclose this point? */
    public boolean shelters(double px, double py, double pz) {
        return WardGeometry.inside(kind, x, y, z, radius, nx, nz, param, height, depth, px, py, pz);
    }

    /** Does the shape's footprint claim this block column? */
    public boolean spares(int bx, int bz) {
        // Block columns are sampled at their centre, so column 3 is tested at x 3.5.
        return WardGeometry.footprint(kind, x, z, radius, nx, nz, param, depth, bx + 0.5, bz + 0.5);
    }

    /** The same shell with a different number of ticks left. */
    public WardInfo ticked(int left) {
        return new WardInfo(id, owner, kind, x, y, z, radius, nx, nz, param, height, depth, argb, left);
    }
}
