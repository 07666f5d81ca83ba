// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text is drawn in. */
public interface FontDescription {

    FontDescription DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    /** A font defined by {@code assets/<ns>/font/<path>.json}. */
    record Resource(Identifier id) implements FontDescription {
    }
}
