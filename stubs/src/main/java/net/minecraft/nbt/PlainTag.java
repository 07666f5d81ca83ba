// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

/** A string, int, byte or int array value (the stand-in keeps them in one kind of tag). */
public record PlainTag(Object value) implements Tag {

    @Override
    public Tag copy() {
        return value instanceof int[] array ? new PlainTag(array.clone()) : this;
    }
}
