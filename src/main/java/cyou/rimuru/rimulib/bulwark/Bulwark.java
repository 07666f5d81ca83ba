/*
 * Server-side system in which mods raise wards around a point and other mods warn of incoming
 * threats. A ward whose listener answers with a shape holds that shape for the threat's lead and
 * duration plus a margin. Holds from all wards are flattened into a clamps array that spares,
 * spared and shelters scan without locking. tick expires holds, rebuilds the array and bumps a
 * version when anything changed. sync then sends a player their level's ward list only when their
 * level or that version differs from what was last sent to them.
 */
package cyou.rimuru.rimulib.bulwark;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.net.RimuNet;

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

public final class Bulwark {

    /**
     * Extra ticks a hold outlives the threat's lead plus duration.
     */
    private static final int MARGIN = 10;
    /**
     * How long the hold answering a cut lasts, in ticks.
     */
    private static final int CUT_HOLD = 100;

    private static final List<Ward> WARDS = new ArrayList<>();

    /**
     * Replaced whole rather than edited, and volatile, so readers on other threads see either the
     * old or the new snapshot.
     */
    private static volatile Clamp[] clamps = new Clamp[0];
    /**
     * dirty asks the next tick to rebuild and bump version; version counts those bumps and is what
     * clients are synced against.
     */
    private static boolean dirty;
    private static int version;
    private static int nextId = 1;

    /**
     * The last level and version recorded for each player, keyed by player UUID.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    private Bulwark() {
    }

    public static Ward raise(ServerLevel level, UUID owner, double senseRadius, Listener listener) {
        return raise(level, owner, Vec3.ZERO, senseRadius, listener);
    }

    public static Ward raise(ServerLevel level, UUID owner, Vec3 centre,
                             double senseRadius, Listener listener) {
        // The namespace is the id of the registered mod owning the listener's class, or else that
        // class's package name; warn uses it to skip threats a mod raised itself.
        String namespace = Rimulib.owner(listener.getClass()).map(RimuMod::id)
                .orElse(listener.getClass().getPackageName());
        // Keeps one ward per owner: raising a new one lowers any earlier ward of the same owner,
        // iterating a copy so the list can change during the loop.
        for (Ward old : List.copyOf(WARDS)) {
            if (old.owner.equals(owner)) old.lower();
        }
        Ward ward = new Ward(level, owner, namespace, centre, senseRadius, listener);
        WARDS.add(ward);
        return ward;
    }

    public static boolean warn(ServerLevel level, Threat threat) {
        if (WARDS.isEmpty()) return false;
        boolean answered = false;
        // Iterates a copy because listeners may raise or lower wards while they are called.
        for (Ward ward : List.copyOf(WARDS)) {
            // A ward answers only threats in its own level, from another namespace and within
            // reach; a listener that throws is logged and skipped, and a null shape means no
            // answer.
            if (ward.lowered || ward.level != level) continue;
            if (ward.namespace.equals(threat.source())) continue;
            if (!reaches(ward, threat)) continue;
            Shape shape;
            try {
                shape = ward.listener.threat(ward, threat);
            } catch (RuntimeException e) {
                Rimulib.log().error("{} ward failed on a {} from {}",
                        ward.namespace, threat.kind(), threat.source(), e);
                continue;
            }
            if (shape == null) continue;
            // With lead 20 and duration 40 the hold lasts 20 + 40 + 10 = 70 ticks.
            ward.hold(shape, threat.lead() + threat.duration() + MARGIN, threat.argb());
            answered = true;
        }
        return answered;
    }

    /**
     * Cuts carry no colour (-1) and no lead, and are reported as coming from the first caller
     * outside this library.
     */
    public static void cut(ServerLevel level, Vec3 at, double radius) {
        if (WARDS.isEmpty()) return;
        warn(level, Threat.at(caller(), Threat.Kind.CUT, at, radius, -1, 0, CUT_HOLD));
    }

    /**
     * True if any hold in this level spares the column.
     */
    public static boolean spares(ServerLevel level, int x, int z) {
        for (Clamp c : clamps) {
            if (c.level == level && c.info.spares(x, z)) return true;
        }
        return false;
    }

    public static Spared spared(ServerLevel level) {
        Clamp[] now = clamps;
        if (now.length == 0) return Spared.NONE;
        List<WardInfo> out = new ArrayList<>();
        for (Clamp c : now) {
            if (c.level == level) out.add(c.info);
        }
        return out.isEmpty() ? Spared.NONE : new Spared(out.toArray(new WardInfo[0]));
    }

    /**
     * Everywhere holds are skipped here, so only bounded shapes shelter a point.
     */
    public static boolean shelters(Level level, Vec3 p) {
        for (Clamp c : clamps) {
            if (c.level != level) continue;
            if (!(c.info.kind() == WardInfo.EVERYWHERE) && c.info.shelters(p.x, p.y, p.z)) return true;
        }
        return false;
    }

    public static List<Ward> wards(Level level) {
        List<Ward> out = new ArrayList<>();
        for (Ward w : WARDS) {
            if (w.level == level) out.add(w);
        }
        return out;
    }

    public static List<Ward> wards() {
        return List.copyOf(WARDS);
    }

    /**
     * Rebuilds clamps at once so queries see the change straight away; the version bump waits for
     * the next tick.
     */
    static void changed() {
        dirty = true;
        rebuild();
    }

