// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server side of play payloads, in-process: a payload sent to a player goes through its codec,
 * is kept by the player's connection and reaches the client's receivers; payloads from the
 * client reach the receivers here on the server thread.
 */
public final class ServerPlayNetworking {

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().has(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for unregistered payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player's client listens for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.listens(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.playS2C().transfer(payload);
        player.connection.send(new ClientboundCustomPayloadPacket(received));
        ClientPlayNetworking.deliver(player, received);
    }

    /** Stand-in: whether a receiver is registered for the type. */
    public static boolean listens(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Stand-in: hands a payload from the player's client to its receiver, on the server thread. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        MinecraftServer server = player.level().getServer();
        Context context = new Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public ServerPlayer player() {
                return player;
            }
        };
        server.execute(() -> handler.receive(payload, context));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
