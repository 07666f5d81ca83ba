// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of play payloads, in-process. The client plays as the server player it was
 * {@link #connect connected} as; its receivers run on the client thread.
 */
public final class ClientPlayNetworking {

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ServerPlayer connected;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().has(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for unregistered payload type " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Removes the receiver of a type; the removed one, or null. */
    public static PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = connected;
        if (player == null) throw new IllegalStateException("Cannot send payloads when not in game");
        ServerPlayNetworking.deliver(player, PayloadTypeRegistry.playC2S().transfer(payload));
    }

    /** Whether the server listens for the type; false while not connected. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connected != null && ServerPlayNetworking.listens(type.id());
    }

    /** Stand-in: the client joins the server as this player, or leaves with null. */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    /** Stand-in: whether a receiver is registered for the type. */
    public static boolean listens(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Stand-in: a payload sent to {@code player} reaches this client's receiver if it plays as them. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null || player != connected) return;
        Minecraft client = Minecraft.getInstance();
        Context context = new Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return client.player;
            }
        };
        client.execute(() -> handler.receive(payload, context));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
