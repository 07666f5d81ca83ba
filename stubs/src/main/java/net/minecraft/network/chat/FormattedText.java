// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

/** Text that reads out as a plain string. */
public interface FormattedText {

    String getString();
}
