package cyou.rimuru.rimulib.api;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelStorageSource;

import java.nio.file.Path;
import java.util.List;

/** A stand-in server with players and mobs for the server-side API tests. */
final class Served {

    private Served() {
    }

    static MinecraftServer start(String world) {
        MinecraftServer server = new MinecraftServer(new LevelStorageSource(Path.of("saves")).createAccess(world), 1L);
        server.initServer();
        return server;
    }

    static ServerPlayer join(MinecraftServer server, double x, double y, double z) {
        return join(new ServerPlayer(server, server.overworld()), x, y, z);
    }

    static ServerPlayer join(ServerPlayer player, double x, double y, double z) {
        player.setPos(x, y, z);
        player.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A plain mob of zombie size with 20 health. */
    static LivingEntity mob(ServerLevel level, double x, double y, double z) {
        return add(level, new LivingEntity(new EntityType<>(0.6f, 1.95f), level) { }, x, y, z);
    }

    static <T extends net.minecraft.world.entity.Entity> T add(ServerLevel level, T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** The packets of a type sent to the player. */
    static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.sent().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The payloads of a type sent to the player. */
    static <T> List<T> payloads(ServerPlayer player, Class<T> type) {
        return sent(player, net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket.class).stream()
                .map(packet -> (Object) packet.payload())
                .map(payload -> payload instanceof cyou.rimuru.rimulib.net.RimuPacket.Payload<?> carried ? carried.value() : payload)
                .filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Runs {@code body} while the client listens for {@code type} (as Rimulib's client does),
     * leaving any receiver the client already had in place.
     */
    static void listening(CustomPacketPayload.Type<?> type, Runnable body) {
        boolean added = ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> { });
        try {
            body.run();
        } finally {
            if (added) ClientPlayNetworking.unregisterGlobalReceiver(type.id());
        }
    }

}
