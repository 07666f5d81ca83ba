// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.input;

/** A mouse button as the window reports it. */
public record MouseButtonInfo(int button, int modifiers) {
}
