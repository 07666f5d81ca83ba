// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

/** Something whose blocks can be collided with. */
public interface CollisionGetter extends BlockGetter {
}
