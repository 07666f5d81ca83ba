package cyou.rimuru.rimulib.mc1201;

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
 * A key=value config file that survives bad input: a broken or missing file
 * reads as empty defaults instead of throwing, so one mistake never stops a
 * mod from starting. Values are plain strings with typed getters.
 */
public final class RimuConfig {

    private final Path path;
    private final ModLog log;
    /**
     * Properties is itself synchronized, but the loaded flag is only guarded by this object's
     * lock, so every method that touches values takes that lock.
     */
    private final Properties values = new Properties();
    private boolean loaded;
    private boolean loadFailed;

    RimuConfig(Path path, ModLog log) {
        this.path = path;
        this.log = log;
    }

    /** The file this config reads and writes. */
    public Path path() {
        return path;
    }

    /**
     * Checks the disk directly, so it reflects the file even while unsaved in-memory changes
     * exist.
     */
    public synchronized boolean exists() {
        return Files.isRegularFile(path);
    }

    /** Every key in the file. */
    public synchronized Set<String> keys() {
        load();
        // The set returned is a copy, so later set or remove calls do not change it.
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
     * Not synchronized itself; the lock is taken inside getString. NaN and the infinities read as
     * the fallback.
     */
    public double getDouble(String key, double fallback) {
        String raw = getString(key, null);
        if (raw == null) {
            return fallback;
        }
        try {
            double v = Double.parseDouble(raw.trim());
            return Double.isFinite(v) ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public float getFloat(String key, float fallback) {
        // Passes through a double, so a value beyond float range becomes float infinity rather
        // than the fallback.
        return (float) getDouble(key, fallback);
    }

    public int getInt(String key, int fallback) {
        String raw = getString(key, null);
        if (raw == null) {
            return fallback;
        }
        try {
            // Whitespace is trimmed, but "1.5" or a value out of int range gives the fallback.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean getBoolean(String key, boolean fallback) {
        String raw = getString(key, null);
        // Any text other than "true" in any case, "yes" included, reads as false rather than the
        // fallback.
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }

    /**
     * Sets a value in memory; a null value removes the key. Call
     * {@link #save()} to write it out.
     */
    public synchronized RimuConfig set(String key, Object value) {
        load();
        if (value == null) {
            values.remove(key);
        } else {
            // Stored as String.valueOf, so a value set as 3 reads back as 3 through getInt.
            values.setProperty(key, String.valueOf(value));
        }
        return this;
    }

    /** Removes a key in memory. Call {@link #save()} to write it out. */
    public synchronized RimuConfig remove(String key) {
        load();
        values.remove(key);
        return this;
    }

    /** Drops the in-memory copy and re-reads the file next time it is used. */
    public synchronized void reload() {
        // The next access loads from disk again, and any unsaved in-memory edits are lost.
        values.clear();
        loaded = false;
        loadFailed = false;
    }

    /** Writes the in-memory values to the file. Failures are logged. */
    public synchronized void save() {
        // Loads first, so saving an untouched config rewrites the file's own values instead of
        // emptying it.
        load();
        if (loadFailed) {
            // The existing file could not be read, so it is kept rather than overwritten.
            log.warn("not saving {}: {}", path.getFileName(), "the existing file could not be read");
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            // Writing to a sibling and then moving means a crash mid-write never leaves a
            // half-written config.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                values.store(out, null);
            }
            // ATOMIC_MOVE throws on file systems that cannot do it; that lands in the catch and
            // leaves the old file in place.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            log.warn("could not save {}: {}", path.getFileName(), e.toString());
        }
    }

    private void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a broken file is tried once and then treated as empty until
        // reload.
        loaded = true;
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A partial read keeps whatever keys were parsed before the failure.
            values.load(in);
        } catch (IOException | RuntimeException e) {
            loadFailed = true;
            log.warn("could not read {}: {}", path.getFileName(), e.toString());
        }
    }
}
