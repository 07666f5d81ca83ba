// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

/** A level as world generation and structures see it. */
public interface LevelAccessor extends BlockGetter {
}
