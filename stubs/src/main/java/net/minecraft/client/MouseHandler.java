// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.MouseButtonInfo;

/** Mouse events from the window: buttons press the key bindings bound to them. */
public class MouseHandler {

    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    /** The wheel turns the game has taken. */
    public double scrolled;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** {@code action}: 1 press, 0 release. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        if (minecraft.gui.screen() != null) return;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        KeyMapping.set(key, action != 0);
        if (action == 1) KeyMapping.click(key);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.gui.screen() == null) scrolled += yOffset;
    }
}
