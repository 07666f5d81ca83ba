/*
 * Plays cut-scenes through FilmApi, advances them with the client tick and reads the camera after
 * each rendered frame. Each test starts a client with a player at height 64, unpaused, and an
 * enabled director with nothing queued. The tests check camera position, rotation, field of view
 * and roll over a scene's time. They also check how play queues scenes by delay and priority, how
 * stop and skip end scenes and how shared scenes override the off switch. Other tests cover the
 * hud drawn over a scene and the saved legacy switch.
 */
package cyou.rimuru.rimulib.client.cinematic;

import static org.junit.jupiter.api.Assertions.*;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.api.FilmApi;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cut-scenes through FilmApi, the client tick and the camera of each frame. */
class FilmTest {

    /**
     * Frames render at partial tick 0, so camera values come from whole ticks.
     */
    private static final DeltaTracker FRAME = runsNormally -> 0F;
    private final Minecraft mc = Minecraft.getInstance();
    private LocalPlayer player;

    @BeforeEach
    void enter() {
        mc.start();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        mc.level = level;
        player = new LocalPlayer(level);
        player.setPos(0, 64, 0);
        mc.player = player;
        // The client is unpaused, since the scene times below assume every tick advances.
        mc.setPaused(false);
        CutsceneDirector.clear();
        CutsceneDirector.setEnabled(true);
    }

    @AfterEach
    void leave() {
        CutsceneDirector.clear();
        mc.disconnect();
    }

