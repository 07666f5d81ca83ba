// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;
import net.fabricmc.loader.api.Version;

import java.util.List;

/** What a mod's fabric.mod.json says of it. */
public final class ModMetadata {

    private final JsonObject json;

    public ModMetadata(JsonObject json) {
        this.json = json;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : getId();
    }

    public Version getVersion() {
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        return () -> version;
    }

    /** The class names listed under {@code entrypoints.<key>}. */
    public List<String> entrypoints(String key) {
        if (!json.has("entrypoints") || !json.getAsJsonObject("entrypoints").has(key)) return List.of();
        return json.getAsJsonObject("entrypoints").getAsJsonArray(key).asList().stream()
                .map(e -> e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString())
                .toList();
    }

    /** The mixin config files listed under {@code mixins}. */
    public List<String> mixins(EnvTypeFilter filter) {
        if (!json.has("mixins")) return List.of();
        return json.getAsJsonArray("mixins").asList().stream()
                .filter(e -> e.isJsonPrimitive() || filter.accepts(e.getAsJsonObject().get("environment").getAsString()))
                .map(e -> e.isJsonPrimitive() ? e.getAsString() : e.getAsJsonObject().get("config").getAsString())
                .toList();
    }

    /** Which {@code environment} values of a mixin entry apply. */
    @FunctionalInterface
    public interface EnvTypeFilter {
        boolean accepts(String environment);
    }
}
