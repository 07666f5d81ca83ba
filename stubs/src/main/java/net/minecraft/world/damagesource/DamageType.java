// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.damagesource;

/** A kind of damage, named by its message id. */
public record DamageType(String msgId) {
}
