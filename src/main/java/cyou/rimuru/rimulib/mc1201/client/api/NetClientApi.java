package cyou.rimuru.rimulib.mc1201.client.api;

import cyou.rimuru.rimulib.mc1201.client.net.RimuNetClient;
import cyou.rimuru.rimulib.mc1201.net.RimuPacket;

/** The client half of the network API. */
public final class NetClientApi {

    private NetClientApi() {}

    /** Registers a handler for packets of this kind. */
    public static <T> void receive(RimuPacket<T> type, RimuNetClient.Handler<T> handler) {
        // The handlers registered in RimulibForgeClient wrap their work in the client's execute
        // before touching game state.
        RimuNetClient.receive(type, handler);
    }

    /** Sends a payload to the server. */
    public static void send(Object packet) { RimuNetClient.sendToServer(packet); }

    /** Whether packets of this kind can be sent to the server. */
    public static boolean canSend(RimuPacket<?> type) { return RimuNetClient.canSend(type); }
}
