package cyou.rimuru.rimulib.mc1201.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Networking on {@link SimpleChannel}: one channel per packet kind, each carrying a typed
 * payload class in one direction.
 */
public final class RimuNet {

    /** Protocol version every channel announces and accepts. */
    private static final String PROTOCOL = "1";

    private RimuNet() {
    }

    /**
     * Channels are keyed by the kind object itself, so two kinds with the same id would ask the
     * registry for two channels under one name.
     */
    private static final Map<RimuPacket<?>, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<RimuPacket<?>, Handler<?>> SERVER = new ConcurrentHashMap<>();
    private static final Map<RimuPacket<?>, Consumer<Object>> CLIENT = new ConcurrentHashMap<>();

    /** Registers a client-to-server packet kind; payloads go to the handler set with {@link #receive}. */
    public static <T> void c2s(RimuPacket<T> kind) {
        // Each channel carries a single message type, so the discriminator is always 0.
        channel(kind).messageBuilder(kind.type(), 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(kind::write).decoder(kind::read)
                .consumerMainThread((payload, supplier) -> {
                    ServerPlayer sender = supplier.get().getSender();
                    @SuppressWarnings("unchecked")
                    Handler<T> handler = (Handler<T>) SERVER.get(kind);
                    // Packets without a sending player, or arriving before a handler is set, are
                    // dropped silently.
                    if (sender != null && handler != null) {
                        handler.receive(payload, new Context() {
                            @Override
                            public ServerPlayer player() {
                                return sender;
                            }

                            @Override
                            public MinecraftServer server() {
                                // The server is taken from the sending player, so a handler needs
                                // nothing beyond its context.
                                return sender.f_8924_;
                            }
                        });
                    }
                })
                .add();
    }

    /** Registers a server-to-client packet kind; payloads go to the handler set with {@link #clientHandler}. */
    public static <T> void s2c(RimuPacket<T> kind) {
        channel(kind).messageBuilder(kind.type(), 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(kind::write).decoder(kind::read)
                .consumerMainThread((payload, supplier) -> {
                    // The handler is looked up per packet, so it may be set after registration;
                    // until then payloads are dropped.
                    Consumer<Object> handler = CLIENT.get(kind);
                    if (handler != null) {
                        handler.accept(payload);
                    }
                })
                .add();
    }

    /** Server-side handler for a packet kind registered with {@link #c2s}. */
    public static <T> void receive(RimuPacket<T> kind, Handler<T> handler) {
        // A second call replaces the earlier handler for the same kind.
        SERVER.put(kind, handler);
    }

    /** Client-side handler for a packet kind registered with {@link #s2c}. */
    public static void clientHandler(RimuPacket<?> kind, Consumer<Object> handler) {
        CLIENT.put(kind, handler);
    }

    /**
     * The channel behind a kind, created on first use under the kind's id.
     */
    public static SimpleChannel channel(RimuPacket<?> kind) {
        // Both sides accept a peer that lacks the channel or announces the same protocol, so
        // canSend should be checked before sending to players that may not have it.
        return CHANNELS.computeIfAbsent(kind, k -> NetworkRegistry.newSimpleChannel(
                k.id(), () -> PROTOCOL,
                NetworkRegistry.acceptMissingOr(PROTOCOL),
                NetworkRegistry.acceptMissingOr(PROTOCOL)));
    }

    /** Server sends {@code payload} to a player. */
    public static void send(ServerPlayer player, Object payload) {
        // Throws IllegalArgumentException when the payload's class has no kind, and the lookup is
        // by exact class, so a subclass payload does not match.
        RimuPacket<?> kind = RimuPacket.of(payload);
        channel(kind).send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    /** Whether the player's connection has the channel for {@code kind}. */
    public static boolean canSend(ServerPlayer player, RimuPacket<?> kind) {
        // Checks the player's live connection, so the answer holds only for that session.
        return channel(kind).isRemotePresent(player.f_8906_.f_9742_);
    }

    /** Context for a server-side packet handler. */
    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }

    /** Receives a client-to-server payload on the server. */
    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }
}
