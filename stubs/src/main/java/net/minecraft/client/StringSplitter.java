// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures text: every code point advances the same width. */
public class StringSplitter {

    private final float advance;

    public StringSplitter(float advance) {
        this.advance = advance;
    }

    public float stringWidth(String text) {
        return text == null ? 0F : text.codePointCount(0, text.length()) * advance;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * advance;
    }
}
