package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.net.RimuNetClient;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client's side of the library's networking: receiving from and sending to the server.
 */
@SuppressWarnings("unused")
public final class NetClientApi {

    private NetClientApi() {}

    /** Register a handler for payloads of this type from the server. */
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type,
                                                               RimuNetClient.Handler<T> handler) {
        // The library's own receivers move to the game thread with context.client().execute before
        // touching game state.
        RimuNetClient.receive(type, handler);
    }

    /** Send a payload to the server. */
    public static void send(CustomPacketPayload payload) {
        RimuNetClient.sendToServer(payload);
    }

    /** Whether a payload of this type can currently be sent. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Check this before send when the server side may not accept the type.
        return RimuNetClient.canSend(type);
    }
}
