package cyou.rimuru.rimulib.mc1211.bulwark;

/**
 * A ward as one flat record — the shape already worked out from the sender.
 *
 * <p>The fields a kind does not use stay zero.</p>
 *
 * @param owner the namespace that owns it
 * @param kind shape kind — {@code 1} dome (uses only {@code radius}), {@code 2} wall (centre at the
 *             held point, axis {@code nx,nz}, face {@code param} outward, {@code height}, {@code depth}),
 *             {@code 3} bowl ({@code radius}, lift {@code param}), {@code 4} everywhere
 * @param x centre x
 * @param y centre y
 * @param z centre z
 * @param radius blocked radius, or the wall's half-width
 * @param nx wall outward normal x
 * @param nz wall outward normal z
 * @param param bowl lift, or the wall's face
 * @param height wall height above the centre
 * @param depth how far behind its face the wall stands
 * @param argb field colour
 * @param ticks lifetime left
 */
public record WardInfo(int id, String owner, int kind, double x, double y, double z, float radius,
                       float nx, float nz, float param, float height, float depth, int argb, int ticks) {
    /** A dome; {@code radius} is its size. */
    public static final int DOME = 1;
    /** A wall through a point, standing outward. {@code radius} is the half-width. */
    public static final int WALL = 2;
    /** A spherical cap; {@code param} lifts its top. */
    public static final int BOWL = 3;
    /** Any other shape: every column is in its footprint, and no point is sheltered. */
    public static final int EVERYWHERE = 4;

    /**
     * Not used by the shown code.
     */
    public static final int MAX = 8;

    /** The shape already worked out from the sender, transport fields quantised to floats. */
    public static WardInfo of(int id, String owner, Shape shape, double x, double y, double z, int argb, int ticks) {
        // Each check goes from the most specific shape; anything not a wall, bowl or dome falls to
        // the everywhere kind with every geometry field zero.
        if (shape instanceof Shape.Wall w) {
            return new WardInfo(id, owner, WALL, x, y, z, (float) w.halfWidth(), (float) w.nx(), (float) w.nz(),
                    (float) w.offset(), (float) w.height(), (float) w.depth(), argb, ticks);
        }
        if (shape instanceof Shape.Bowl b) {
            return new WardInfo(id, owner, BOWL, x, y, z, (float) b.radius(), 0, 0, (float) b.lift(), 0, 0, argb, ticks);
        }
        if (shape instanceof Shape.Dome d) {
            return new WardInfo(id, owner, DOME, x, y, z, (float) d.radius(), 0, 0, 0, 0, 0, argb, ticks);
        }
        return new WardInfo(id, owner, EVERYWHERE, x, y, z, 0, 0, 0, 0, 0, 0, argb, ticks);
    }

    /** Whether a point is already sheltered — inside this plane. */
    public boolean shelters(double px, double py, double pz) {
        return WardGeometry.inside(kind, x, y, z, radius, nx, nz, param, height, depth, px, py, pz);
    }

    /** Whether a block column's centre lies within this plane's footprint. */
    public boolean spares(int bx, int bz) {
        // Block coordinates are shifted by 0.5 so the test uses the column's centre, not its
        // corner.
        return WardGeometry.footprint(kind, x, z, radius, nx, nz, param, depth, bx + 0.5, bz + 0.5);
    }

    /** Copy with the remaining lifetime folded in. */
    public WardInfo ticked(int left) {
        // Only the lifetime changes; id, shape and colour are carried over as they are.
        return new WardInfo(id, owner, kind, x, y, z, radius, nx, nz, param, height, depth, argb, left);
    }
}
