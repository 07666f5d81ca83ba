// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {

    public static final Event<Load> LOAD = new Event<>(all -> (server, level) -> all.forEach(l -> l.onLevelLoad(server, level)));
    public static final Event<Unload> UNLOAD = new Event<>(all -> (server, level) -> all.forEach(l -> l.onLevelUnload(server, level)));

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