    /**
     * Ticks go through the client's own tick, which also advances the director.
     */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) mc.tick();
    }

    /**
     * One 40 tick cut at fov 40, with the given delay and priority.
     */
    private static Cutscene scene(Subject subject, int delay, int priority) {
        return new Cutscene(subject, "Tier", "Title", 0xFF0000, delay,
                List.of(Shot.cut(0, 40, (s, partial, eased) -> FilmApi.pose(new Vec3(0, 70, -10), Vec3.ZERO, 40))))
                .priority(priority);
    }

    private Subject subject() {
        // The subject follows the player, looking at (0, 65, 10).
        return FilmApi.follow(player, new Vec3(0, 65, 10));
    }

    @Test
    void aSceneMovesTheCameraItsFieldOfViewAndRollOverItsTime() {
        Subject subject = subject();
        Cutscene film = FilmApi.film(subject, "Tier", "Title", 0xFF0000, List.of(
                FilmApi.cut(0, 20, (s, partial, eased) -> FilmApi.pose(new Vec3(0, 70, -10), new Vec3(0, 65, 0), 40)),
                FilmApi.sweep(20, 40, 10, (s, partial, eased) ->
                        new CameraPose(new Vec3(10 * eased, 70, -10), new Vec3(0, 65, 0), 60, 20))));
        FilmApi.play(film);
        Camera camera = mc.gameRenderer.mainCamera();

        // Rendered before any tick, the scene's weight is still 0, so the camera stays at the
        // player's eye.
        mc.gameRenderer.render(FRAME, true);
        int hands = mc.gameRenderer.handsDrawn;
        assertFalse(FilmApi.active(), "weight 0 at the first tick: the game's camera");
        assertEquals(player.getEyePosition(0F), camera.position());

        ticks(8);
        mc.gameRenderer.render(FRAME, true);
        assertTrue(FilmApi.active());
        assertEquals(1F, FilmApi.weight(subject));
        assertEquals(8F, FilmApi.time(subject, 0F));
        assertEquals(70, camera.position().y, 1e-9);
        assertEquals(-10, camera.position().z, 1e-9);
        // From (0, 70, -10) to the look point (0, 65, 0) the camera drops 5 over 10 across, and
        // atan(5 / 10) is 26.565 degrees down.
        assertEquals(26.565F, camera.xRot(), 1e-3F, "pitched down at the look point");
        assertEquals(40F, camera.fov(), 1e-4F);
        assertEquals(40.0, mc.gameRenderer.fov(), 1e-4);
        assertEquals(hands, mc.gameRenderer.handsDrawn, "no hand while filming");

        // At tick 25 the sweep, starting at 20 with a 10 tick blend, is half blended, so fov is
        // midway between 40 and 60.
        ticks(17);
        mc.gameRenderer.render(FRAME, true);
        assertEquals(50F, camera.fov(), 1e-4F, "half way through the sweep's blend from the cut");

        // Tick 30 is the middle of the 20 to 40 sweep, where eased is 0.5 and x is 10 × 0.5 = 5.
        ticks(5);
        mc.gameRenderer.render(FRAME, true);
        assertEquals(5, camera.position().x, 1e-6, "eased half way along the second shot");
        assertEquals(60.0, mc.gameRenderer.fov(), 1e-4);
        assertTrue(new Matrix4f().rotationZ((float) Math.toRadians(20)).equals(mc.gameRenderer.view(), 1e-5F), "rolled 20 degrees");

        // At tick 55 the scene has ended and faded, so the game camera and the hand are back.
        ticks(25);
        mc.gameRenderer.render(FRAME, true);
        assertFalse(FilmApi.active());
        assertEquals(player.getEyePosition(0F), camera.position());
        assertEquals(hands + 1, mc.gameRenderer.handsDrawn);
    }

    @Test
    void playQueuesByDelayAndPriority() {
        Subject a = subject(), b = subject(), c = subject(), d = subject(), e = subject();
        FilmApi.play(scene(a, 0, 1));
        FilmApi.play(scene(b, 3, 1));
        // b and c both wait 3 ticks, and c has the lower priority.
        FilmApi.play(scene(c, 3, 0));
        ticks(2);
        assertEquals(2F, FilmApi.time(a, 0F), "a delayed arrival waits");
        ticks(1);
        // Once b starts at tick 3 it replaces a, which has equal priority.
        assertTrue(Float.isNaN(FilmApi.time(a, 0F)));
        assertEquals(0F, FilmApi.time(b, 0F), "it takes over once started, at equal priority");
        ticks(5);
        assertTrue(Float.isNaN(FilmApi.time(c, 0F)), "a lower priority never replaced the queued one");

        // A started arrival at higher priority replaces the playing one, and a lower one arriving
        // on the same tick is dropped.
        FilmApi.play(scene(d, 0, 5));
        FilmApi.play(scene(e, 0, 2));
        ticks(1);
        assertEquals(1F, FilmApi.time(d, 0F), "a started arrival at higher priority cuts in");
        assertTrue(Float.isNaN(FilmApi.time(e, 0F)), "a lower one is dropped");

        CutsceneDirector.clear();
        Subject waiting = subject(), queued = subject(), low = subject();
        // Two delayed scenes and an immediate low one; after 6 ticks the priority 8 scene must be
        // the one left playing.
        FilmApi.play(scene(waiting, 5, 3));
        FilmApi.play(scene(queued, 5, 8));
        FilmApi.play(scene(low, 0, 1));
        ticks(6);
        assertFalse(Float.isNaN(FilmApi.time(queued, 0F)), "a waiting scene never pushes out a higher queued one");

        // With the director off, an unshared scene is dropped at once, whatever its priority.
        CutsceneDirector.setEnabled(false);
        Subject off = subject();
        FilmApi.play(scene(off, 0, 9));
        assertTrue(Float.isNaN(FilmApi.time(off, 0F)), "switched off: dropped");
        assertFalse(FilmApi.automatic());
    }

    @Test
    void stopAndSkipFadeTheSceneOut() {
        Subject a = subject(), b = subject();
        FilmApi.play(scene(a, 0, 1));
        ticks(3);
        // stop ends the scene's time at once, but its camera weight fades out over the following
        // ticks.
        FilmApi.stop(a);
        assertTrue(Float.isNaN(FilmApi.time(a, 0F)));
        mc.gameRenderer.render(FRAME, true);
        assertTrue(FilmApi.active(), "still fading out");
        ticks(15);
        mc.gameRenderer.render(FRAME, true);
        assertFalse(FilmApi.active());

        // A shared scene plays even when switched off, and skips only after its minimum watch.
        CutsceneDirector.setEnabled(false);
        // shared(10) plays while the director is off; a skip at tick 5 is ignored and one at tick
        // 10 ends it.
        FilmApi.play(scene(b, 0, 1).shared(10));
        ticks(5);
        FilmApi.skip();
        assertEquals(5F, FilmApi.time(b, 0F));
        ticks(5);
        FilmApi.skip();
        assertTrue(Float.isNaN(FilmApi.time(b, 0F)));
    }

    @Test
    void hintOnlyScenesDrawJustTheSkipHint() {
        // Scenes owned by this namespace draw only the skip hint.
        FilmApi.hintOnly("filmhint");
        Cutscene hinted = scene(subject(), 0, 1);
        hinted.owner = "filmhint";
        FilmApi.play(hinted);
        ticks(14);
        mc.gameRenderer.render(FRAME, true);
        List<GuiRenderState.Draw> hint = hud();
        assertTrue(hint.stream().noneMatch(d -> d.kind() == GuiRenderState.Kind.FILL), "no bars");
        assertEquals(1, hint.size());
        // The hint is a single text ending in "] skip", with no fill bars.
        assertTrue(((String) hint.getFirst().what()).endsWith("] skip"));

        CutsceneDirector.clear();
        FilmApi.play(scene(subject(), 0, 1));
        ticks(14);
        mc.gameRenderer.render(FRAME, true);
        List<GuiRenderState.Draw> titled = hud();
        assertEquals(2, titled.stream().filter(d -> d.kind() == GuiRenderState.Kind.FILL).count(), "two bars");
        // An ordinary scene draws two bars, its tier in upper case and its title as given.
        assertTrue(titled.stream().anyMatch(d -> "TIER".equals(d.what())));
        assertTrue(titled.stream().anyMatch(d -> "Title".equals(d.what())));
    }

    /** The bars and texts the last frame drew. */
    private List<GuiRenderState.Draw> hud() {
        // Only fills and texts are kept, the kinds the scene hud is checked by.
        return mc.gameRenderer.guiRenderState.draws.stream()
                .filter(d -> d.kind() == GuiRenderState.Kind.FILL || d.kind() == GuiRenderState.Kind.TEXT).toList();
    }

    @Test
    void theLegacySwitchIsSavedAndLoaded() {
        // The switch is written to the config under cutscenes.legacy; load rereads it, so saving
        // false and loading turns it off.
        CutsceneDirector.setLegacy(true);
        assertTrue(Rimulib.config().getBoolean("cutscenes.legacy", false));
        Rimulib.config().set("cutscenes.legacy", false).save();
        CutsceneDirector.load();
        assertFalse(CutsceneDirector.legacy());
    }
}
