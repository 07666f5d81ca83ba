package cyou.rimuru.rimulib.mc1211.bulwark;

import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.net.RimuNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
 * The Bulwark: Rimulib's warning system.
 *
 * <p>A mod raises a ward at a point with a sense radius. When a {@link Threat} is announced
 * through {@link #warn}, every ward on the level that it reaches is asked through its
 * {@link Listener}; a ward may answer with a {@link Shape}, which is held for the threat's lead
 * and duration. Held shapes are exposed to carving through {@link #spares} and {@link #spared},
 * to shelter checks through {@link #shelters}, and synced to the players on the same level.
 * A ward does not sense threats from its own namespace. Nothing is kept on disk.
 */
public final class Bulwark {

    /** Padding added to a held answer beyond the threat's lead and duration, in ticks. */
    private static final int MARGIN = 10;

    /** The duration of the threat a cut announces, in ticks. */
    private static final int CUT_HOLD = 100;

    /**
     * Not synchronized: the list is read and changed from the server thread, and only clamps is
     * published for other readers.
     */
    private static final List<Ward> WARDS = new ArrayList<>();

    /** The live holds for lookups, in one swapped array, so readers need no lock on the ward list. */
    private static volatile Clamp[] clamps = new Clamp[0];
    /**
     * Set by tick and by changed(), which already rebuilds on its own; tick uses it to bump
     * version so clients resync.
     */
    private static boolean dirty;

    /** Bumps whenever the held shapes change, so every client is sent a fresh snapshot. */
    private static int version;
    private static int nextId = 1;

    /** What each player was sent last: a player is sent a snapshot only when the version or its level changed. */
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    private Bulwark() {}

    /** How a ward answers the threats that reach it. */
    public interface Listener {
        /**
         * A threat reached this ward's sense: it lands in {@code lead} ticks and lasts
         * {@code duration} ticks. Answer with the {@link Shape} to hold, or {@code null} to
         * refuse; holds already running keep standing either way.
         */
        Shape threat(Ward ward, Threat threat);
    }

    /** A snapshot of the held shapes on one level, for carving to consult. */
    public static final class Spared {
        static final Spared NONE = new Spared(new WardInfo[0]);

        private final WardInfo[] wards;

        Spared(WardInfo[] wards) {
            this.wards = wards;
        }

        /** True when {@code (x, z)} is spared by any held shape in the snapshot. */
        public boolean spares(int x, int z) {
            for (WardInfo w : wards) {
                if (w.spares(x, z)) return true;
            }
            return false;
        }

        /** True when the snapshot holds any shape at all. */
        public boolean any() {
            return wards.length > 0;
        }
    }

    /** Raises a ward centred at {@link Vec3#ZERO}. */
    public static Ward raise(ServerLevel level, UUID owner, double senseRadius, Listener listener) {
        return raise(level, owner, Vec3.ZERO, senseRadius, listener);
    }

    /**
     * Raises a ward at {@code centre} sensing {@code senseRadius} around it. The namespace is the
     * registered mod that owns the listener's class, or the listener's package when no mod does.
     */
    public static Ward raise(ServerLevel level, UUID owner, Vec3 centre, double senseRadius, Listener listener) {
        String namespace = Rimulib.owner(listener.getClass()).map(RimuMod::id)
                .orElse(listener.getClass().getPackageName());
        // One ward per owner: any earlier ward of the same owner is lowered.
        for (Ward old : List.copyOf(WARDS)) {
            if (old.owner.equals(owner)) old.lower();
        }
        Ward ward = new Ward(level, owner, namespace, centre, senseRadius, listener);
        WARDS.add(ward);
        return ward;
    }

    /**
     * Sends a threat to every ward on the level that it reaches, except wards of the threat's own
     * namespace, and holds their answers. Returns whether any ward answered.
     */
    public static boolean warn(ServerLevel level, Threat threat) {
        if (WARDS.isEmpty()) return false;
        boolean answered = false;
        // A copy, so a listener may raise or lower wards while the threat is handed out.
        for (Ward ward : List.copyOf(WARDS)) {
            if (ward.lowered || ward.level != level) continue;
            // Source and namespace are compared as plain strings, so a package-named source
            // matches a package-named ward.
            if (ward.namespace.equals(threat.source())) continue;  // a mod is deaf to its own dangers
            if (!reaches(ward, threat)) continue;
            Shape shape;
            // One failing listener is logged and skipped, so the other wards still get the threat.
            try {
                shape = ward.listener.threat(ward, threat);
            } catch (RuntimeException e) {
                Rimulib.log().error("{} ward failed on a {} from {}", ward.namespace, threat.kind(), threat.source(), e);
                continue;
            }
            if (shape != null) {
                // The hold covers lead plus duration plus MARGIN. For example, a cut with lead 0
                // and duration 100 is held 110 ticks.
                ward.hold(shape, threat.lead() + threat.duration() + MARGIN, threat.argb());
                answered = true;
            }
        }
        return answered;
    }

    /**
     * Announces a cut at {@code at} as a {@link Threat.Kind#CUT} threat, sourced from the mod of
     * the calling code.
     */
    public static void cut(ServerLevel level, Vec3 at, double radius) {
        // Skips the stack walk in caller() when there is no ward to warn.
        if (WARDS.isEmpty()) return;
        // Tint -1, lead 0, duration CUT_HOLD.
        warn(level, Threat.at(caller(), Threat.Kind.CUT, at, radius, -1, 0, CUT_HOLD));
    }

    /** True when column {@code (x, z)} on the level is spared by a held shape. */
    public static boolean spares(ServerLevel level, int x, int z) {
        // Reads the volatile array once, so a concurrent rebuild cannot change it mid-loop.
        for (Clamp c : clamps) {
            if (c.level == level && c.info.spares(x, z)) return true;
        }
        return false;
    }

    /** The columns carving must spare on this level, one snapshot per carve. */
    public static Spared spared(ServerLevel level) {
        // Read once; every lookup below uses the same snapshot.
        Clamp[] now = clamps;
        if (now.length == 0) return Spared.NONE;
        List<WardInfo> out = new ArrayList<>();
        for (Clamp c : now) {
            if (c.level == level) out.add(c.info);
        }
        return out.isEmpty() ? Spared.NONE : new Spared(out.toArray(new WardInfo[0]));
    }

    /**
     * True when the point is sheltered by a held shape on the level. {@link Shape.Everywhere}
     * holds never shelter.
     */
    public static boolean shelters(Level level, Vec3 p) {
        for (Clamp c : clamps) {
            if (c.level != level) continue;
            // 4 is the Everywhere discriminant from Shape.kind().
            if (c.info.kind() == 4) continue;
            if (c.info.shelters(p.x, p.y, p.z)) return true;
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

    /** Every ward on every level. */
    public static List<Ward> wards() {
        return List.copyOf(WARDS);
    }

    /**
     * Rebuilds at once so lookups see the change before the next tick; version is bumped only in
     * tick.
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

    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        var it = WARDS.iterator();
        while (it.hasNext()) {
            Ward w = it.next();
            // A ward from another server instance, left over from an earlier world, is dropped
            // here.
            if (w.level.getServer() != server) {
                w.lowered = true;
                it.remove();
                dirty = true;
                continue;
            }
            // A negative until never expires; other holds are removed once the tick count reaches
            // them.
            if (w.holds.removeIf(h -> h.until() >= 0 && now >= h.until())) dirty = true;
        }
        if (dirty) {
            dirty = false;
            rebuild();
            // Bumped only when something changed, so unchanged players are not sent anything.
            version++;
        }
        sync(server, now);
    }

    private static void rebuild() {
        List<Clamp> out = new ArrayList<>();
        for (Ward w : WARDS) {
            for (Ward.Hold h : w.holds) {
                out.add(new Clamp(w.level, WardInfo.of(h.id(), w.namespace, h.shape(), w.centre.x, w.centre.y, w.centre.z,
                        h.argb(), -1)));
            }
        }
        clamps = out.toArray(new Clamp[0]);
    }

    /**
     * Sends each player the snapshot of its level when the version or its level changed since
     * the last send. A player with nothing sent before and nothing to show is skipped, and a
     * player who had been sent something gets the snapshot even when it is empty.
     */
    private static void sync(MinecraftServer server, long now) {
        Map<ServerLevel, BulwarkPayload> made = new IdentityHashMap<>();
        Set<UUID> seen = new HashSet<>();
        // Payloads are built at most once per level per tick and shared by every player on it.
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                UUID id = player.getUUID();
                seen.add(id);
                Sent was = SENT.get(id);
                // Nothing is sent if the player is on the same level with the same version.
                if (was != null && was.level == level && was.version == version) continue;
                BulwarkPayload payload = made.computeIfAbsent(level, l -> payload(l, now));
                // A player who never got a snapshot is not sent an empty one. One who was is sent
                // it, so the client clears its old shapes.
                if ((was != null || !payload.wards().isEmpty()) && RimuNet.canSend(player, BulwarkPayload.TYPE)) {
                    RimuNet.send(player, payload);
                }
                // Recorded even when nothing was sent, so the same state is not checked again.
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
                // Everywhere holds are never synced, and at most eight are sent, the limit the
                // payload reads back.
                if (h.shape() instanceof Shape.Everywhere || out.size() >= 8) continue;
                // Remaining ticks are at least 1 for a timed hold; -1 means no limit.
                int left = h.until() < 0 ? -1 : (int) Math.max(1, h.until() - now);
                out.add(WardInfo.of(h.id(), w.namespace, h.shape(), w.centre.x, w.centre.y, w.centre.z, h.argb(), left));
            }
        }
        return new BulwarkPayload(out);
    }

    /**
     * Whether a threat reaches a ward: the sense radius grown by the threat's radius. A blast is
     * measured in three dimensions, a bolt by the distance from the ray along its direction (or
     * as a blast when it has no direction), every other kind horizontally.
     */
    private static boolean reaches(Ward w, Threat t) {
        // The sense radius and the threat radius add up. For example, sense 16 with threat 4
        // reaches within 20 blocks.
        double r = w.sense + t.radius();
        Vec3 c = w.centre;
        Vec3 at = t.at();
        double dx = c.x - at.x, dz = c.z - at.z;
        switch (t.kind()) {
            case COLUMN, FALLING -> { return dx * dx + dz * dz < r * r; }
            case BLAST -> { return dx * dx + sqr(c.y - at.y) + dz * dz < r * r; }
            case BOLT -> {
                Vec3 d = t.dir();
                double len = d.length();
                if (len < 1.0E-6) return dx * dx + sqr(c.y - at.y) + dz * dz < r * r;
                Vec3 u = d.scale(1.0 / len);
                Vec3 rel = c.subtract(at);
                // Clamped at 0, so a ward behind the bolt's start is measured from the start
                // point.
                double along = Math.max(0.0, rel.dot(u));
                return rel.subtract(u.scale(along)).lengthSqr() < r * r;
            }
            // CUT and any other kind are measured horizontally, like a column.
            default -> { return dx * dx + dz * dz < r * r; }
        }
    }

    private static double sqr(double x) {
        return x * x;
    }

    /** The mod of the first calling frame outside Rimulib, its package when no mod owns it, or "unknown". */
    private static String caller() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !c.getName().startsWith("cyou.rimuru.rimulib."))
                .findFirst()
                .map(c -> Rimulib.owner(c).map(RimuMod::id).orElse(c.getPackageName()))
                .orElse("unknown"));
    }

    /** One held shape with the level it stands on. */
    private record Clamp(ServerLevel level, WardInfo info) {}

    /** The per-player record of the last sync: the level it stood on, and the version it got. */
    private record Sent(ServerLevel level, int version) {}
}
