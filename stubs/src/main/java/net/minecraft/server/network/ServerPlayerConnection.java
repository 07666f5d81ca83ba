// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {

    ServerPlayer getPlayer();

    void send(Packet<?> packet);
}
