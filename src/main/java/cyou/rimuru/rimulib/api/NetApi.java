package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.net.RimuNet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Networking over vanilla custom payloads. */
public final class NetApi {

    /**
     * Private so the class cannot be instantiated; it only groups static calls.
     */
    private NetApi() {
        // no instances; static facade only
    }

    /** Register a serverbound payload. */
    public static <T extends CustomPacketPayload> void toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // Registering only ties the type to its codec. A handler is bound separately through
        // receive().
        RimuNet.c2s(type, codec);
    }

    /** Register a clientbound payload. */
    public static <T extends CustomPacketPayload> void toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        RimuNet.s2c(type, codec);
    }

    /** Bind a handler for a payload type. */
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type,
            RimuNet.Handler<T> handler) {
        RimuNet.receive(type, handler);
    }

    /** Send a payload to one player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        RimuNet.send(player, payload);
    }

    /** Whether a payload of this type can be sent to this player. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Where the player may not accept this type, check this before calling send().
        return RimuNet.canSend(player, type);
    }
}
