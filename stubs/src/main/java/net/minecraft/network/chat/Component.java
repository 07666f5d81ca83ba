// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: literal or translated, with a style and appended siblings. */
public interface Component extends FormattedText {

    static MutableComponent literal(String text) {
        return MutableComponent.of(text, null, new Object[0]);
    }

    /** Text looked up under {@code key} in the language, {@code %s} filled with {@code args}. */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.of(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    MutableComponent copy();

    /** Every code point with its effective style, in reading order. */
    FormattedCharSequence getVisualOrderText();
}
