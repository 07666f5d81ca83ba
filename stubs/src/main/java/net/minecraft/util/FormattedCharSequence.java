// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled code points in the order they are drawn. */
@FunctionalInterface
public interface FormattedCharSequence {

    FormattedCharSequence EMPTY = sink -> true;

    /** Hands each code point to {@code sink}; false when the sink stopped the walk. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
