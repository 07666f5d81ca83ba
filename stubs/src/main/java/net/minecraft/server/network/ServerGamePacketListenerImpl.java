// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player's play connection on the server; it keeps every packet sent to the player. */
public class ServerGamePacketListenerImpl implements ServerPlayerConnection {

    public final ServerPlayer player;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Stand-in: every packet sent so far, oldest first. */
    public List<Packet<?>> sent() {
        return List.copyOf(sent);
    }
}
