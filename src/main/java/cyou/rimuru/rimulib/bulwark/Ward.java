package cyou.rimuru.rimulib.bulwark;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * One caster's shelter: a level and centre it stands at, a sense radius, and the Shapes it
 * {@link #hold holds}.
 */
public final class Ward {
    /** A held shape, its color, and the tick it times out on (-1 for until released). */
    record Hold(int id, Shape shape, int argb, long until) {}

    /**
     * At most one hold per equal shape, because hold() renews an equal shape in place rather than
     * adding it. Each hold keeps the id it was first given.
     */
    final List<Hold> holds = new ArrayList<>();
    final UUID owner;
    final String namespace;
    /** The level the ward stands in. */
    ServerLevel level;
    /** The point the ward turns on. */
    Vec3 centre;
    /** How far it reaches to hear a hit. */
    double sense;
    final Bulwark.Listener listener;
    /**
     * Set only by lower() and never cleared, so once lowered, hold() ignores every later call.
     */
    boolean lowered;

    Ward(ServerLevel level, UUID owner, String namespace, Vec3 centre, double sense, Bulwark.Listener listener) {
        this.level = level;
        this.owner = owner;
        this.namespace = namespace;
        this.centre = centre;
        this.sense = sense;
        this.listener = listener;
    }

    /** The caster it answers for. */
    public UUID owner() {
        return owner;
    }

    /** The namespace its shapes answer to. */
    public String namespace() {
        return namespace;
    }

    /** The level the ward stands in, kept current by {@link #sense}. */
    public ServerLevel level() {
        return level;
    }

    /** The point it turns on, where it was last sensed. */
    public Vec3 centre() {
        return centre;
    }

    /** How far it reaches to hear a hit. */
    public double senseRadius() {
        return sense;
    }

    /**
     * Moves the ward's centre and sense radius within its current level. Returns itself, so
     * calls chain.
     */
    public Ward sense(Vec3 at, double radius) {
        return sense(level, at, radius);
    }

    /** As {@link #sense(Vec3, double)}, for a caster who may have changed level. */
    public Ward sense(ServerLevel at, Vec3 to, double radius) {
        // A change of level counts by reference. Otherwise the centre must shift more than 0.01
        // blocks (squared 1.0E-4). A change of radius alone does not count as a move.
        boolean moved = at != level || to.distanceToSqr(centre) > 1.0E-4;
        level = at;
        centre = to;
        sense = radius;
        // Only a ward that moved and holds something needs to be sent again.
        if (moved && !holds.isEmpty()) {
            Bulwark.changed();
        }
        return this;
    }

    /**
     * Holds a shape around the centre for the next {@code ticks}, or until released when
     * {@code ticks} is zero or less. Holding an equal shape again renews that hold rather than
     * adding a second one. Returns itself, so calls chain; a lowered Ward holds nothing.
     */
    public Ward hold(Shape shape, int ticks) {
        return hold(shape, ticks, -1);
    }

    /** As {@link #hold(Shape, int)}, with the colour the shape is shown in. */
    public Ward hold(Shape shape, int ticks, int argb) {
        if (lowered || shape == null) {
            return this;
        }
        long now = level.getServer().getTickCount();
        // At server tick 1000, ticks 20 gives until 1020, while ticks 0 or -5 gives -1.
        long until = ticks <= 0 ? -1 : now + ticks;
        // The same shape renews rather than doubling its set: if either hold is permanent the
        // result is permanent, otherwise it runs as far as the longer of the two.
        for (int i = 0; i < holds.size(); i++) {
            Hold h = holds.get(i);
            if (h.shape().equals(shape)) {
                // Existing 1020 renewed with 1050 keeps 1050, and -1 on either side keeps -1. The
                // new colour replaces the old one, and the id is kept.
                long keep = h.until() >= 0 && until >= 0 ? Math.max(h.until(), until) : -1;
                holds.set(i, new Hold(h.id(), shape, argb, keep));
                Bulwark.changed();
                return this;
            }
        }
        holds.add(new Hold(Bulwark.nextId(), shape, argb, until));
        Bulwark.changed();
        return this;
    }

    /** Lets all of it go; the ward still stands and will hold again. */
    public void release() {
        if (!holds.isEmpty()) {
            holds.clear();
            Bulwark.changed();
        }
    }

    /** Lets go of every hold of one kind of shape. The others are untouched. */
    public void release(Class<? extends Shape> kind) {
        // isInstance also matches subclasses of kind.
        if (holds.removeIf(h -> kind.isInstance(h.shape()))) {
            Bulwark.changed();
        }
    }

    /** Lowers it for good and releases everything it holds; a lowered ward holds nothing again. */
    public void lower() {
        if (!lowered) {
            lowered = true;
            holds.clear();
            // Notifies through Bulwark.lowered rather than Bulwark.changed.
            Bulwark.lowered(this);
        }
    }

    /** Whether it has been lowered. */
    public boolean lowered() {
        return lowered;
    }

    /** Whether it holds any space at all. */
    public boolean holding() {
        return !holds.isEmpty();
    }

    /** The shapes it holds. */
    public List<Shape> held() {
        // A fresh list each call, so changing it does not touch the holds.
        List<Shape> out = new ArrayList<>();
        for (Hold h : holds) {
            out.add(h.shape());
        }
        return out;
    }

    /** Whether the point is sheltered by any held space. */
    public boolean shelters(Vec3 p) {
        for (Hold h : holds) {
            // Bakes each hold around the current centre on every call. The tick count does not
            // affect the containment test.
            if (WardInfo.of(h.id(), namespace, h.shape(), centre.x, centre.y, centre.z, h.argb(), 0)
                    .shelters(p.x, p.y, p.z)) {
                return true;
            }
        }
        return false;
    }
}
