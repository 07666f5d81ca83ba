// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server, with its connection, game mode and statistics. */
public class ServerPlayer extends Player {

    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameMode = GameType.SURVIVAL;

    /** Stand-in: a player in {@code level} with its own connection, not yet placed in the level. */
    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Where in {@code level} the player lands when sent to {@code spawn}: the spawn itself. */
    public BlockPos adjustSpawnLocation(ServerLevel level, BlockPos spawn) {
        return spawn;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Dies, counts the death and opens the death screen. */
    @Override
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        super.die(source);
        stats.increment(Stats.CUSTOM.get(Stats.DEATHS), 1);
        connection.send(new ClientboundPlayerCombatKillPacket(getId(), getCombatTracker().getDeathMessage()));
    }
}
