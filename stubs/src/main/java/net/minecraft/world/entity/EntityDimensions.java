// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity;

/** An entity kind's box size. */
public record EntityDimensions(float width, float height) {
}
