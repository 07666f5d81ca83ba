// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The RGB colour, or null for a format that is no colour. */
    public Integer getColor() {
        return color;
    }
}
