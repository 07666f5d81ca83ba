package cyou.rimuru.rimulib.mc1211;

import cyou.rimuru.rimulib.mc1211.platform.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * One mod riding on Rimulib: the handle a mod takes from {@link Rimulib#register}. It carries the
 * mod's {@link ModLog} and its {@link RimuConfig} files, tells the mod's own code apart through
 * {@code owns}, and namespaces ids.
 */
public final class RimuMod {
    private final String id;
    private final Class<?> anchor;
    /**
     * Both caches are keyed by file name, so repeated calls with the same name share one instance.
     */
    private final Map<String, ModLog> logs = new HashMap<>();
    private final Map<String, RimuConfig> configs = new HashMap<>();
    private ModLog log;

    RimuMod(String id, Class<?> anchor) {
        this.id = id;
        this.anchor = anchor;
    }

    /** This mod's namespace id, the key the registry keeps it under. */
    public String id() {
        return id;
    }

    /** The {@code anchor} class it registered with. */
    public Class<?> anchor() {
        return anchor;
    }

    /** The mod's root package: the anchor's own package. */
    public String rootPackage() {
        return anchor.getPackageName();
    }

    /**
     * True when {@code type} is this mod's own code: in its root package or below. Prefix
     * matching could confuse {@code com.example.app} with {@code com.example.application}, so
     * the package boundary is a dot.
     */
    public boolean owns(Class<?> type) {
        String root = rootPackage();
        // The trailing dot also means a class sitting directly in the default package, where the
        // root is "", never matches.
        return type.getName().startsWith(root + ".");
    }

    /** The mod's basic log, {@code {id}.log}, opened on first use. */
    public synchronized ModLog log() {
        if (log == null) log = log(id + ".log");
        return log;
    }

    /**
     * The mod's own log file of the given name, opened on first use and cached. The first log
     * opened also becomes the basic log.
     */
    public synchronized ModLog log(String file) {
        // The log file name is the map key; the mod id goes to the log as well.
        ModLog made = logs.computeIfAbsent(file, f -> new ModLog(f, id));
        if (log == null) log = made;
        return made;
    }

    /**
     * The mod's own properties file under the config directory, created on first use and cached
     * for every later caller to share.
     */
    public synchronized RimuConfig properties(String file) {
        // log() is called inside this lock; both methods lock the same instance, and the lock is
        // reentrant.
        return configs.computeIfAbsent(file, f -> new RimuConfig(Platform.get().configDir().resolve(f), log()));
    }

    /** The namespaced id {@code modid:path}. */
    public String id(String path) {
        return id + ":" + path;
    }

    @Override
    public String toString() {
        return id;
    }
}
