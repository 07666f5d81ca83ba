/*
 * Registers play-phase custom payload codecs for each direction, hooks server-side receivers, and
 * sends payloads to players. Each operation comes in two forms: a RimuPacket kind, whose payload
 * wraps a carried value, and a plain CustomPacketPayload type with its own codec. Receivers turn
 * Fabric's context into the small Context interface, so handlers see only the player and the
 * server. Sending picks the form at runtime from the payload object.
 */
package cyou.rimuru.rimulib.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RimuNet {

    private RimuNet() {
    }

    /**
     * Registers the kind's payload type and codec for client-to-server play packets; s2c below
     * does the same for server-to-client.
     */
    public static <T> void c2s(RimuPacket<T> type) {
        PayloadTypeRegistry.playC2S().register(type.payloadType(), type.codec());
    }

    public static <T> void s2c(RimuPacket<T> type) {
        PayloadTypeRegistry.playS2C().register(type.payloadType(), type.codec());
    }

    public static <T extends CustomPacketPayload> void c2s(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        PayloadTypeRegistry.playC2S().register(type, codec);
    }

    public static <T extends CustomPacketPayload> void s2c(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        PayloadTypeRegistry.playS2C().register(type, codec);
    }

    /**
     * Fabric decodes the payload and runs the receiver on the server thread, so the handler is
     * called from there directly.
     */
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.receive(payload, context(context)));
    }

    /** As above, for a packet kind; the handler gets the carried value. */
    public static <T> void receive(RimuPacket<T> type, Handler<T> handler) {
        // Fabric hands over the wrapping payload, and value() unwraps the carried object before
        // the handler sees it.
        ServerPlayNetworking.registerGlobalReceiver(type.payloadType(),
                (payload, context) -> handler.receive(payload.value(), context(context)));
    }

    /**
     * Adapts Fabric's context to Context so handlers do not depend on Fabric's type; every
     * incoming packet gets a fresh adapter that forwards to the same context.
     */
    private static Context context(ServerPlayNetworking.Context context) {
        return new Context() {
            @Override
            public ServerPlayer player() {
                return context.player();
            }

            @Override
            public MinecraftServer server() {
                return context.server();
            }
        };
    }

    /**
     * Raw types because the packet type is looked up from the payload object at runtime, so its
     * type argument cannot be checked. A custom payload goes as it is.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void send(ServerPlayer player, Object payload) {
        if (payload instanceof CustomPacketPayload custom) {
            ServerPlayNetworking.send(player, custom);
            return;
        }
        // RimuPacket.of finds the kind from the payload object, and wrap packs the value into the
        // payload Fabric can send.
        RimuPacket type = RimuPacket.of(payload);
        ServerPlayNetworking.send(player, type.wrap(payload));
    }

    /**
     * Reports whether the player's client has said it can receive this payload type, so callers
     * can skip clients without it.
     */
    public static boolean canSend(ServerPlayer player, RimuPacket<?> type) {
        return ServerPlayNetworking.canSend(player, type.payloadType());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }
}
