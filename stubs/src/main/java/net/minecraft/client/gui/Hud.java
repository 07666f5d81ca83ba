// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game overlay's state: hidden with F1. */
public class Hud {

    public boolean isHidden;
    private Component overlayMessage;

    public boolean isHidden() {
        return isHidden;
    }

    /** The message above the hotbar, null for none. */
    public Component overlayMessage() {
        return overlayMessage;
    }

    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
    }
}
