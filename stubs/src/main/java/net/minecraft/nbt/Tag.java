// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

/** A value in tag data. */
public interface Tag {

    Tag copy();
}
