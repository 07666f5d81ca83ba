package cyou.rimuru.rimulib.client.net;

import cyou.rimuru.rimulib.net.RimuPacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// The client side of RimuNet: receive registrations and server-bound sends, behind loader-neutral
// handler types so mods never name Fabric's channel API.
@Environment(EnvType.CLIENT)
public final class RimuNetClient {

    /**
     * Passed to every handler, so a handler reaches the client and player without naming Fabric's
     * callback arguments.
     */
    @Environment(EnvType.CLIENT)
    public interface Context {

        Minecraft client();

        /**
         * May be null when the packet arrives before the local player exists.
         */
        LocalPlayer player();
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }

    private RimuNetClient() {}

    // Registers a handler for a payload type.
    public static <T extends CustomPacketPayload> void receive(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        // Registration is global, so it is not tied to one connection; registering the same id
        // again goes through Fabric's own rules for duplicates.
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.receive(payload, context(context.client())));
    }

    // Registers a handler for a packet kind; the handler gets the carried value.
    public static <T> void receive(RimuPacket<T> type, Handler<T> handler) {
        ClientPlayNetworking.registerGlobalReceiver(type.payloadType(),
                (payload, context) -> handler.receive(payload.value(), context(context.client())));
    }

    private static Context context(Minecraft client) {
        return new Context() {

            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                // Read on each call rather than captured, so it reflects the player at the
                // moment of the call.
                return client.player;
            }
        };
    }

    // Sends a payload to the server.
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void sendToServer(Object payload) {
        if (payload instanceof CustomPacketPayload custom) {
            ClientPlayNetworking.send(custom);
            return;
        }
        // The packet type is looked up from the payload's runtime class.
        RimuPacket type = RimuPacket.of(payload);
        ClientPlayNetworking.send(type.wrap(payload));
    }

    // Whether the connected server listens for this payload type, so a mod can degrade gracefully.
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Only meaningful once connected; the answer comes from the channels the server has
        // announced.
        return ClientPlayNetworking.canSend(type);
    }

    public static boolean canSend(RimuPacket<?> type) {
        return ClientPlayNetworking.canSend(type.payloadType());
    }
}
