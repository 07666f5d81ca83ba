// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

/** The lightmap texture the level is drawn with. */
public class LightTexture {
}
