package cyou.rimuru.rimulib.net;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class RimuNet {

    private RimuNet() {
    }

    public static <T> void c2s(RimuPacket<T> type) {
    }

    public static <T> void s2c(RimuPacket<T> type) {
    }

    /**
     * The payload is decoded on the network thread while the buffer is still valid; only the
     * handler runs on the server thread via execute.
     */
    public static <T> void receive(RimuPacket<T> type, Handler<T> handler) {
        ServerPlayNetworking.registerGlobalReceiver(type.id(), (server, player, listener, buf, sender) -> {
            T payload = type.read(buf);
            server.execute(() -> handler.receive(payload, new Context() {
                @Override
                public class_3222 player() {
                    return player;
                }

                @Override
                public MinecraftServer server() {
                    return server;
                }
            }));
        });
    }

    /**
     * Raw types because the packet type is looked up from the payload object at runtime, so its
     * type argument cannot be checked.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void send(class_3222 player, Object payload) {
        RimuPacket type = RimuPacket.of(payload);
        class_2540 buf = PacketByteBufs.create();
        type.write(payload, buf);
        ServerPlayNetworking.send(player, type.id(), buf);
    }

    public static boolean canSend(class_3222 player, RimuPacket<?> type) {
        return ServerPlayNetworking.canSend(player, type.id());
    }

    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }
}
