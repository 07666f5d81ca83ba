/*
 * Per-mod handle that gives a registered mod namespaced ids, lazily created named logs and config
 * files, with each file name mapped to one shared instance. The package of the anchor class
 * decides which classes the mod owns.
 */
package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.platform.Platform;

import java.util.HashMap;
import java.util.Map;

public final class RimuMod {

    private final String id;
    private final Class<?> anchor;
    private final Map<String, ModLog> logs = new HashMap<>();
    private final Map<String, RimuConfig> configs = new HashMap<>();

    private ModLog log;

    RimuMod(String id, Class<?> anchor) {
        this.id = id;
        this.anchor = anchor;
    }

    public String id() {
        return id;
    }

    public Class<?> anchor() {
        return anchor;
    }

    public String rootPackage() {
        return anchor.getPackageName();
    }

    public boolean owns(Class<?> type) {
        String root = rootPackage();
        // The trailing dot stops a root of "a.b" from claiming a class in "a.bc".
        return type.getName().startsWith(root + ".");
    }

    public synchronized ModLog log() {
        if (log == null) log = log(id + ".log");
        return log;
    }

    /**
     * The first log ever requested becomes the default that log() returns, even if its file is not
     * the id-named one.
     */
    public synchronized ModLog log(String file) {
        ModLog made = logs.computeIfAbsent(file, f -> new ModLog(f, id));
        if (log == null) log = made;
        return made;
    }

    public synchronized RimuConfig properties(String file) {
        // Config files resolve inside the platform config directory and report through the mod's
        // default log.
        return configs.computeIfAbsent(file, f ->
                new RimuConfig(Platform.get().configDir().resolve(f), log()));
    }

    /**
     * For a mod "foo", id("staff") gives "foo:staff".
     */
    public String id(String path) {
        return id + ":" + path;
    }

    @Override
    public String toString() {
        return id;
    }
}
