// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.screens;

/** Something drawn over everything, such as the loading overlay. */
public abstract class Overlay {
}
