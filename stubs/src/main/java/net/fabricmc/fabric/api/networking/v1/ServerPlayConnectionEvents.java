// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Lacks Fabric API's INIT event; only JOIN and DISCONNECT are here.
 */
public final class ServerPlayConnectionEvents {

    public static final Event<Join> JOIN = new Event<>(all -> (handler, sender, server) -> all.forEach(l -> l.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(all -> (handler, server) -> all.forEach(l -> l.onPlayDisconnect(handler, server)));

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
