/*
 * Drives the client on the single Minecraft instance: the start-up registrations, the per-tick
 * countdown of wards and cutscenes, the clearing on disconnect, the payloads a server sends, and
 * the key that toggles or skips cutscenes. Before each test the client starts, enters a fresh
 * overworld with a local player, clears and enables the cutscene director, and unpauses; after
 * each it disconnects and drops the networking connection.
 */
package cyou.rimuru.rimulib.client;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.bulwark.WardInfo;
import cyou.rimuru.rimulib.client.api.FilmApi;
import cyou.rimuru.rimulib.client.bulwark.BulwarkView;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.world.ClientShapes;
import cyou.rimuru.rimulib.erase.ErasePayload;
import cyou.rimuru.rimulib.net.RimuNet;
import cyou.rimuru.rimulib.world.WorldShape;
import cyou.rimuru.rimulib.world.WorldShapes;
import cyou.rimuru.rimulib.world.WorldShapesPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start, its tick, disconnect, the payloads it receives and the cutscene key. */
class ClientStartTest {

    private final Minecraft mc = Minecraft.getInstance();
    private ClientLevel level;

    /**
     * Sets both mc.level and mc.player, which scene() and the views read, and returns the level so
     * tests can ask ClientShapes about it.
     */
    static ClientLevel enter(Minecraft mc) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        mc.level = level;
        mc.player = new LocalPlayer(level);
        mc.player.setPos(0, 64, 0);
        return level;
    }

    @BeforeEach
    void start() {
        mc.start();
        level = enter(mc);
        // Director state and its switch outlive a test, since the key test turns the switch off
        // and saves that, so both are reset here.
        CutsceneDirector.clear();
        CutsceneDirector.setEnabled(true);
        mc.setPaused(false);
    }

    @AfterEach
    void leave() {
        mc.disconnect();
        ClientPlayNetworking.connect(null);
    }

    /**
     * A ward in the namespace clientstart; ticks is what the client view counts down each tick,
     * dropping the ward once the count runs out.
     */
    private static WardInfo ward(int ticks) {
        return new WardInfo(7, "clientstart", WardInfo.DOME, 0, 64, 0, 5f, 0, 0, 0, 0, 0, 0, ticks);
    }

    /**
     * Follows the local player through one 40-tick cut; tests read the scene's age and skipped
     * flag.
     */
    private static Cutscene scene() {
        return FilmApi.film(FilmApi.follow(Minecraft.getInstance().player, Vec3.ZERO), "Tier", "Title", 0xFFFFFF,
                List.of(FilmApi.cut(0, 40, (subject, partial, eased) -> FilmApi.pose(new Vec3(5, 70, 5), Vec3.ZERO, 50))));
    }

    /**
     * No server is needed here, since mc.start in setup has already registered the HUD element and
     * the payload receivers.
     */
    @Test
    void clientInitRegistersItsHudElementAndReceivers() {
        assertNotNull(HudElementRegistry.get(Identifier.fromNamespaceAndPath("rimulib", "white_space")));
        assertTrue(ClientPlayNetworking.listens(BulwarkPayload.TYPE.id()));
        assertTrue(ClientPlayNetworking.listens(WorldShapesPayload.TYPE.id()));
        assertTrue(ClientPlayNetworking.listens(ErasePayload.TYPE.payloadType().id()));
    }

    /**
     * While paused, the tick still counts the ward from 2 to 1 but leaves the scene's age at 0;
     * after unpausing, the ward runs out and is dropped while the scene ages to 1.
     */
    @Test
    void theClientTickCountsWardsDownAndStopsOnlyTheDirectorWhilePaused() {
        BulwarkView.accept(List.of(ward(2)));
        Cutscene scene = scene();
        FilmApi.play(scene);
        mc.setPaused(true);
        mc.tick();
        assertEquals(1, BulwarkView.wards().getFirst().ticks());
        assertEquals(0, scene.age);
        mc.setPaused(false);
        mc.tick();
        assertTrue(BulwarkView.wards().isEmpty());
        assertEquals(1, scene.age);
    }

    @Test
    void disconnectClearsWardsAndWorldShapes() {
        BulwarkView.accept(List.of(ward(-1)));
        // ClientShapes takes a map from dimension id string to an array that starts with the
        // shape's ordinal.
        ClientShapes.accept(Map.of("minecraft:overworld", new int[] {WorldShape.INVERTED.ordinal(), -64, 320}));
        assertTrue(ClientShapes.inverted(level));
        mc.disconnect();
        assertFalse(BulwarkView.any());
        assertFalse(ClientShapes.inverted(level));
    }

    @Test
    void payloadsFromTheServerReachTheirViews(@TempDir Path saves) {
        // A shape saved before the server starts reaches the client at the join, with no broadcast.
        MinecraftServer server = new MinecraftServer(new LevelStorageSource(saves).createAccess("clientstart"), 3L);
        server.initServer();
        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
        // Stopping saves the shape, so the second server on the same save directory loads it
        // rather than hearing of it by broadcast.
        server.stopServer();
        server = new MinecraftServer(new LevelStorageSource(saves).createAccess("clientstart"), 3L);
        server.initServer();
        // Read before the join so the check below can count exactly the one rebuild that the
        // turned shape causes.
        int relights = mc.levelExtractor.rebuilds;
        ServerPlayer player = Main.join(server, mc);
        level = mc.level;
        // Taken before runAllTasks handles the queued shape, so this is the unturned lighting; the
        // check below expects the turned one to swap its up and down.
        CardinalLighting plain = level.cardinalLighting();
        LivingEntity mob = new LivingEntity(new EntityType<>(0.6f, 1.95f), level) { };
        level.addEntity(mob);

        RimuNet.send(player, new BulwarkPayload(List.of(ward(-1))));
        // The erase list holds the mob's id and one that matches no entity; the unknown id must
        // not stop the mob from being killed.
        RimuNet.send(player, new ErasePayload(new int[] {mob.getId(), 999_999}));
        // Runs the client's queued work, which applies the received payloads; the server can stop
        // before the checks since they read only client state.
        mc.runAllTasks();
        server.stopServer();

        assertEquals(List.of(ward(-1)), BulwarkView.wards());
        assertEquals(relights + 1, mc.levelExtractor.rebuilds, "the level is relit once its answer changes");
        assertEquals(0.35f, ClientShapes.ambient(level), 1e-6);
        CardinalLighting turned = level.cardinalLighting();
        assertEquals(plain.down(), turned.up());
        assertEquals(plain.up(), turned.down());
        assertSame(turned, level.cardinalLighting(), "the turned lighting is kept while vanilla's is unchanged");
        assertEquals(Entity.RemovalReason.KILLED, mob.getRemovalReason());
    }

    /**
     * enableKey registers the cutscene key, and registering again returns the same key. A press
     * with no scene running turns cutscenes off, saves that to the config and reports it on the
     * overlay; a press during a scene skips it and leaves the switch on.
     */
    @Test
    void theCutsceneKeyTogglesCutscenesOrSkipsTheRunningScene() {
        FilmApi.enableKey();
        assertSame(CutsceneKeys.key(), CutsceneKeys.register(), "one key, registered once");
        mc.keyboardHandler.keyPress(0L, 1, new KeyEvent(13, 0, 0));
        mc.tick();
        assertFalse(CutsceneDirector.enabled());
        assertFalse(Rimulib.config().getBoolean("cutscenes", true), "the switch is saved");
        assertEquals("Spell cutscenes: OFF", mc.gui.hud.overlayMessage().getString());

        // Turned back on so the second press finds a running scene with the switch on.
        CutsceneDirector.setEnabled(true);
        Cutscene scene = scene();
        FilmApi.play(scene);
        mc.keyboardHandler.keyPress(0L, 1, new KeyEvent(13, 0, 0));
        mc.tick();
        assertTrue(scene.skipped);
        assertTrue(CutsceneDirector.enabled(), "a running scene is skipped, the switch stays");
        assertEquals("J", CutsceneKeys.label());
    }
}
