// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
