/*
 * Gives each packet kind its own Forge SimpleChannel, named after the kind's id, and sends
 * received payloads to handlers kept in static maps. c2s or s2c must run for a kind before
 * channel, send or canSend, which otherwise throw IllegalStateException. Handlers from receive or
 * clientHandler are looked up when each message arrives, so they can be set before or after the
 * channel. A payload that arrives while no handler is set is dropped. Encoding and decoding go
 * through the kind's write and read.
 */
package cyou.rimuru.rimulib.mc1211.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/** The packet registry, concrete on 1.21.1. Each packet kind gets its own
 * channel, named after the packet's id. */
public final class RimuNet {
    private RimuNet() {}

    /** Server-side receipt: who sent it and on which server. */
    public interface Context {
        ServerPlayer player();
        MinecraftServer server();
    }

    /** Server-side packet handler. */
    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }

    private static final int PROTOCOL = 1;
    /**
     * Keyed by packet kind; computeIfAbsent means a repeated c2s or s2c call for a kind keeps the
     * first channel, direction included.
     */
    private static final Map<RimuPacket<?>, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<RimuPacket<?>, Handler<?>> SERVER = new ConcurrentHashMap<>();
    private static final Map<RimuPacket<?>, Consumer<Object>> CLIENT = new ConcurrentHashMap<>();

    /** Client to server. */
    public static <T> void c2s(RimuPacket<T> kind) {
        // Discriminator 0 is enough because each channel carries exactly one message type.
        CHANNELS.computeIfAbsent(kind, k -> open(kind)
            .messageBuilder(kind.type(), 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder((payload, buf) -> kind.write(payload, buf))
            .decoder(buf -> kind.read(buf))
            .consumerMainThread((payload, ctx) -> {
                // A null sender drops the message, since the Context handed to the handler must
                // supply both player and server.
                ServerPlayer player = ctx.getSender();
                @SuppressWarnings("unchecked")
                Handler<T> handler = (Handler<T>) SERVER.get(kind);
                if (player != null && handler != null) {
                    handler.receive(payload, new Context() {
                        public ServerPlayer player() { return player; }
                        public MinecraftServer server() { return player.server; }
                    });
                }
            }).add().build());
    }

    /** Server to client. */
    public static <T> void s2c(RimuPacket<T> kind) {
        CHANNELS.computeIfAbsent(kind, k -> open(kind)
            .messageBuilder(kind.type(), 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((payload, buf) -> kind.write(payload, buf))
            .decoder(buf -> kind.read(buf))
            .consumerMainThread((payload, ctx) -> {
                // Looked up per message, so a later clientHandler call replaces the earlier
                // consumer for all messages that follow.
                Consumer<Object> handler = CLIENT.get(kind);
                if (handler != null) handler.accept(payload);
            }).add().build());
    }

    private static SimpleChannel open(RimuPacket<?> kind) {
        // optional() marks the channel as not required on the remote side; canSend reports whether
        // a given player's connection has it.
        return ChannelBuilder.named(kind.id()).networkProtocolVersion(PROTOCOL).optional().simpleChannel();
    }

    /** Server-side handler for a packet. */
    public static <T> void receive(RimuPacket<T> kind, Handler<T> handler) {
        SERVER.put(kind, handler);
    }

    /** Client-side handler for an s2c packet. The consumer runs on the client. */
    public static void clientHandler(RimuPacket<?> kind, Consumer<Object> handler) {
        CLIENT.put(kind, handler);
    }

    public static SimpleChannel channel(RimuPacket<?> kind) {
        SimpleChannel channel = CHANNELS.get(kind);
        if (channel == null) throw new IllegalStateException("Packet " + kind.id() + " was never registered with c2s or s2c");
        return channel;
    }

    /** Send a packet to one player. */
    public static void send(ServerPlayer player, Object payload) {
        // The channel is found from the payload's own kind, so that kind must already be
        // registered with c2s or s2c.
        channel(RimuPacket.of(payload)).send(payload, PacketDistributor.PLAYER.with(player));
    }

    public static boolean canSend(ServerPlayer player, RimuPacket<?> kind) {
        return channel(kind).isRemotePresent(player.connection.getConnection());
    }
}
