// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.input;

/** A mouse button pressed at a point. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public int button() {
        return buttonInfo.button();
    }
}
