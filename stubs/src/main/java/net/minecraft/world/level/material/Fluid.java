// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.material;

/** A kind of fluid. */
public class Fluid {
}
