package cyou.rimuru.rimulib.mc1201.bulwark;

import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.net.RimuNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared warnings about threats to the ground. A mod raises a ward with a
 * listener; other mods post threats with {@link #warn} or {@link #cut}, and
 * a ward whose listener answers with a {@link Shape} holds that shape for a
 * while. Held shapes are mirrored to the players in the same level.
 *
 * <pre>{@code
 * Bulwark.warn(level, Threat.at("mymod", Threat.Kind.BLAST, impact, 6.0,
 *         0xFFFF6600, 18, 100));
 * }</pre>
 */
public final class Bulwark {

    /** Extra ticks a held shape outlives the threat's lead and duration. */
    private static final int MARGIN = 10;

    /** How long, in ticks, the threat posted by {@link #cut} lasts. */
    private static final int CUT_HOLD = 100;

    /**
     * A plain list with no lock; raise, lower and tick are expected to run on the server thread.
     */
    private static final List<Ward> WARDS = new ArrayList<>();

    /** A held shape, with the level it belongs to. */
    private record Clamp(ServerLevel level, WardInfo info) {}

    // replaced whole on every rebuild, so readers need no lock
    private static volatile Clamp[] clamps = new Clamp[0];
    /**
     * Set by changed() as well; tick consumes it to bump the version so sync resends.
     */
    private static boolean dirty;
    private static int version;
    private static int nextId = 1;
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    /** What sync last sent a player: their level and the ward version. */
    private record Sent(ServerLevel level, int version) {}

    private Bulwark() {
    }

    /**
     * A snapshot of the held shapes in one level, for checking many columns
     * without going back to the shared list each time.
     */
    public static final class Spared {

        static final Spared NONE = new Spared(new WardInfo[0]);

        private final WardInfo[] wards;

        Spared(WardInfo[] wards) {
            this.wards = wards;
        }

        /** Whether any of these wards spares the column at this cell. */
        public boolean spares(int x, int z) {
            for (WardInfo w : wards) {
                if (w.spares(x, z)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether there is any ward in the snapshot. */
        public boolean any() {
            return wards.length > 0;
        }
    }

    /**
     * Answers a threat that reaches a ward with the shape to hold, or null
     * to ignore it. Threats whose source is the ward's own namespace are
     * never passed on.
     */
    public interface Listener {
        Shape threat(Ward ward, Threat threat);
    }

    /**
     * Raises a ward with no explicit centre. Any ward the same owner already
     * has is lowered first.
     */
    public static Ward raise(ServerLevel level, UUID owner, double senseRadius, Listener listener) {
        // The zero vector is used as the centre, so reach is measured from the world origin.
        return raise(level, owner, Vec3.f_82478_, senseRadius, listener);
    }

    /** Raises a ward centred on a point. Any ward the same owner already has is lowered first. */
    public static Ward raise(ServerLevel level, UUID owner, Vec3 centre,
                             double senseRadius, Listener listener) {
        // the namespace is the mod that wrote the listener, or its package
        // when that mod never registered
        String namespace = Rimulib.owner(listener.getClass()).map(RimuMod::id)
                .orElse(listener.getClass().getPackageName());

        // Iterates a copy because lower() removes the ward from WARDS.
        for (Ward old : List.copyOf(WARDS)) {
            if (old.owner.equals(owner)) {
                old.lower();
            }
        }

        Ward ward = new Ward(level, owner, namespace, centre, senseRadius, listener);
        WARDS.add(ward);
        return ward;
    }

    /**
     * Posts a threat to every ward in the level that it reaches, except wards
     * of the threat's own source. Returns whether any ward answered.
     * A listener that throws is logged and skipped.
     */
    public static boolean warn(ServerLevel level, Threat threat) {
        if (WARDS.isEmpty()) {
            return false;
        }
        boolean answered = false;
        // A copy, so a listener may raise or lower wards while being called.
        for (Ward ward : List.copyOf(WARDS)) {
            if (ward.lowered || ward.level != level
                    || ward.namespace.equals(threat.source()) || !reaches(ward, threat)) {
                continue;
            }
            Shape shape;
            try {
                shape = ward.listener.threat(ward, threat);
            } catch (RuntimeException e) {
                Rimulib.log().error("{} ward failed on a {} from {}",
                        ward.namespace, threat.kind(), threat.source(), e);
                continue;
            }
            if (shape != null) {
                // Example: lead 18 and duration 100 hold the shape for 128 ticks.
                ward.hold(shape, threat.lead() + threat.duration() + MARGIN, threat.argb());
                answered = true;
            }
        }
        return answered;
    }

    /**
     * Posts a {@link Threat.Kind#CUT} threat at a point on behalf of the
     * calling mod, lasting {@link #CUT_HOLD} ticks.
     */
    public static void cut(ServerLevel level, Vec3 at, double radius) {
        if (WARDS.isEmpty()) {
            return;
        }
        // argb -1 is opaque white in ARGB; the lead is 0, so the hold lasts 110 ticks.
        warn(level, Threat.at(caller(), Threat.Kind.CUT, at, radius, -1, 0, CUT_HOLD));
    }

    /**
     * Whether any held shape in the level spares this column. For many
     * columns, fetch {@link #spared} once instead.
     */
    public static boolean spares(ServerLevel level, int x, int z) {
        // Reads the volatile array once, so a rebuild in the middle of the loop is not seen.
        for (Clamp c : clamps) {
            if (c.level == level && c.info.spares(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** A snapshot of the held shapes in a level, or {@link Spared#NONE} when there are none. */
    public static Spared spared(ServerLevel level) {
        Clamp[] now = clamps;
        if (now.length == 0) {
            return Spared.NONE;
        }
        List<WardInfo> out = new ArrayList<>();
        for (Clamp c : now) {
            if (c.level == level) {
                out.add(c.info);
            }
        }
        return out.isEmpty() ? Spared.NONE : new Spared(out.toArray(new WardInfo[0]));
    }

    /** Whether some held shape in the level, other than an everywhere one, shelters a point. */
    public static boolean shelters(Level level, Vec3 p) {
        for (Clamp c : clamps) {
            // Kind 4 is Everywhere, which would shelter every point.
            if (c.level == level && c.info.kind() != 4
                    && c.info.shelters(p.f_82479_, p.f_82480_, p.f_82481_)) {
                return true;
            }
        }
        return false;
    }

    /** The wards in a level. */
    public static List<Ward> wards(Level level) {
        List<Ward> out = new ArrayList<>();
        for (Ward w : WARDS) {
            if (w.level == level) {
                out.add(w);
            }
        }
        return out;
    }

    /** Every ward in every level. */
    public static List<Ward> wards(){
        return List.copyOf(WARDS);
    }

    /* called from Ward when its holds change or it is lowered */
    static void changed() {
        dirty = true;
        // Rebuilds at once so spares() sees the change before the next tick; the version bump
        // still waits for tick.
        rebuild();
    }

    static void lowered(Ward ward) {
        WARDS.remove(ward);
        changed();
    }

    static int nextId() {
        return nextId++;
    }

    /** Retires what has timed out and pushes what changed. */
    public static void tick(MinecraftServer server) {
        long now = server.m_129921_();
        Iterator<Ward> it = WARDS.iterator();
        while (it.hasNext()) {
            Ward w = it.next();
            // A level from a previous server, such as after leaving a single-player world, is
            // dropped here.
            if (w.level.m_7654_() != server) {
                // the ward's level no longer belongs to this server
                w.lowered = true;
                it.remove();
                dirty = true;
                continue;
            }
            // A negative until means the hold never expires.
            if (w.holds.removeIf(h -> h.until() >= 0 && now >= h.until())) {
                dirty = true;
            }
        }
        if (dirty) {
            dirty = false;
            rebuild();
            version++;
        }
        sync(server, now);
    }

    private static void rebuild() {
        List<Clamp> out = new ArrayList<>();
        for (Ward w : WARDS) {
            for (Ward.Hold h : w.holds) {
                out.add(new Clamp(w.level, WardInfo.of(
                        h.id(), w.namespace, h.shape(), w.centre.f_82479_, w.centre.f_82480_, w.centre.f_82481_,
                        h.argb(), -1)));
            }
        }
        clamps = out.toArray(new Clamp[0]);
    }

    /**
     * Sends each player the wards of their level when their level or the
     * ward version changed since the last send. A player who was sent
     * something before is also sent an empty list, so cleared wards clear on
     * the client; one who never was gets nothing until there is a ward.
     */
    private static void sync(MinecraftServer server, long now) {
        Map<ServerLevel, BulwarkPayload> made = new IdentityHashMap<>();
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                UUID id = player.m_20148_();
                seen.add(id);

                Sent was = SENT.get(id);
                if (was != null && was.level == level && was.version == version) {
                    continue;
                }

                // Built at most once per level per tick and shared by every player in that level.
                BulwarkPayload payload = made.computeIfAbsent(level, l -> payload(l, now));
                if ((was != null || !payload.wards().isEmpty())
                        && RimuNet.canSend(player, BulwarkPayload.TYPE)) {
                    RimuNet.send(player, payload);
                }
                SENT.put(id, new Sent(level, version));
            }
        }
        // Forgets players who have left, so a rejoining player is sent fresh.
        SENT.keySet().retainAll(seen);
    }

    /** Up to 8 held shapes of a level, without everywhere shapes; -1 ticks left means no expiry. */
    private static BulwarkPayload payload(ServerLevel level, long now) {
        List<WardInfo> out = new ArrayList<>();
        for (Ward w : WARDS) {
            if (w.level != level) {
                continue;
            }
            for (Ward.Hold h : w.holds) {
                if (h.shape() instanceof Shape.Everywhere
                        || out.size() >= 8) {
                    continue;
                }
                // At least 1 tick, so a hold due now is not sent as 0.
                int left = h.until() < 0 ? -1 : (int) Math.max(1, h.until() - now);
                out.add(WardInfo.of(h.id(), w.namespace, h.shape(),
                        w.centre.f_82479_, w.centre.f_82480_, w.centre.f_82481_,
                        h.argb(), left));
            }
        }
        return new BulwarkPayload(out);
    }

    private static boolean reaches(Ward w, Threat t) {
        // Ward and threat overlap when the centre distance is under the sum of the radii.
        double r = w.sense + t.radius();
        Vec3 c = w.centre;
        Vec3 at = t.at();
        double dx = c.f_82479_ - at.f_82479_;
        double dz = c.f_82481_ - at.f_82481_;
        return switch (t.kind()) {
            case BLAST -> dx * dx + sqr(c.f_82480_ - at.f_82480_) + dz * dz < r * r;
            case BOLT -> {
                // closest approach of the ward centre to the ray from at
                // along dir; a zero direction falls back to a sphere
                Vec3 d = t.dir();
                double len = d.m_82553_();
                if (len < 1.0E-6) {
                    yield dx * dx + sqr(c.f_82480_ - at.f_82480_) + dz * dz < r * r;
                }
                Vec3 u = d.m_82490_(1.0 / len);
                Vec3 rel = c.m_82546_(at);
                // Clamped at 0, so a ward behind the start point is measured from the start
                // itself.
                double along = Math.max(0.0, rel.m_82526_(u));
                yield rel.m_82546_(u.m_82490_(along)).m_82556_() < r * r;
            }
            default -> dx * dx + dz * dz < r * r;
        };
    }

    private static double sqr(double x) {
        return x * x;
    }

    /**
     * Reads the caller's namespace from the stack. Rimulib's own frames are
     * skipped: the first frame that is not ours is the mod that asked, so a
     * mod's cut never reaches its own wards.
     */
    private static String caller() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames
                        .map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> !c.getName().startsWith("cyou.rimuru.rimulib."))
                        .findFirst()
                        .map(c -> Rimulib.owner(c).map(RimuMod::id).orElse(c.getPackageName()))
                        .orElse("unknown"));
    }
}
