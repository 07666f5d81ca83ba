package cyou.rimuru.rimulib.mc1211;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;

/**
 * A per-mod, human-readable text config file (a {@code .properties} file in the config directory).
 * Obtain one per file via {@link RimuMod#properties}. Every typed read takes a fallback, so a
 * value that is absent or unparseable reverts to the default instead of failing.
 *
 * <p>Values are stored as strings; the typed getters parse with a fallback. {@link #set} changes
 * the in-memory values and {@link #save} writes them all out atomically. Loaded lazily; access to
 * the values synchronises on the instance.
 */
public final class RimuConfig {
    private final Path path;
    private final ModLog log;
    /**
     * Values held as strings; the typed getters parse on every read, so nothing is cached in
     * parsed form.
     */
    private final Properties values = new Properties();
    /**
     * Set before the file is read, so a read that fails is not retried on every access; only
     * reload() clears it.
     */
    private boolean loaded;
    /** Set when the file exists but could not be read, so save() keeps it instead of overwriting. */
    private boolean loadFailed;

    RimuConfig(Path path, ModLog log) {
        this.path = path;
        this.log = log;
    }

    /** The file this config reads and saves. */
    public Path path() {
        return path;
    }

    /** True once the file exists on disk; a cheap probe that does not read it. */
    public synchronized boolean exists() {
        return Files.isRegularFile(path);
    }

    /** Every key currently in the config. */
    public synchronized Set<String> keys() {
        load();
        return values.stringPropertyNames();
    }

    /** True when the config holds {@code key}. */
    public synchronized boolean has(String key) {
        load();
        return values.containsKey(key);
    }

    /** The value of {@code key}, or {@code fallback} when absent. */
    public synchronized String getString(String key, String fallback) {
        load();
        return values.getProperty(key, fallback);
    }

    /**
     * Parses the value of {@code key} as a double, or {@code fallback} when it is absent,
     * unparseable or not a finite number.
     */
    public double getDouble(String key, double fallback) {
        // Not synchronized itself: getString takes the lock, and the parse needs none.
        String raw = getString(key, null);
        if (raw == null) return fallback;
        try {
            double v = Double.parseDouble(raw.trim());
            // Rejects "NaN" and "Infinity", which parseDouble accepts, so such a value falls back.
            return Double.isFinite(v) ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The value of {@code key} as a float, or {@code fallback} when absent or unparseable. */
    public float getFloat(String key, float fallback) {
        // Goes through the double parse, so a non-finite value falls back too; a finite double
        // beyond float range still casts to float infinity.
        return (float) getDouble(key, fallback);
    }

    /** The value of {@code key} as an int, or {@code fallback} when absent or unparseable. */
    public int getInt(String key, int fallback) {
        String raw = getString(key, null);
        if (raw == null) return fallback;
        try {
            // A value beyond int range throws NumberFormatException and falls back, for example
            // "3000000000".
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The value of {@code key} as a boolean, or {@code fallback} when absent. */
    public boolean getBoolean(String key, boolean fallback) {
        String raw = getString(key, null);
        // Boolean.parseBoolean reads anything but a case-insensitive "true" as false, so an
        // unparseable value yields false, not the fallback.
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }

    /**
     * Sets {@code key} in memory, to be written out on {@link #save}. Setting a {@code null}
     * value removes the key.
     */
    public synchronized RimuConfig set(String key, Object value) {
        // Loads first so a later save writes the file's existing keys along with this change,
        // rather than this key alone.
        load();
        if (value == null) values.remove(key);
        else values.setProperty(key, String.valueOf(value));
        return this;
    }

    /** Removes {@code key} in memory. */
    public synchronized RimuConfig remove(String key) {
        load();
        values.remove(key);
        return this;
    }

    /** Drops the in-memory copy so the next read picks up a hand edit of the file. */
    public synchronized void reload() {
        // Unsaved in-memory changes are lost; the next access reads the file again.
        values.clear();
        loaded = false;
        loadFailed = false;
    }

    /**
     * Writes every in-memory value to the file through a temporary file and an atomic move, so a
     * crash mid-write never leaves a truncated config. Never throws: a failed write is logged and
     * the in-memory values keep serving.
     */
    public synchronized void save() {
        // Loads first so saving before any read does not overwrite the file with an empty set.
        load();
        if (loadFailed) {
            // The existing file could not be read, so it is kept rather than overwritten.
            log.warn("not saving {}: {}", path.getFileName(), "the existing file could not be read");
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits beside the target so the move stays on one file system, which an
            // atomic move needs.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                values.store(out, null);
            }
            // Where the file system cannot move atomically this throws, and the catch below logs
            // it; the temp file is left behind.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            log.warn("could not save {}: {}", path.getFileName(), e.toString());
        }
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        // A missing file is not an error: the config starts empty and every getter returns its
        // fallback.
        if (!Files.isRegularFile(path)) return;
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A file that fails partway may leave some keys loaded from before the failure.
            values.load(in);
        } catch (IOException | RuntimeException e) {
            loadFailed = true;
            log.warn("could not read {}: {}", path.getFileName(), e.toString());
        }
    }
}
