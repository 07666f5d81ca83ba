/*
 * Checks that Regen.remake swaps a dimension's level for a freshly generated one. The old files go
 * to a trash folder, which is later emptied, and players are told the new shapes. remake is
 * refused off the server thread or with a player in the level. The tests also cover how the end's
 * dragon fight is set up and how adopt treats an already recorded shape.
 */
package cyou.rimuru.rimulib.world;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class RegenTest {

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

    /**
     * Walks the folder recursively and returns the sorted names of its regular files, or an empty
     * list if the folder is missing. The IOException is wrapped so the event lambda can call this.
     */
    private static List<String> files(Path dir) {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void remakeOpensAFreshLevelAndMovesTheOldFilesToTheTrashUnsaved() throws Exception {
        ServerLevel old = server.getLevel(Level.NETHER);
        old.setBlockAndUpdate(new BlockPos(0, 40, 0), Blocks.STONE.defaultBlockState());
        Path dir = saves.resolve("world").resolve("DIM-1");
        Path trash = saves.resolve("world").resolve("rimulib_trash");
        Files.createDirectories(dir.resolve("region"));
        Files.writeString(dir.resolve("region").resolve("r.0.0.mca"), "old land");
        List<ServerLevel> loaded = new CopyOnWriteArrayList<>();
        List<String> trashed = new CopyOnWriteArrayList<>();
        // The event is global and its registrations stay, so the server check keeps out loads from
        // other tests' servers. The snapshot taken at load time shows the region file already sat
        // in the trash when the fresh level opened.
        ServerLevelEvents.LOAD.register((s, level) -> {
            if (s == server) {
                loaded.add(level);
                // The old level closed without writing its chunks or entities.
                trashed.addAll(files(trash));
            }
        });

        ServerPlayer player = new ServerPlayer(server, server.overworld());
        server.getPlayerList().placeNewPlayer(player);
        // The receiver lets the shapes payload be sent. listening is false if one was already
        // registered, and then the finally leaves that one alone.
        boolean listening = ClientPlayNetworking.registerGlobalReceiver(WorldShapesPayload.TYPE, (payload, context) -> { });
        ServerLevel fresh;
        try {
            fresh = Regen.remake(server, Level.NETHER, WorldShape.INVERTED, Regen.Dragon.FRESH, true);
        } finally {
            if (listening) ClientPlayNetworking.unregisterGlobalReceiver(WorldShapesPayload.TYPE.id());
        }
        // Players are told the new shapes.
        assertTrue(WorldShapesTest.sent(player).getLast().worlds().containsKey("minecraft:the_nether"));

        assertNotSame(old, fresh);
        assertSame(fresh, server.getLevel(Level.NETHER));
        assertEquals(List.of(fresh), loaded);
        // Exactly one load event fired, for the fresh level, and exactly the region file was in
        // the trash at that moment.
        assertEquals(List.of("r.0.0.mca"), trashed);
        assertFalse(Files.exists(dir.resolve("region").resolve("r.0.0.mca")));
        assertTrue(server.getPlayerList().borderListeners().contains(fresh));
        assertTrue(WorldShapes.inverted(fresh));
        // New land, made upside down: the nether's stone (0 to 31) now fills 96 to 127.
        assertTrue(fresh.getBlockState(new BlockPos(0, 40, 0)).isAir());
        assertTrue(fresh.getBlockState(new BlockPos(0, 127, 0)).is(Blocks.STONE));
        // The trash is emptied after the load. This polls up to 100 times at 20 ms, about two
        // seconds, before the final check.
        for (int i = 0; i < 100 && !files(trash).isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of(), files(trash));
    }

    @Test
    void remakeIsRefusedOffTheServerThreadOrWithPlayersInTheLevel() throws Exception {
        ServerLevel nether = server.getLevel(Level.NETHER);
        // supplyAsync runs on the common pool, not the server thread, so remake must give null.
        ServerLevel offThread = CompletableFuture.supplyAsync(
                () -> Regen.remake(server, Level.NETHER, WorldShape.INVERTED, Regen.Dragon.FRESH, true)).get();
        assertNull(offThread);
        // This time the call is made from the server thread, but a player is now in the nether.
        ServerPlayer player = new ServerPlayer(server, nether);
        server.getPlayerList().placeNewPlayer(player);
        assertNull(Regen.remake(server, Level.NETHER, WorldShape.INVERTED, Regen.Dragon.FRESH, true));
        assertSame(nether, server.getLevel(Level.NETHER));
        // Neither refusal changed the level or recorded a shape.
        assertNull(WorldShapes.get(Level.NETHER));
    }

    @Test
    void theEndMadeAgainHasItsDragonFightSetAndAdoptKeepsARecordedShape() {
        ServerLevel gone = Regen.remake(server, Level.END, WorldShape.NORMAL, Regen.Dragon.GONE, false);
        assertTrue(gone.getDragonFight().hasPreviouslyKilledDragon());
        ServerLevel fresh = Regen.remake(server, Level.END, WorldShape.NORMAL, Regen.Dragon.FRESH, true);
        assertFalse(fresh.getDragonFight().hasPreviouslyKilledDragon());
        // The NORMAL remake with spawning on left no entry, so this first adopt records INVERTED.
        // The second adopt does not replace it.
        Regen.adopt(server, Level.END, WorldShape.INVERTED, false);
        Regen.adopt(server, Level.END, WorldShape.NORMAL, false);
        assertTrue(WorldShapes.inverted(fresh));
    }
}
