// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.feature;

/** Draws the world's features; nothing of it is needed here. */
public class FeatureRenderDispatcher {
}
