package cyou.rimuru.rimulib.mc1211.bulwark;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A ward's authored state. Changes are reported to the {@link Bulwark} registry; {@link #lower() lower}
 * ends this ward for good.
 *
 * <p>A ward is a <em>sense</em> — a centre and radius — plus any number of <em>holds</em>, each a
 * {@link Shape} of sheltered space around the centre.</p>
 */
public final class Ward {
    final UUID owner;
    final String namespace;
    final Bulwark.Listener listener;
    ServerLevel level;
    Vec3 centre;
    double sense;
    boolean lowered;

    /** A held plane: its id, shape, colour and end tick ({@code -1} for none). */
    record Hold(int id, Shape shape, int argb, long until) {}

    final List<Hold> holds = new ArrayList<>();

    Ward(ServerLevel level, UUID owner, String namespace, Vec3 centre, double sense, Bulwark.Listener listener) {
        this.level = level;
        this.owner = owner;
        this.namespace = namespace;
        this.centre = centre;
        this.sense = sense;
        this.listener = listener;
    }

    public UUID owner() {
        return owner;
    }

    public String namespace() {
        return namespace;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 centre() {
        return centre;
    }

    public double senseRadius() {
        return sense;
    }

    /** Re-centres on the warded thing. Cheap to call every tick; only motion is reported as a change. */
    public Ward sense(Vec3 at, double radius) {
        return sense(level, at, radius);
    }

    /**
     * Re-centres, possibly in another dimension. A move is reported as a change only while something
     * is held.
     */
    public Ward sense(ServerLevel at, Vec3 to, double radius) {
        // Any change of level counts as a move; within one level the centre must shift by more
        // than 0.01 blocks (squared distance above 1.0e-4), so jitter from per-tick calls is not
        // reported.
        boolean moved = at != level || to.distanceToSqr(centre) > 1.0e-4;
        level = at;
        centre = to;
        sense = radius;
        // An empty ward has nothing to redraw, so a move alone stays silent; the new centre is
        // still stored for the next hold.
        if (moved && !holds.isEmpty()) Bulwark.changed();
        return this;
    }

    /** Holds a plane. A repeat of the same shape re-takes it; nothing stacks. */
    public Ward hold(Shape shape, int ticks) {
        return hold(shape, ticks, -1);
    }

    public Ward hold(Shape shape, int ticks, int argb) {
        if (lowered || shape == null) return this;
        long now = level.getServer().getTickCount();
        // Zero or negative ticks mean no end, stored as -1; otherwise the end is absolute, e.g.
        // tick 1000 plus 40 gives 1040.
        long until = ticks <= 0 ? -1L : now + ticks;
        for (int i = 0; i < holds.size(); i++) {
            Hold h = holds.get(i);
            if (h.shape().equals(shape)) {
                // Re-taking never shortens a hold: if either side has no end the result has none,
                // else the later end wins (1040 and 1100 keep 1100).
                long keep = h.until() < 0 || until < 0 ? -1L : Math.max(h.until(), until);
                // The id is kept so the client sees the same plane updated rather than a new one;
                // the colour is replaced.
                holds.set(i, new Hold(h.id(), shape, argb, keep));
                Bulwark.changed();
                return this;
            }
        }
        // A fresh id is drawn only for a shape not already held, so holds never contain two equal
        // shapes.
        holds.add(new Hold(Bulwark.nextId(), shape, argb, until));
        Bulwark.changed();
        return this;
    }

    /** Lowers every plane. */
    public void release() {
        if (!holds.isEmpty()) {
            holds.clear();
            Bulwark.changed();
        }
    }

    /** Lowers one kind of plane — {@code release(Shape.Bowl.class)} keeps the dome. */
    public void release(Class<? extends Shape> kind) {
        if (holds.removeIf(h -> kind.isInstance(h.shape()))) Bulwark.changed();
    }

    /** Lowers the ward for good, dropping every plane and telling the registry. */
    public void lower() {
        // Lowering is one-way and idempotent; the registry hears about it only once, and hold()
        // ignores a lowered ward.
        if (lowered) return;
        lowered = true;
        holds.clear();
        Bulwark.lowered(this);
    }

    public boolean lowered() {
        return lowered;
    }

    /** Whether any plane is held at all. */
    public boolean holding() {
        return !holds.isEmpty();
    }

    /** The held shapes. */
    public List<Shape> held() {
        // A new list of the shapes, so callers cannot add or drop holds through it.
        List<Shape> out = new ArrayList<>();
        for (Hold h : holds) out.add(h.shape());
        return out;
    }

    /** Whether a point is already sheltered — inside any held plane. */
    public boolean shelters(Vec3 p) {
        for (Hold h : holds) {
            // Goes through the same flattened record the client receives, so server and client
            // agree on sheltering, including float rounding of shape fields.
            if (WardInfo.of(h.id(), namespace, h.shape(), centre.x, centre.y, centre.z, h.argb(), 0).shelters(p.x, p.y, p.z))
                return true;
        }
        return false;
    }
}
