package cyou.rimuru.rimulib.mc1201;

import cyou.rimuru.rimulib.mc1201.platform.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * One mod registered with Rimulib: its id, the class it was registered from
 * (the "anchor", which also pins its package for {@code owner(...)}), and
 * the logs and configs Rimulib set up for it.
 */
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

    /** The mod id, as passed to {@link Rimulib#register}. */
    public String id() {
        return id;
    }

    /** The anchor class the mod registered from. */
    public Class<?> anchor() {
        return anchor;
    }

    /** The anchor's package, the prefix {@link Rimulib#owner} matches against. */
    public String rootPackage() {
        return anchor.getPackageName();
    }

    /** Whether {@code type} lives under this mod's package. */
    public boolean owns(Class<?> type) {
        String root = rootPackage();
        // The trailing dot stops "com.foo" from claiming "com.foobar.X". A class in the default
        // package gives a root of "", which matches nothing here.
        return type.getName().startsWith(root + ".");
    }

    /** The mod's default log, named {@code <id>.log} unless another log was asked for first. */
    public synchronized ModLog log() {
        if (log == null) {
            // If a named log was asked for first, log is already set and this file is never made.
            log = log(id + ".log");
        }
        return log;
    }

    /**
     * A named log for this mod. The first log a mod asks for becomes its
     * default.
     */
    public synchronized ModLog log(String file) {
        // Logs are shared per file name, so two calls with the same name return one ModLog.
        ModLog made = logs.computeIfAbsent(file, f -> new ModLog(f, id));
        if (log == null) {
            log = made;
        }
        return made;
    }

    /**
     * A config file in the platform's config directory. Repeat calls share
     * one object, so its cached values are shared too.
     */
    public synchronized RimuConfig properties(String file) {
        return configs.computeIfAbsent(file,
                f -> new RimuConfig(Platform.get().configDir().resolve(f), log()));
    }

    /**
     * An id in this mod's namespace: for a mod registered as {@code mylib},
     * {@code id("spark")} gives {@code mylib:spark}.
     */
    public String id(String path) {
        // The id is used as given; nothing here checks that path is a valid resource path.
        return id + ":" + path;
    }

    @Override
    public String toString() {
        return id;
    }
}
