// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How text looks: colour, underline and font. Unset parts are null and come from the parent. */
public final class Style {

    public static final Style EMPTY = new Style(null, null, null, null);

    private final Integer color;
    private final Boolean underlined;
    private final FontDescription font;
    private final ClickEvent clickEvent;

    private Style(Integer color, Boolean underlined, FontDescription font, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.font = font;
        this.clickEvent = clickEvent;
    }

    /** What a click on the text does, or null. */
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, font, clickEvent);
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() {
        return color;
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    /** The font, {@link FontDescription#DEFAULT} when unset. */
    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, underlined, font, clickEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return new Style(formatting.getColor(), underlined, font, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, font, clickEvent);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, underlined, font, clickEvent);
    }

    public Style applyFormat(ChatFormatting formatting) {
        return formatting.getColor() != null ? withColor(formatting) : this;
    }

    /** This style with every unset part taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, underlined != null ? underlined : parent.underlined,
                font != null ? font : parent.font, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color)
                && java.util.Objects.equals(underlined, s.underlined) && java.util.Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, underlined, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", underlined=" + underlined + ", font=" + font + "}";
    }
}
