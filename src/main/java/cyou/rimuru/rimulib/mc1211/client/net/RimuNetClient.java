/*
 * Client-side front end to RimuNet. receive wraps a handler so each incoming payload arrives with
 * a Context. sendToServer looks up the channel for the payload's packet kind and sends to the
 * server. canSend reports whether a connection exists and the remote side has the channel.
 */
package cyou.rimuru.rimulib.mc1211.client.net;

import cyou.rimuru.rimulib.mc1211.net.RimuNet;
import cyou.rimuru.rimulib.mc1211.net.RimuPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class RimuNetClient {
    private RimuNetClient() {}

    /** Registers a client-side handler for the given packet kind. */
    public static <T> void receive(RimuPacket<T> kind, Handler<T> handler) {
        // Context reads Minecraft.getInstance() on every call instead of capturing values, so
        // player() gives the player at the moment the handler asks, which may be null.
        RimuNet.clientHandler(kind, payload -> handler.receive(payload, new Context() {
            @Override public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override public LocalPlayer player() {
                return Minecraft.getInstance().player;
            }
        }));
    }

    public static void sendToServer(Object payload) {
        RimuNet.channel(RimuPacket.of(payload)).send(payload, PacketDistributor.SERVER.noArg());
    }

    /** True when connected to a server that has this packet's channel. */
    public static boolean canSend(RimuPacket<?> kind) {
        // This is null while not connected, for example on menus, which makes canSend false.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && RimuNet.channel(kind).isRemotePresent(connection.getConnection());
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    @FunctionalInterface
    public interface Handler<T> {
        void receive(T payload, Context context);
    }
}
