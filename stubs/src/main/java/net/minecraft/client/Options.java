// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** The player's options, saved to {@code options.txt} in the game directory. */
public class Options {

    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, 44, KeyMapping.Category.MOVEMENT, 0);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, 8, KeyMapping.Category.INVENTORY, 0);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYBOARD, 20, KeyMapping.Category.INVENTORY, 1);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYBOARD, 23, KeyMapping.Category.MISC, 0);
    public final KeyMapping keyDebugOverlay = new KeyMapping("key.debug.overlay", InputConstants.Type.KEYBOARD, 60, KeyMapping.Category.DEBUG, 0);
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYBOARD, 26, KeyMapping.Category.MOVEMENT, 1);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYBOARD, 22, KeyMapping.Category.MOVEMENT, 2);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYBOARD, 4, KeyMapping.Category.MOVEMENT, 3);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYBOARD, 7, KeyMapping.Category.MOVEMENT, 4);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYBOARD, 225, KeyMapping.Category.MOVEMENT, 5);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYBOARD, 224, KeyMapping.Category.MOVEMENT, 6);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", InputConstants.Type.KEYBOARD, 59, KeyMapping.Category.MISC, 1);
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", InputConstants.Type.KEYBOARD, 68, KeyMapping.Category.MISC, 2);
    public final KeyMapping keyDebugModifier = new KeyMapping("key.debug.modifier", InputConstants.Type.KEYBOARD, 60, KeyMapping.Category.DEBUG, 1);
    /** Every binding; mods' bindings are appended as they register. */
    public KeyMapping[] keyMappings = {keyJump, keyInventory, keyDrop, keyChat, keyDebugOverlay};

    /**
     * Made without a value set, so set keeps any integer, whereas Minecraft's field-of-view option
     * holds it between 30 and 110.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final Path file;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
    }

    /** The sound source sliders, 1 until set. */
    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1F);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /** Writes every option, bindings as {@code key_<name>:<key>}. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("fov:" + (fov.get() - 70) / 40.0);
        // Only bindings in keyMappings are written, and keyUp through keyDebugModifier are not in
        // it, unlike Minecraft's array of all its bindings.
        for (KeyMapping mapping : keyMappings) {
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        }
        // A failed write throws UncheckedIOException here, where Minecraft logs the error and goes
        // on.
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
