// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {

    public static final Event<AfterInit> AFTER_INIT = new Event<>(all -> (client, screen, scaledWidth, scaledHeight) ->
            all.forEach(l -> l.afterInit(client, screen, scaledWidth, scaledHeight)));

    private ScreenEvents() {
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
