// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.sounds.SoundSource;

/**
 * Plays sounds; the stand-in keeps every sound it was asked to play, in order. Knows the sound
 * events of every {@code assets/<ns>/sounds.json} on the class path; its engine plays them.
 */
public class SoundManager {

    public static final Identifier EMPTY_SOUND_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "empty");
    public static final Sound EMPTY_SOUND = new Sound(EMPTY_SOUND_LOCATION, 1F, 1F, 1, Sound.Type.FILE, false, false, 16);
    public static final Identifier INTENTIONALLY_EMPTY_SOUND_LOCATION = Identifier.fromNamespaceAndPath("minecraft", "intentionally_empty");
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(INTENTIONALLY_EMPTY_SOUND_LOCATION, 1F, 1F, 1, Sound.Type.FILE, false, false, 16);

    /** Every sound it was asked to play, in order. */
    public final List<SoundInstance> played = new CopyOnWriteArrayList<>();
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final Map<String, Boolean> read = new HashMap<>();
    private final Options options;
    private final SoundEngine soundEngine;

    public SoundManager(Options options, ResourceProvider resources) {
        this.options = options;
        this.soundEngine = new SoundEngine(this, options, resources);
        this.soundEngine.reload();
    }

    /** The event's files, or null when no sounds.json names it. */
    public synchronized WeighedSoundEvents getSoundEvent(Identifier id) {
        // Each namespace is read lazily, once, on its first lookup, and a missing sounds.json is
        // remembered and never sought again. The game instead loads every event when resources
        // reload.
        read.computeIfAbsent(id.getNamespace(), this::readSounds);
        return registry.get(id);
    }

    public void play(SoundInstance sound) {
        played.add(sound);
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    /** Re-applies the category's volume to the sounds playing. */
    public void refreshCategoryVolume(SoundSource source) {
        soundEngine.updateCategoryVolume(source, options.getSoundSourceVolume(source));
    }

    /** Stand-in: the engine, whose record of what played tests read. */
    public SoundEngine getSoundEngine() {
        return soundEngine;
    }

    private boolean readSounds(String namespace) {
        // Only the first matching sounds.json on the class path is read. The game merges the file
        // from every resource pack in order and honours each event's "replace" flag.
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in == null) return false;
            JsonObject events = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> event : events.entrySet()) {
                WeighedSoundEvents files = new WeighedSoundEvents();
                for (JsonElement entry : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    files.addSound(sound(namespace, entry));
                }
                registry.put(Identifier.fromNamespaceAndPath(namespace, event.getKey()), files);
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Sound sound(String namespace, JsonElement entry) {
        JsonObject o = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
        String name = entry.isJsonObject() ? o.get("name").getAsString() : entry.getAsString();
        Identifier location = name.contains(":") ? Identifier.parse(name) : Identifier.fromNamespaceAndPath(namespace, name);
        // Entries of type "event" are kept as a Sound of type SOUND_EVENT and are not followed to
        // the event they name, as the game does. Subtitles are ignored.
        return new Sound(location,
                o.has("volume") ? o.get("volume").getAsFloat() : 1F,
                o.has("pitch") ? o.get("pitch").getAsFloat() : 1F,
                o.has("weight") ? o.get("weight").getAsInt() : 1,
                o.has("type") && o.get("type").getAsString().equals("event") ? Sound.Type.SOUND_EVENT : Sound.Type.FILE,
                o.has("stream") && o.get("stream").getAsBoolean(),
                o.has("preload") && o.get("preload").getAsBoolean(),
                o.has("attenuation_distance") ? o.get("attenuation_distance").getAsInt() : 16);
    }
}
