// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {

    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(all -> client -> all.forEach(l -> l.onStartTick(client)));
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(all -> client -> all.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
