// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure (village, fortress...). */
public class Structure {
}
