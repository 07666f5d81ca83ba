// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Lacks Fabric API's START_WORLD_TICK and END_WORLD_TICK; only server ticks are here.
 */
public final class ServerTickEvents {

    public static final Event<StartTick> START_SERVER_TICK = new Event<>(all -> server -> all.forEach(l -> l.onStartTick(server)));
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(all -> server -> all.forEach(l -> l.onEndTick(server)));

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
