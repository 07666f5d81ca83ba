// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.packs.resources.ReloadableResourceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The English strings of every {@code assets/<ns>/lang/en_us.json} on the class path. */
public class Language {

    private static volatile Language instance;

    private final Map<String, String> strings;

    protected Language(Map<String, String> strings) {
        this.strings = strings;
    }

    /**
     * The instance is built once and never replaced, whereas the game swaps it whenever the
     * language or the resource packs reload.
     */
    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                language = instance;
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    /** English reads left to right. */
    public boolean isDefaultRightToLeft() {
        return false;
    }

    /** Every namespace's lang/en_us.json, as the game's resource manager finds them. */
    private static Map<String, String> load() {
        Map<String, String> strings = new HashMap<>();
        new ReloadableResourceManager().listResources("lang", id -> id.getPath().equals("lang/en_us.json"))
                .forEach((id, resource) -> {
                    try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                        read(reader, strings);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Could not read " + id, e);
                    }
                });
        return strings;
    }

    private static void read(Reader reader, Map<String, String> into) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        // Values are kept exactly as written, and a later file overwrites an earlier one's keys.
        // The game's loader also rewrites %d and %f placeholders to %s.
        json.entrySet().forEach(e -> into.put(e.getKey(), e.getValue().getAsString()));
    }
}
