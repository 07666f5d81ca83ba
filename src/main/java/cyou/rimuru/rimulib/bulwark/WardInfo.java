package cyou.rimuru.rimulib.bulwark;

/**
 * One ward as flat numbers: its id, its owner's namespace, its shape baked into a {@code kind}
 * and a few parameters around a centre, its colour and ticks left. {@link #shelters} and
 * {@link #spares} test against it without matching on a shape type.
 */
public record WardInfo(int id, String owner, int kind, double x, double y, double z, float radius,
                        float nx, float nz, float param, float height, float depth, int argb,
                        int ticks) {
    /**
     * Kind codes as stored in kind. of() maps each Shape to one of them.
     */
    public static final int DOME = 1;
    public static final int WALL = 2;
    public static final int BOWL = 3;
    /** The shape with no limits: its footprint covers everything, but it shelters nothing. */
    public static final int EVERYWHERE = 4;

    public static final int MAX = 8;

    /** Bakes a shape into flat numbers around the given centre. */
    public static WardInfo of(int id, String owner, Shape shape, double x, double y, double z, int argb, int ticks) {
        // Dimensions are narrowed to float here. Any other shape, or null, bakes as EVERYWHERE.
        if (shape instanceof Shape.Wall w) {
            return new WardInfo(id, owner, WALL, x, y, z, (float) w.halfWidth(),
                    (float) w.nx(), (float) w.nz(), (float) w.offset(), (float) w.height(), (float) w.depth(), argb, ticks);
        }
        if (shape instanceof Shape.Bowl b) {
            return new WardInfo(id, owner, BOWL, x, y, z, (float) b.radius(), 0, 0, (float) b.lift(), 0, 0, argb, ticks);
        }
        if (shape instanceof Shape.Dome d) {
            return new WardInfo(id, owner, DOME, x, y, z, (float) d.radius(), 0, 0, 0, 0, 0, argb, ticks);
        }
        return new WardInfo(id, owner, EVERYWHERE, x, y, z, 0, 0, 0, 0, 0, 0, argb, ticks);
    }

    /** Whether this space contains the point. */
    public boolean shelters(double px, double py, double pz) {
        // Uses the baked float fields, not the original Shape.
        return WardGeometry.inside(kind, x, y, z, radius, nx, nz, param, height, depth, px, py, pz);
    }

    /** Whether the block column at {@code bx, bz} lies in this space's footprint. */
    public boolean spares(int bx, int bz) {
        // Tests the block's centre, so block 4 is tested at 4.5.
        return WardGeometry.footprint(kind, x, z, radius, nx, nz, param, depth, bx + 0.5, bz + 0.5);
    }

    /** A copy with the ticks left set to {@code left}. */
    public WardInfo ticked(int left) {
        // Only the tick count changes; all geometry is carried over.
        return new WardInfo(id, owner, kind, x, y, z, radius, nx, nz, param, height, depth, argb, left);
    }
}
