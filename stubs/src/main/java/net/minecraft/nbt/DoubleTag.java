// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
