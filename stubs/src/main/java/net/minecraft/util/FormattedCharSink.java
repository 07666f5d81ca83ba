// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes one styled code point; false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {

    boolean accept(int index, Style style, int codePoint);
}
