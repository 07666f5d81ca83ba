// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.chat;

import java.net.URI;

/** What a click on a piece of chat text does. */
public interface ClickEvent {

    /** Opens a link in the browser. */
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
