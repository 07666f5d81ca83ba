// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyBindingHelper {

    private KeyBindingHelper() {
    }

    /** Adds the binding to the game's options, so it is listed, saved and checked for clashes. */
    public static KeyMapping registerKeyBinding(KeyMapping binding) {
        Minecraft minecraft = Minecraft.getInstance();
        synchronized (minecraft.options) {
            KeyMapping[] all = Arrays.copyOf(minecraft.options.keyMappings, minecraft.options.keyMappings.length + 1);
            all[all.length - 1] = binding;
            minecraft.options.keyMappings = all;
        }
        return binding;
    }
}
