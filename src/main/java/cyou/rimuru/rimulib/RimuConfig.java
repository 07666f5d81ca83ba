/*
 * Keeps one properties file as string key/value pairs, read lazily on first access and written
 * back only when save is called. Every accessor goes through load, which reads the file at most
 * once per reload cycle. The typed getters parse the stored string and return the fallback when
 * the key is absent or the text is bad. A failed read sets a flag that stops save from overwriting
 * the unreadable file.
 */
package cyou.rimuru.rimulib;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;

public final class RimuConfig {

    private final Path path;
    private final ModLog log;
    private final Properties values = new Properties();
    /**
     * loaded becomes true once a read was attempted, whether or not the file existed; loadFailed
     * records that the attempt threw.
     */
    private boolean loaded;
    private boolean loadFailed;

    RimuConfig(Path path, ModLog log) {
        this.path = path;
        this.log = log;
    }

    public Path path() {
        return path;
    }

    public synchronized boolean exists() {
        return Files.isRegularFile(path);
    }

    public synchronized Set<String> keys() {
        load();
        return values.stringPropertyNames();
    }

    public synchronized boolean has(String key) {
        load();
        return values.containsKey(key);
    }

    public synchronized String getString(String key, String fallback) {
        load();
        return values.getProperty(key, fallback);
    }

    /**
     * Takes the lock only inside getString. Non-finite results such as "NaN" or "Infinity" are
     * treated like unparseable text and give the fallback.
     */
    public double getDouble(String key, double fallback) {
        String raw = getString(key, null);
        if (raw == null) return fallback;
        try {
            double v = Double.parseDouble(raw.trim());
            return Double.isFinite(v) ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public float getFloat(String key, float fallback) {
        // Parses through the double path, so "1.5" works, and a finite double beyond float range
        // becomes infinity after the cast.
        return (float) getDouble(key, fallback);
    }

    /**
     * Accepts decimal integers with surrounding whitespace; "1.0" or a value past int range gives
     * the fallback.
     */
    public int getInt(String key, int fallback) {
        String raw = getString(key, null);
        if (raw == null) return fallback;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        String raw = getString(key, null);
        // Any text other than "true" (ignoring case) yields false rather than the fallback; only a
        // missing key returns the fallback.
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }

    /**
     * A null value deletes the key, and other values are stored through String.valueOf, so
     * set("k", 3) stores "3". Returns this so calls can be chained.
     */
    public synchronized RimuConfig set(String key, Object value) {
        load();
        if (value == null) values.remove(key);
        else values.setProperty(key, String.valueOf(value));
        return this;
    }

    public synchronized RimuConfig remove(String key) {
        load();
        values.remove(key);
        return this;
    }

    /**
     * Drops the in-memory values without reading the file; the next access reloads from disk, so
     * unsaved changes are lost.
     */
    public synchronized void reload() {
        values.clear();
        loaded = false;
        loadFailed = false;
    }

    /**
     * Writes to a sibling ".tmp" file and then moves it over the target, so the target is replaced
     * in one step rather than written in place. Failures are logged, not thrown.
     */
    public synchronized void save() {
        load();
        if (loadFailed) {
            // The existing file could not be read, so it is kept rather than overwritten.
            log.warn("not saving {}: {}", path.getFileName(), "the existing file could not be read");
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                values.store(out, null);
            }
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            log.warn("could not save {}: {}", path.getFileName(), e.toString());
        }
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        // A missing file is not a failure: the config starts empty and a later save creates it.
        if (!Files.isRegularFile(path)) return;
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException | RuntimeException e) {
            loadFailed = true;
            log.warn("could not read {}: {}", path.getFileName(), e.toString());
        }
    }
}
