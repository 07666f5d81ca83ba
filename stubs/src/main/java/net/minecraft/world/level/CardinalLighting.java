// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

/** How bright each face of a block is drawn, by the direction it faces. */
public record CardinalLighting(float down, float up, float north, float south, float west, float east) {

    /** The overworld's shading: tops bright, bottoms dark. */
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);
}
