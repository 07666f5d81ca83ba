package cyou.rimuru.rimulib.mc1201.bulwark;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * One ward raised by an owner: a centre it senses around, plus the shapes it currently holds up.
 * Once lowered it holds nothing more.
 */
public final class Ward {

    /**
     * A held shape's id, shell colour, and the server tick it lapses at, or -1 to hold until
     * released.
     */
    record Hold(int id, Shape shape, int argb, long until) {
    }

    final UUID owner;
    final String namespace;
    final Bulwark.Listener listener;
    ServerLevel level;
    Vec3 centre;
    double sense;
    boolean lowered;
    final List<Hold> holds = new ArrayList<>();

    Ward(ServerLevel level, UUID owner, String namespace, Vec3 centre, double sense,
         Bulwark.Listener listener) {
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

    /** Move (and possibly re-dimension) the ward. */
    public Ward sense(Vec3 at, double radius) {
        return sense(level, at, radius);
    }

    public Ward sense(ServerLevel at, Vec3 to, double radius) {
        // Only a dimension change or a move of more than 0.01 blocks counts (1e-4 is the squared
        // distance), so jitter in the centre does not resend every hold.
        boolean moved = at != level || to.m_82557_(centre) > 1e-4;
        level = at;
        centre = to;
        sense = radius;
        // A ward holding nothing has nothing to redraw, so moving it raises no change.
        if (moved && !holds.isEmpty()) {
            Bulwark.changed();
        }
        return this;
    }

    /** Hold a shape for the given number of ticks; zero or less holds it until released. */
    public Ward hold(Shape shape, int ticks) {
        return hold(shape, ticks, -1);
    }

    public Ward hold(Shape shape, int ticks, int argb) {
        if (lowered || shape == null) {
            return this;
        }
        long now = level.m_7654_().m_129921_();
        // The lapse is an absolute server tick; for example 40 ticks at tick 1000 lapses at 1040.
        long until = ticks <= 0 ? -1 : now + ticks;
        // A shape equal to one already held refreshes that hold in place and keeps its id, so each
        // shape is held at most once.
        for (int i = 0; i < holds.size(); i++) {
            Hold h = holds.get(i);
            if (h.shape().equals(shape)) {
                // the lapse counts from this refresh and never shortens a longer one
                long keep = h.until() < 0 || until < 0 ? -1 : Math.max(h.until(), until);
                holds.set(i, new Hold(h.id(), shape, argb, keep));
                Bulwark.changed();
                return this;
            }
        }
        holds.add(new Hold(Bulwark.nextId(), shape, argb, until));
        Bulwark.changed();
        return this;
    }

    public void release() {
        if (!holds.isEmpty()) {
            holds.clear();
            Bulwark.changed();
        }
    }

    public void release(Class<? extends Shape> kind) {
        // Only signals a change when something was actually removed.
        if (holds.removeIf(h -> kind.isInstance(h.shape()))) {
            Bulwark.changed();
        }
    }

    /** Lower the ward — every shape it holds goes with it. */
    public void lower() {
        // Lowering twice does nothing; a lowered ward ignores further holds.
        if (!lowered) {
            lowered = true;
            holds.clear();
            Bulwark.lowered(this);
        }
    }

    public boolean lowered() {
        return lowered;
    }

    public boolean holding() {
        return !holds.isEmpty();
    }

    /**
     * A fresh list each call, so callers cannot alter the holds through it.
     */
    public List<Shape> held() {
        List<Shape> out = new ArrayList<>();
        for (Hold h : holds) {
            out.add(h.shape());
        }
        return out;
    }

    /** Is the point inside any held shell? */
    public boolean shelters(Vec3 p) {
        for (Hold h : holds) {
            // Flattened at the ward's current centre, so moving the ward moves every shell it
            // holds.
            WardInfo info = WardInfo.of(h.id(), namespace, h.shape(), centre.f_82479_,
                    centre.f_82480_, centre.f_82481_, h.argb(), 0);
            if (info.shelters(p.f_82479_, p.f_82480_, p.f_82481_)) {
                return true;
            }
        }
        return false;
    }
}
