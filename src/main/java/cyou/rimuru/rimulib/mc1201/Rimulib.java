package cyou.rimuru.rimulib.mc1201;

import cyou.rimuru.rimulib.mc1201.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Rimulib: a shared library that other mods register with. Each registered
 * mod gets a namespaced log and its own config files.
 *
 * <pre>{@code
 * RimuMod rimu = Rimulib.register("mymod", MyMod.class);
 * rimu.log().info("starting"); // mymod.log
 * }</pre>
 *
 * <p>The library mod's own id is {@code rimulib}; that id cannot be
 * registered by another mod.</p>
 */
public final class Rimulib {

    /** The library's own mod id. */
    public static final String MOD_ID = "rimulib";

    /** The library's API version, checked by the minimum-version {@code register}. */
    public static final String API_VERSION = "1.1.2";

    /**
     * A LinkedHashMap keeps registration order for mods() and names(); the wrapper's own lock also
     * guards the compound checks below.
     */
    private static final Map<String, RimuMod> MODS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * SELF is never put into MODS, so it is not listed by mods() and owner() never returns it.
     */
    private static final RimuMod SELF = new RimuMod(MOD_ID, Rimulib.class);

    private Rimulib() {
    }

    /**
     * Registers a mod with Rimulib. {@code anchor} is a class in the mod's
     * own package and pins the mod's identity for {@link #owner}. Safe to
     * call twice with the same id.
     */
    public static RimuMod register(String modId, Class<?> anchor) {
        // A null anchor is accepted here, but rootPackage() on that mod would then throw.
        if (modId == null || modId.isEmpty() || modId.equals(MOD_ID)) {
            throw new IllegalArgumentException("bad mod id " + modId);
        }
        synchronized (MODS) {
            RimuMod known = MODS.get(modId);
            if (known != null) {
                // A repeat call keeps the first anchor; a different anchor passed later is
                // ignored.
                return known;
            }
            RimuMod mod = new RimuMod(modId, anchor);
            MODS.put(modId, mod);
            log().info("{} joined Rimulib {}", modId, version());
            return mod;
        }
    }

    /**
     * Registers a mod that needs a minimum Rimulib version, failing at load
     * with a clear message when the installed version is older.
     *
     * <pre>{@code Rimulib.register("mymod", MyMod.class, "1.1.2");}</pre>
     */
    public static RimuMod register(String modId, Class<?> anchor, String minimum) {
        // Compared against API_VERSION, not the platform-reported version().
        if (compare(API_VERSION, minimum) < 0) {
            throw new IllegalStateException(modId + " needs Rimulib " + minimum + " or newer but "
                    + API_VERSION + " is installed. Please update Rimulib.");
        }
        return register(modId, anchor);
    }

    /** A registered mod, or empty if that id never registered. */
    public static Optional<RimuMod> mod(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    /** Every registered mod, in registration order. */
    public static Collection<RimuMod> mods() {
        synchronized (MODS) {
            // Copied under the lock so callers can iterate without holding it.
            return List.copyOf(MODS.values());
        }
    }

    /**
     * The registered mod whose root package contains {@code type}. When
     * several roots match, the longest (most specific) one wins.
     */
    public static Optional<RimuMod> owner(Class<?> type) {
        RimuMod best = null;
        for (RimuMod mod : mods()) {
            // Example: roots "a.b" and "a.b.c" both own a.b.c.X, and "a.b.c" wins because it is
            // longer.
            if (mod.owns(type)
                    && (best == null
                    || mod.rootPackage().length() > best.rootPackage().length())) {
                best = mod;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The registered mods' display names joined with " + ", or "Rimulib" when there are none. */
    public static String names() {
        List<String> names = new ArrayList<>();
        for (RimuMod mod : mods()) {
            names.add(Platform.get().modName(mod.id()).orElse(mod.id()));
        }
        return names.isEmpty() ? "Rimulib" : String.join(" + ", names);
    }

    /** Rimulib's own handle: log, config, identity of the library mod. */
    public static RimuMod self() {
        return SELF;
    }

    /** Shortcut for {@link #self()}'s log. */
    public static ModLog log() {
        return SELF.log();
    }

    /** Shortcut for {@link #self()}'s config, {@code rimulib.properties}. */
    public static RimuConfig config() {
        return SELF.properties("rimulib.properties");
    }

    /** Rimulib's own mod version as the platform reports it, else {@link #API_VERSION}. */
    public static String version() {
        return Platform.get().modVersion(MOD_ID).orElse(API_VERSION);
    }

    /** Numeric, component-wise version compare: "1.10" > "1.9". */
    static int compare(String a, String b) {
        // Build and pre-release suffixes are dropped, so "1.2.0-beta" equals "1.2.0". Missing
        // parts count as 0, so "1.1" equals "1.1.0".
        String[] x = a.split("[+-]")[0].split("\\.");
        String[] y = b.split("[+-]")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A non-numeric part such as "x" counts as 0.
            return 0;
        }
    }
}
