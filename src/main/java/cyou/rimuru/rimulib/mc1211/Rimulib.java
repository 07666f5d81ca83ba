package cyou.rimuru.rimulib.mc1211;

import cyou.rimuru.rimulib.mc1211.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The registry for Rimulib: mods that use the library register here.
 *
 * <p>A dependent mod registers once from its main class. Pass the {@code anchor} class it lives
 * under, then obtain what it needs from the returned {@link RimuMod}: its log, its properties,
 * its id space, and which classes are its own.
 */
public final class Rimulib {
    public static final String MOD_ID = "rimulib";

    /** The API revision, checked against the minimum a mod asks for in {@link #register(String, Class, String)}. */
    public static final String API_VERSION = "1.1.2";

    /**
     * Insertion order is kept so mods() and names() list mods in registration order.
     */
    private static final Map<String, RimuMod> MODS = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Built outside MODS, so Rimulib never appears in mods() or owner() results.
     */
    private static final RimuMod SELF = new RimuMod(MOD_ID, Rimulib.class);

    private Rimulib() {}

    /**
     * Registers a mod by id and root class, returning its {@link RimuMod}. Idempotent: a repeat
     * register of the same id returns the first registration. The log line names the mod.
     */
    public static RimuMod register(String modId, Class<?> anchor) {
        // "rimulib" is refused because SELF already holds that identity.
        if (modId == null || modId.isEmpty() || modId.equals(MOD_ID)) {
            throw new IllegalArgumentException("bad mod id " + modId);
        }
        synchronized (MODS) {
            RimuMod known = MODS.get(modId);
            // A repeat registration keeps the first anchor; the anchor passed now is ignored.
            if (known != null) return known;
            RimuMod mod = new RimuMod(modId, anchor);
            MODS.put(modId, mod);
            log().info("{} joined Rimulib {}", modId, version());
            return mod;
        }
    }

    /**
     * Registers a mod and asserts the minimum Rimulib revision it needs - a mod compiled against a
     * newer API fails here with a message naming the fix.
     */
    public static RimuMod register(String modId, Class<?> anchor, String minimum) {
        // Checked against the compiled-in API_VERSION, not the metadata version(). For example,
        // minimum "1.2" gives 1.1.2 < 1.2 and fails.
        if (compare(API_VERSION, minimum) < 0) {
            throw new IllegalStateException(modId + " needs Rimulib " + minimum + " or newer but " + API_VERSION + " is installed. Please update Rimulib.");
        }
        return register(modId, anchor);
    }

    /** The registered mod under {@code modId}, if it has registered. */
    public static Optional<RimuMod> mod(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    /** Every registered mod, in registration order. */
    public static Collection<RimuMod> mods() {
        synchronized (MODS) {
            // Copied under the lock, because iterating a synchronizedMap view needs the map's own
            // lock.
            return List.copyOf(MODS.values());
        }
    }

    /** The registered mod whose package owns {@code type} - the deepest root package wins. Unregistered code maps to no mod. */
    public static Optional<RimuMod> owner(Class<?> type) {
        RimuMod best = null;
        for (RimuMod mod : mods()) {
            if (!mod.owns(type)) continue;
            // The longest root package is the most specific. For example, a.b.c beats a.b for
            // class a.b.c.X.
            if (best == null || mod.rootPackage().length() > best.rootPackage().length()) best = mod;
        }
        return Optional.ofNullable(best);
    }

    /** The display names of every registered mod joined with " + ", or "Rimulib" when none has registered. */
    public static String names() {
        List<String> names = new ArrayList<>();
        for (RimuMod mod : mods()) names.add(Platform.get().modName(mod.id()).orElse(mod.id()));
        return names.isEmpty() ? "Rimulib" : String.join(" + ", names);
    }

    /** Rimulib's own identity as a registrant. */
    public static RimuMod self() {
        return SELF;
    }

    /** Rimulib's basic log. */
    public static ModLog log() {
        return SELF.log();
    }

    /** Rimulib's own properties file. */
    public static RimuConfig config() {
        return SELF.properties("rimulib.properties");
    }

    /** The Rimulib version in use, read from its own mod metadata, or {@link #API_VERSION} when that is unavailable. */
    public static String version() {
        return Platform.get().modVersion(MOD_ID).orElse(API_VERSION);
    }

    /** Compares dotted numeric versions, ignoring any suffix after {@code +} or {@code -}. */
    static int compare(String a, String b) {
        // Suffixes are dropped before the split: "1.1.2-beta" compares as 1.1.2.
        String[] x = a.split("[+-]")[0].split("\\.");
        String[] y = b.split("[+-]")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.1" equals "1.1.0".
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A non-numeric part counts as 0 rather than failing the comparison.
            return 0;
        }
    }
}
