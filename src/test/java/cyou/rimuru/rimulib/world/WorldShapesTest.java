/*
 * Checks how WorldShapes keeps an entry per dimension: shape, height band, spawning flag and
 * shaper id. The entries are saved with the world, sent to joining players or broadcast on
 * request, and used to mirror heights and to find custom shapers. Each test runs on a fresh server
 * in its own temporary folder.
 */
package cyou.rimuru.rimulib.world;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WorldShapesTest {

    @TempDir
    Path saves;
    MinecraftServer server;

    @BeforeEach
    void start() {
        server = Servers.start(saves);
    }

    @AfterEach
    void stop() {
        Servers.stop(server);
    }

    @Test
    void aShapeIsSavedAndReadBackWhenTheWorldLoadsAgain() {
        WorldShapes.set(server, Level.NETHER, WorldShape.INVERTED, false);
        // The nether has a ceiling, so its band is what the generator fills: 0 to 127.
        WorldShapes.Entry entry = new WorldShapes.Entry(WorldShape.INVERTED, 0, 127, false, "");
        assertEquals(entry, WorldShapes.get(Level.NETHER));
        server.stopServer();
        // Stopping forgets the shapes; the next start reads them from the overworld's saved data.
        assertNull(WorldShapes.get(Level.NETHER));
        // A new server on the same folder must read the entry back from disk.
        server = Servers.start(saves);
        assertEquals(entry, WorldShapes.get(Level.NETHER));
        assertTrue(WorldShapes.inverted(server.getLevel(Level.NETHER)));
        // The nether keeps spawning off as saved. The overworld has no entry and spawns.
        assertFalse(WorldShapes.spawning(server.getLevel(Level.NETHER)));
        assertTrue(WorldShapes.spawning(server.overworld()));
    }

    /** The shapes payloads sent to the player. */
    static List<WorldShapesPayload> sent(ServerPlayer player) {
        // Picks the WorldShapesPayload custom payloads out of everything the connection has sent,
        // in send order.
        return player.connection.sent().stream()
                .filter(p -> p instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof WorldShapesPayload)
                .map(p -> (WorldShapesPayload) ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    @Test
    void aJoiningPlayerIsSentTheShapesAndABroadcastReachesEveryone() {
        // The player's client listens for the shapes, as Rimulib's client does.
        boolean listening = ClientPlayNetworking.registerGlobalReceiver(WorldShapesPayload.TYPE, (payload, context) -> { });
        try {
            WorldShapes.set(server, Level.NETHER, WorldShape.INVERTED, true);
            ServerPlayer player = new ServerPlayer(server, server.overworld());
            server.getPlayerList().placeNewPlayer(player);
            assertEquals(1, sent(player).size());
            // Each dimension id maps to {shape ordinal, band bottom, band top}.
            assertArrayEquals(new int[] {WorldShape.INVERTED.ordinal(), 0, 127}, sent(player).getFirst().worlds().get("minecraft:the_nether"));
            // Setting a shape tells no one; a broadcast does.
            WorldShapes.set(server, Level.END, WorldShape.INVERTED, true);
            assertEquals(1, sent(player).size());
            WorldShapes.broadcast(server);
            // The broadcast is the second payload, and it carries both the nether and the end.
            assertEquals(2, sent(player).getLast().worlds().size());
        } finally {
            if (listening) ClientPlayNetworking.unregisterGlobalReceiver(WorldShapesPayload.TYPE.id());
        }
    }

    @Test
    void normalWithSpawningDropsTheEntryAndAnUnknownDimensionChangesNothing() {
        WorldShapes.set(server, Level.END, WorldShape.INVERTED, true);
        // NORMAL with spawning on is the default, so the entry is removed rather than stored.
        WorldShapes.set(server, Level.END, WorldShape.NORMAL, true);
        assertNull(WorldShapes.get(Level.END));
        assertTrue(WorldShapes.all().isEmpty());
        ResourceKey<Level> unknown = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("worldshapestest", "none"));
        // Setting a shape for a dimension the server lacks throws, and nothing is recorded.
        assertThrows(IllegalStateException.class, () -> WorldShapes.set(server, unknown, WorldShape.INVERTED, true));
        assertNull(WorldShapes.get(unknown));
    }

    @Test
    void heightsMirrorAboutTheBandOfAnInvertedDimensionOnly() {
        ServerLevel overworld = server.overworld();
        assertArrayEquals(new int[] {-64, 319}, WorldShapes.band(server, Level.OVERWORLD));
        assertEquals(0, WorldShapes.mirror(overworld, 0));
        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
        // Inverted, y turns to -64 + 319 - y, so 0 becomes 255 and mirroring twice gives 0 back.
        assertEquals(255, WorldShapes.mirror(overworld, 0));
        assertEquals(0, WorldShapes.mirror(overworld, WorldShapes.mirror(overworld, 0)));
        // 320 lies above the band and is returned unchanged.
        assertEquals(320, WorldShapes.mirror(overworld, 320));
        // Something 2 tall filling [0, 2) ends up filling [254, 256).
        assertEquals(254.0, WorldShapes.mirror(overworld, 0.0, 2.0));
        assertEquals(10, WorldShapes.mirror(server.getLevel(Level.END), 10));
    }

    @Test
    void aCustomShapeUsesTheShaperRegisteredUnderItsId() {
        ChunkShaper floor = new Floor(0);
        WorldShapers.register("worldshapestest:floor", floor);
        WorldShapes.set(server, Level.END, WorldShape.CUSTOM, "worldshapestest:floor", true);
        assertSame(floor, WorldShapes.shaper(server.getLevel(Level.END)));
        assertEquals("worldshapestest:floor", WorldShapes.get(Level.END).shaper());
        // A missing shaper leaves the dimension its own land; other shapes keep no shaper id.
        WorldShapes.set(server, Level.END, WorldShape.CUSTOM, "worldshapestest:missing", true);
        assertNull(WorldShapes.shaper(server.getLevel(Level.END)));
        WorldShapes.set(server, Level.END, WorldShape.INVERTED, "worldshapestest:floor", true);
        // A shaper id given with a shape other than CUSTOM is stored as empty, so no shaper is
        // found.
        assertEquals("", WorldShapes.get(Level.END).shaper());
        assertNull(WorldShapes.shaper(server.getLevel(Level.END)));
    }
}
