package cyou.rimuru.rimulib.mc1201.client.net;

import cyou.rimuru.rimulib.mc1201.net.RimuNet;
import cyou.rimuru.rimulib.mc1201.net.RimuPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side receiving and sending over the shared {@link RimuNet} channels.
 * Sending is {@link #sendToServer}.
 */
public final class RimuNetClient {

    private RimuNetClient() {
    }

    /** The payload plus a client-side context scoped to this receipt. */
    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context ctx);
    }

    public interface Context {
        Minecraft client();

        /** Null when no world is loaded; handlers decide what absence means. */
        LocalPlayer player();
    }

    /**
     * Registers with the client side of the kind's channel. The context is built anew for each
     * received payload, and both accessors read the current client state on every call rather than
     * a snapshot.
     */
    public static <T> void receive(RimuPacket<T> kind, Handler<T> handler) {
        RimuNet.clientHandler(kind, payload -> handler.receive(payload, new Context() {
            @Override
            public Minecraft client() {
                return Minecraft.m_91087_();
            }

            @Override
            public LocalPlayer player() {
                // Reads the player at call time, so a handler that runs after a disconnect sees
                // null.
                return Minecraft.m_91087_().f_91074_;
            }
        }));
    }

    /**
     * The channel is picked from the payload's own class, so the payload must belong to a
     * registered packet kind.
     */
    public static void sendToServer(Object payload) {
        RimuNet.channel(RimuPacket.of(payload)).sendToServer(payload);
    }

    /** False when there is no connection or the other side lacks the channel. */
    public static boolean canSend(RimuPacket<?> kind) {
        // Null when there is no connection. The channel is only queried once a connection exists.
        ClientPacketListener net = Minecraft.m_91087_().m_91403_();
        return net != null && RimuNet.channel(kind).isRemotePresent(net.m_104910_());
    }
}
