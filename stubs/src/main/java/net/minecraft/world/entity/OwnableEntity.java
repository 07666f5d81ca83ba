// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity;

/** An entity a living owner can have, such as a tamed animal. */
public interface OwnableEntity {

    LivingEntity getOwner();
}
