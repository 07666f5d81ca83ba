// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Key events from the window: with no screen open they press and release the key bindings. */
public class KeyboardHandler {

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** {@code action}: 1 press, 0 release, 2 repeat. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (minecraft.gui.screen() != null) return;
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == 0) {
            KeyMapping.set(key, false);
        } else {
            KeyMapping.set(key, true);
            if (action == 1) KeyMapping.click(key);
        }
    }

    /** A typed character; in game it does nothing. */
    public void charTyped(long window, CharacterEvent event) {
    }
}
