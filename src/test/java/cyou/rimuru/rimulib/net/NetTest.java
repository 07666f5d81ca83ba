/*
 * Starts an in-process server with one player and registers a dependent mod's Note payload in both
 * directions. ClientPlayNetworking.connect attaches the client to that player or, with null,
 * detaches it. canSend only turns true once the other side has a receiver, and receivers run when
 * the client task queue or a server tick is drained. Further tests cover RimuPacket kinds that map
 * a Java class to a packet, errors for unregistered payloads and for sending while detached, and
 * round trips through the mod's own payload codecs, including their limits.
 */
package cyou.rimuru.rimulib.net;

import cyou.rimuru.rimulib.api.NetApi;
import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.bulwark.WardInfo;
import cyou.rimuru.rimulib.client.api.NetClientApi;
import cyou.rimuru.rimulib.erase.ErasePayload;
import cyou.rimuru.rimulib.world.WorldShapesPayload;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NetTest {

    /** A dependent mod's own payload. */
    record Note(String text, int n) implements CustomPacketPayload {
        /**
         * The identifier that links this payload's sending and receiving sides.
         */
        static final Type<Note> TYPE = new Type<>(Identifier.fromNamespaceAndPath("nettest", "note"));
        static final StreamCodec<RegistryFriendlyByteBuf, Note> CODEC = CustomPacketPayload.codec(Note::write, Note::read);

        private static Note read(RegistryFriendlyByteBuf buf) {
            // Reads the same 32-character string limit and the same field order as write below.
            return new Note(buf.readUtf(32), buf.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(text, 32);
            buf.writeVarInt(n);
        }

        @Override
        public Type<Note> type() {
            return TYPE;
        }
    }

    record Stray() implements CustomPacketPayload {
        @Override
        public Type<Stray> type() {
            // A new Type each call, and never registered, so sending it must fail.
            return new Type<>(Identifier.fromNamespaceAndPath("nettest", "stray"));
        }
    }

    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        // A fresh server on a level named "nettest", with one player placed in the overworld.
        server = new MinecraftServer(new LevelStorageSource(Path.of("saves")).createAccess("nettest"), 1L);
        server.initServer();
        player = new ServerPlayer(server, server.overworld());
        server.getPlayerList().placeNewPlayer(player);
        // Registered once for all tests, in both directions, before any receiver exists.
        NetApi.toClient(Note.TYPE, Note.CODEC);
        NetApi.toServer(Note.TYPE, Note.CODEC);
    }

    @AfterAll
    static void leave() {
        // Detaches the client so no connection outlives this class.
        ClientPlayNetworking.connect(null);
    }

    @Test
    void aDependentModsPayloadCrossesBothWays() {
        ClientPlayNetworking.connect(player);
        // A registered type alone is not enough to send; a receiver is needed on the other side.
        assertFalse(NetApi.canSend(player, Note.TYPE), "nothing listens on the client yet");
        assertFalse(NetClientApi.canSend(Note.TYPE), "nothing listens on the server yet");

        List<Note> atClient = new ArrayList<>();
        List<Note> atServer = new ArrayList<>();
        NetClientApi.receive(Note.TYPE, (note, context) -> {
            assertSame(Minecraft.getInstance(), context.client());
            atClient.add(note);
        });
        NetApi.receive(Note.TYPE, (note, context) -> {
            assertSame(player, context.player());
            assertSame(server, context.server());
            atServer.add(note);
        });
        // Both sides can send now that each has a receiver.
        assertTrue(NetApi.canSend(player, Note.TYPE));
        assertTrue(NetClientApi.canSend(Note.TYPE));

        Note down = new Note("down", 7);
        NetApi.send(player, down);
        // Sending only queues the note; draining the client's tasks delivers it.
        assertTrue(atClient.isEmpty(), "receivers run on the client thread");
        Minecraft.getInstance().runAllTasks();
        assertEquals(List.of(down), atClient);
        // Equal but not the same object: the note was encoded and decoded.
        assertNotSame(down, atClient.getFirst(), "it went through the codec");
        // The last packet on the player's connection is a clientbound custom payload.
        assertInstanceOf(ClientboundCustomPayloadPacket.class, player.connection.sent().getLast());

        NetClientApi.send(new Note("up", -3));
        assertTrue(atServer.isEmpty(), "receivers run on the server thread");
        // The always-true predicate lets the tick run, which drains the queued upward note.
        server.tickServer(() -> true);
        assertEquals(List.of(new Note("up", -3)), atServer);
    }

    record Ids(int[] ids) {
        /**
         * The codec writes and reads only the first id, which is all this test sends.
         */
        static final RimuPacket<Ids> KIND = RimuPacket.of(Identifier.fromNamespaceAndPath("nettest", "ids"), Ids.class,
                (ids, buf) -> buf.writeVarInt(ids.ids()[0]), buf -> new Ids(new int[] {buf.readVarInt()}));
    }

    @Test
    void aPacketKindCrossesBothWaysCarryingItsValue() {
        ClientPlayNetworking.connect(player);
        RimuNet.s2c(Ids.KIND);
        RimuNet.c2s(Ids.KIND);
        List<Integer> got = new ArrayList<>();
        cyou.rimuru.rimulib.client.net.RimuNetClient.receive(Ids.KIND, (ids, context) -> got.add(ids.ids()[0]));
        // The server side stores a negated value, so the list shows which side got each packet.
        RimuNet.receive(Ids.KIND, (ids, context) -> got.add(-ids.ids()[0]));
        assertTrue(RimuNet.canSend(player, Ids.KIND));
        RimuNet.send(player, new Ids(new int[] {12}));
        Minecraft.getInstance().runAllTasks();
        cyou.rimuru.rimulib.client.net.RimuNetClient.sendToServer(new Ids(new int[] {5}));
        server.tickServer(() -> true);
        // 12 arrives first, at the client; then 5 at the server, stored as -5.
        assertEquals(List.of(12, -5), got);
    }

    @Test
    void unregisteredPayloadsAndKindsFail() {
        ClientPlayNetworking.connect(player);
        // Stray has no registered codec, so sending it is refused.
        assertThrows(IllegalArgumentException.class, () -> NetApi.send(player, new Stray()));
        // A class with no kind is refused with a message naming that class.
        IllegalArgumentException none = assertThrows(IllegalArgumentException.class, () -> RimuNet.send(player, "text"));
        assertEquals("No packet kind for java.lang.String", none.getMessage());
        ClientPlayNetworking.connect(null);
        assertFalse(NetClientApi.canSend(Note.TYPE));
        // Once detached, the client cannot send and send throws rather than dropping the note.
        assertThrows(IllegalStateException.class, () -> NetClientApi.send(new Note("late", 1)));
    }

    @Test
    void rimulibsPayloadsSurviveTheirCodecs() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        WardInfo dome = new WardInfo(3, "nettest", WardInfo.DOME, 1.5, 64, -2.25, 6f, 0f, 0f, 0f, 0f, 0f, 0x80FF0000, -1);
        WardInfo wall = new WardInfo(4, "nettest", WardInfo.WALL, 0, 70, 0, 3f, 1f, 0f, 2f, 5f, 1f, -1, 40);
        BulwarkPayload.CODEC.encode(buf, new BulwarkPayload(List.of(dome, wall)));
        assertEquals(List.of(dome, wall), BulwarkPayload.CODEC.decode(buf).wards());
        // A 65-character string in the second field is refused when encoding.
        assertThrows(IllegalArgumentException.class, () -> BulwarkPayload.CODEC.encode(buf,
                new BulwarkPayload(List.of(new WardInfo(1, "x".repeat(65), 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)))));

        buf.clear();
        // A map from dimension name to int array survives the round trip.
        WorldShapesPayload.CODEC.encode(buf, new WorldShapesPayload(Map.of("minecraft:overworld", new int[] {2, -64, 320})));
        assertArrayEquals(new int[] {2, -64, 320}, WorldShapesPayload.CODEC.decode(buf).worlds().get("minecraft:overworld"));

        buf.clear();
        // 5, 300 and 70000 need one, two and three varint bytes, so each length is encoded once.
        ErasePayload.TYPE.codec().encode(buf, ErasePayload.TYPE.wrap(new ErasePayload(new int[] {5, 300, 70000})));
        RimuPacket.Payload<ErasePayload> back = ErasePayload.TYPE.codec().decode(buf);
        assertArrayEquals(new int[] {5, 300, 70000}, back.value().ids());
        assertSame(ErasePayload.TYPE.payloadType(), back.type());
        // of(value) finds the same kind from the value's class.
        assertSame(ErasePayload.TYPE, RimuPacket.of(back.value()));

        FriendlyByteBuf many = new FriendlyByteBuf(Unpooled.buffer());
        // A count of 5000 followed by 5000 ids; the reader keeps only 4096 of them.
        many.writeVarInt(5000);
        for (int i = 0; i < 5000; i++) many.writeVarInt(i);
        assertEquals(4096, ErasePayload.TYPE.read(many).ids().length, "a reader takes at most 4096 ids");
    }
}
