/*
 * Central registry of mods built on the library, keyed by mod id in registration order, plus the
 * library's own handle, log and config. Mods call register once, optionally with a minimum API
 * version that is checked by a numeric dotted-version comparison. Lookups then find a mod by id,
 * or by a class whose package it owns, picking the deepest matching root package.
 */
package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.platform.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Rimulib {

    public static final String MOD_ID = "rimulib";
    public static final String API_VERSION = "1.1.1";

    /**
     * The synchronized map keeps insertion order; compound steps still lock it explicitly so a
     * check and an insert happen together.
     */
    private static final Map<String, RimuMod> MODS =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private static final RimuMod SELF = new RimuMod(MOD_ID, Rimulib.class);

    private Rimulib() {
    }

    public static RimuMod register(String modId, Class<?> anchor) {
        // The library's own id is reserved for SELF, which is never put in MODS.
        if (modId == null || modId.isEmpty() || modId.equals(MOD_ID)) {
            throw new IllegalArgumentException("bad mod id " + modId);
        }
        synchronized (MODS) {
            RimuMod known = MODS.get(modId);
            // Registering an id again returns the first handle and ignores the new anchor.
            if (known != null) return known;
            RimuMod mod = new RimuMod(modId, anchor);
            MODS.put(modId, mod);
            log().info("{} joined Rimulib {}", modId, version());
            return mod;
        }
    }

    public static RimuMod register(String modId, Class<?> anchor, String minimum) {
        // With API 1.1.1 and minimum "1.2", the parts compare 1=1, then 1<2, so this throws.
        if (compare(API_VERSION, minimum) < 0) {
            throw new IllegalStateException(modId + " needs Rimulib "
                    + minimum + " or newer but " + API_VERSION + " is installed. Please update Rimulib.");
        }
        return register(modId, anchor);
    }

    public static Optional<RimuMod> mod(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    public static Collection<RimuMod> mods() {
        synchronized (MODS) {
            return List.copyOf(MODS.values());
        }
    }

    /**
     * The longest root package wins, so a mod rooted at "a.b.c" beats one rooted at "a.b" for a
     * class in "a.b.c".
     */
    public static Optional<RimuMod> owner(Class<?> type) {
        RimuMod best = null;
        for (RimuMod mod : mods()) {
            if (mod.owns(type) && (best == null
                    || mod.rootPackage().length() > best.rootPackage().length())) {
                best = mod;
            }
        }
        return Optional.ofNullable(best);
    }

    public static String names() {
        List<String> names = new ArrayList<>();
        for (RimuMod mod : mods()) {
            names.add(Platform.get().modName(mod.id()).orElse(mod.id()));
        }
        // Each mod's display name falls back to its id when the platform has no name for it.
        return names.isEmpty() ? "Rimulib" : String.join(" + ", names);
    }

    public static RimuMod self() {
        return SELF;
    }

    public static ModLog log() {
        return SELF.log();
    }

    public static RimuConfig config() {
        return SELF.properties("rimulib.properties");
    }

    public static String version() {
        return Platform.get().modVersion(MOD_ID).orElse(API_VERSION);
    }

    /**
     * Drops any suffix after '+' or '-', then compares dot parts numerically, padding the shorter
     * list with zeros: "1.1" equals "1.1.0", "1.10" is above "1.9", and a non-numeric part counts
     * as 0.
     */
    static int compare(String installed, String required) {
        String[] x = installed.split("[+-]")[0].split("\\.");
        String[] y = required.split("[+-]")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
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
            return 0;
        }
    }
}