    static void lowered(Ward ward) {
        WARDS.remove(ward);
        changed();
    }

    static int nextId() {
        return nextId++;
    }

    /**
     * Wards whose level belongs to another server are dropped; holds with until() below 0 never
     * expire.
     */
    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();

        Iterator<Ward> it = WARDS.iterator();
        while (it.hasNext()) {
            Ward w = it.next();
            if (w.level.getServer() != server) {
                w.lowered = true;
                it.remove();
                dirty = true;
                continue;
            }
            if (w.holds.removeIf(h -> h.until() >= 0 && now >= h.until())) dirty = true;
        }

        // However many changes happened, this rebuilds and bumps the version at most once per
        // tick.
        if (dirty) {
            dirty = false;
            rebuild();
            version++;
        }
        sync(server, now);
    }

    /**
     * Makes one clamp per hold, placed at its ward's centre, with a tick count of -1.
     */
    private static void rebuild() {
        List<Clamp> out = new ArrayList<>();
        for (Ward w : WARDS) {
            for (Ward.Hold h : w.holds) {
                out.add(new Clamp(w.level, WardInfo.of(h.id(), w.namespace,
                        h.shape(), w.centre.x, w.centre.y, w.centre.z, h.argb(), -1)));
            }
        }
        clamps = out.toArray(new Clamp[0]);
    }

    /**
     * Each level's payload is built at most once per call and shared by its players. A player with
     * no record and no wards in the level is not sent anything but is still recorded, so later
     * empty lists go only to players who may hold wards. Records for players no longer in any
     * level are dropped.
     */
    private static void sync(MinecraftServer server, long now) {
        Map<ServerLevel, BulwarkPayload> made = new IdentityHashMap<>();
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                UUID id = player.getUUID();
                seen.add(id);
                Sent was = SENT.get(id);
                if (was != null && was.level == level && was.version == version) continue;

                BulwarkPayload payload = made.computeIfAbsent(level,
                        l -> payload(l, now));
                if ((was != null || !payload.wards().isEmpty())
                        && RimuNet.canSend(player, BulwarkPayload.TYPE)) {
                    RimuNet.send(player, payload);
                }
                SENT.put(id, new Sent(level, version));
            }
        }
        SENT.keySet().retainAll(seen);
    }

    private static BulwarkPayload payload(ServerLevel level, long now) {
        List<WardInfo> out = new ArrayList<>();
        for (Ward w : WARDS) {
            if (w.level != level) continue;
            for (Ward.Hold h : w.holds) {
                if (h.shape() instanceof Shape.Everywhere) continue;
                if (out.size() >= WardInfo.MAX) continue;
                // Expiring holds report at least 1 tick left so they never read as 0; -1 means no
                // expiry. Everywhere holds and anything past WardInfo.MAX are left out.
                int left = h.until() < 0 ? -1 : (int) Math.max(1, h.until() - now);
                out.add(WardInfo.of(h.id(), w.namespace, h.shape(),
                        w.centre.x, w.centre.y, w.centre.z, h.argb(), left));
            }
        }
        return new BulwarkPayload(out);
    }

    /**
     * The reach radius is sense plus threat radius. Bolts test the distance from the centre to the
     * ray from at along dir, with points behind the start measured to the start; a zero direction
     * falls back to a sphere. Blasts test a sphere, and other kinds ignore height. For sense 8,
     * radius 2 and a centre 6 blocks east of a column: 36 < 100, so it reaches at any height.
     */
    private static boolean reaches(Ward w, Threat t) {
        double r = w.sense + t.radius();
        Vec3 c = w.centre;
        Vec3 at = t.at();
        double dx = c.x - at.x;
        double dz = c.z - at.z;
        return switch (t.kind()) {
            case BOLT -> {
                Vec3 d = t.dir();
                double len = d.length();
                if (len < 1.0E-6) yield dx * dx + sqr(c.y - at.y) + dz * dz < r * r;
                Vec3 u = d.scale(1.0 / len);
                Vec3 rel = c.subtract(at);
                double along = Math.max(0.0, rel.dot(u));
                yield rel.subtract(u.scale(along)).lengthSqr() < r * r;
            }
            case BLAST -> dx * dx + sqr(c.y - at.y) + dz * dz < r * r;
            default -> dx * dx + dz * dz < r * r;
        };
    }

    private static double sqr(double x) {
        return x * x;
    }

    /**
     * Skips frames from this library's package and names the first outside class by its owning mod
     * id or its package, or "unknown" if there is none.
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

    /**
     * A per-level list taken from one snapshot, for checking many columns against the same wards.
     */
    public static final class Spared {

        static final Spared NONE = new Spared(new WardInfo[0]);

        private final WardInfo[] wards;

        Spared(WardInfo[] wards) {
            this.wards = wards;
        }

        public boolean spares(int x, int z) {
            for (WardInfo w : wards) {
                if (w.spares(x, z)) return true;
            }
            return false;
        }

        public boolean any() {
            return wards.length > 0;
        }
    }

    private record Clamp(ServerLevel level, WardInfo info) {
    }

    /**
     * The level and version in force when this player's record was last written.
     */
    private record Sent(ServerLevel level, int version) {
    }

    /**
     * Returns the shape to hold against a threat, or null to ignore it.
     */
    public interface Listener {

        Shape threat(Ward ward, Threat threat);
    }
}
