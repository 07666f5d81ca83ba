package cyou.rimuru.rimulib.client.net;

import cyou.rimuru.rimulib.net.RimuPacket;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_746;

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

        class_310 client();

        /**
         * May be null when the packet arrives before the local player exists.
         */
        class_746 player();
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }

    private RimuNetClient() {}

    // Registers a handler for a packet type.
    public static <T> void receive(RimuPacket<T> type, Handler<T> handler) {
        // Registration is global, so it is not tied to one connection; registering the same id
        // again goes through Fabric's own rules for duplicates.
        ClientPlayNetworking.registerGlobalReceiver(type.id(), (client, listener, buf, sender) -> {
            // The payload is read on the network thread where Fabric invokes this callback, before
            // the buffer is released.
            T payload = type.read(buf);
            handler.receive(payload, new Context() {

                @Override
                public class_310 client() {
                    return client;
                }

                @Override
                public class_746 player() {
                    // Read on each call rather than captured, so it reflects the player at the
                    // moment of the call.
                    return client.field_1724;
                }
            });
        });
    }

    // Sends a packet to the server.
    public static void sendToServer(Object payload) {
        // The packet type is looked up from the payload's runtime class.
        RimuPacket<Object> type = RimuPacket.of(payload);
        class_2540 buf = PacketByteBufs.create();
        type.write(payload, buf);
        ClientPlayNetworking.send(type.id(), buf);
    }

    // Whether the connected server listens for this packet type, so a mod can degrade gracefully.
    public static boolean canSend(RimuPacket<?> type) {
        // Only meaningful once connected; the answer comes from the channels the server has
        // announced.
        return ClientPlayNetworking.canSend(type.id());
    }
}
