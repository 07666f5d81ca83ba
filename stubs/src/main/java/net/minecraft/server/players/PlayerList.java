// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

/** The players on a server. */
public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ServerLevel> borderListeners = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** A player joins: listed, placed in its level, and the join is told (Fabric's JOIN). */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.invoker()
                .onPlayReady(player.connection, new net.fabricmc.fabric.api.networking.v1.PacketSender() { }, server);
    }

    public ServerPlayer getPlayer(java.util.UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    /** Makes players hear of changes to this level's world border. */
    public void addWorldborderListener(ServerLevel level) {
        borderListeners.add(level);
    }

    /** The levels whose borders players hear of. */
    public List<ServerLevel> borderListeners() {
        return borderListeners;
    }
}
