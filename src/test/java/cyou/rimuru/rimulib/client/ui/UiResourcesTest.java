/*
 * Cross-checks the sound events on RimuSounds against assets/rimulib/sounds.json and the .ogg
 * files on the classpath. Every public SoundEvent field must have an entry in sounds.json, every
 * file named in that entry must exist, and the counts must match so no entry is left without an
 * event.
 */
package cyou.rimuru.rimulib.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cyou.rimuru.rimulib.RimuSounds;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import net.minecraft.sounds.SoundEvent;

import org.junit.jupiter.api.Test;

/** The sounds the menu plays ship with the mod. */
class UiResourcesTest {

    @Test
    void everySoundEventHasAnEntryAndAFile() throws Exception {
        JsonObject sounds;
        try (var in = new InputStreamReader(getClass().getClassLoader()
                .getResourceAsStream("assets/rimulib/sounds.json"), StandardCharsets.UTF_8)) {
            sounds = JsonParser.parseReader(in).getAsJsonObject();
        }
        int events = 0;
        // getFields lists only public fields; fields of any type other than SoundEvent are
        // skipped.
        for (Field f : RimuSounds.class.getFields()) {
            if (f.getType() != SoundEvent.class) continue;
            events++;
            // The fields are static, hence get(null); the event's path is the key used in
            // sounds.json.
            String name = ((SoundEvent) f.get(null)).location().getPath();
            for (var sound : sounds.getAsJsonObject(name).getAsJsonArray("sounds")) {
                // Each entry is read as a plain string, and its "rimulib:" prefix is cut to get
                // the file path under sounds/.
                String id = sound.getAsString().substring("rimulib:".length());
                assertNotNull(getClass().getClassLoader().getResource("assets/rimulib/sounds/" + id + ".ogg"), id);
            }
        }
        // Equal counts mean sounds.json has no entries beyond the declared events.
        assertEquals(events, sounds.size());
    }
}
