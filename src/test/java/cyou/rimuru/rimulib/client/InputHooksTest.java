/*
 * Registers one of each client input rule in a static block and switches each with its own flag.
 * The tests then check the rules through the player's turning, the game renderer's camera and
 * hand, and keyboard movement input. Each test starts a client with a fresh level and player.
 * Afterwards it clears every flag, releases the forward key, clears scenes and disconnects, so a
 * rule switched on in one test never reaches the next. Rules stay registered for the whole run, so
 * the flags, not registration, decide which rules act.
 */
package cyou.rimuru.rimulib.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import cyou.rimuru.rimulib.client.api.FilmApi;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client hooks as the game's turning, camera, hand and movement input read them. */
class InputHooksTest {

    /** Rules are never removed, so each is added once and switched by its flag. */
    private static final AtomicBoolean FROZEN = new AtomicBoolean(), LIMITED = new AtomicBoolean(),
            SHAKING = new AtomicBoolean(), LOOKING = new AtomicBoolean(), REMAPPED = new AtomicBoolean(),
            HELD = new AtomicBoolean(), HIDDEN = new AtomicBoolean();

    static {
        ClientHooks.freezeTurn(FROZEN::get);
        // Returning null leaves the deltas as they are; otherwise the horizontal delta is halved
        // and the vertical one dropped, so a limited turn(10, 20) adds 0.75 to yaw and nothing to
        // pitch.
        ClientHooks.limitTurn((dx, dy) -> LIMITED.get() ? new double[] {dx / 2, 0} : null);
        ClientHooks.shake((pose, partial) -> {
            // The 3 degree roll about X is what the camera test reads back from the view matrix.
            if (SHAKING.get()) pose.mulPose(Axis.XP.rotationDegrees(3));
        });
        // Yaw 90 and pitch 10 replace the camera's rotation while looking; null keeps the game's
        // own.
        ClientHooks.look(partial -> LOOKING.get() ? new float[] {90F, 10F} : null);
        // active gates both keys and move, so with the flag off the keyboard input is read
        // unchanged.
        ClientHooks.remapInput(new ClientHooks.InputRemap() {
            public boolean active() {
                return REMAPPED.get();
            }

            public Input keys(Input intent) {
                // Forward and backward swap, and every other key is released.
                return new Input(intent.backward(), intent.forward(), false, false, false, false, false);
            }

            public Vec2 move(Input intent) {
                // The test expects -1 with forward held, so this receives the already swapped
                // keys: backward pressed gives -1.
                return new Vec2(0F, intent.forward() ? 1F : intent.backward() ? -1F : 0F);
            }
        });
        FilmApi.holdInput(HELD::get);
        FilmApi.hideHand(HIDDEN::get);
    }

    /**
     * Every frame is rendered at partial tick 0.
     */
    private static final DeltaTracker FRAME = runsNormally -> 0F;
    /**
     * The key the movement test presses and expects to read as forward.
     */
    private static final InputConstants.Key FORWARD = InputConstants.Type.KEYBOARD.getOrCreate(26);
    private final Minecraft mc = Minecraft.getInstance();
    private LocalPlayer player;

    @BeforeEach
    void enter() {
        mc.start();
        CutsceneDirector.clear();
        // The level is set on the client before the player is built on it.
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        mc.level = level;
        player = new LocalPlayer(level);
        mc.player = player;
    }

    @AfterEach
    void leave() {
        // Rules cannot be removed, so switching their flags off is the only reset between tests.
        List.of(FROZEN, LIMITED, SHAKING, LOOKING, REMAPPED, HELD, HIDDEN).forEach(flag -> flag.set(false));
        KeyMapping.set(FORWARD, false);
        CutsceneDirector.clear();
        mc.disconnect();
    }

    @Test
    void turningCanBeFrozenOrLimitedForThePlayerOnly() {
        // Each turn unit is worth 0.15 degrees here: turn(10, 20) gives yaw 1.5 and pitch 3.
        player.turn(10, 20);
        assertEquals(1.5F, player.getYRot(), 1e-5F);
        assertEquals(3F, player.getXRot(), 1e-5F);

        FROZEN.set(true);
        player.turn(10, 20);
        assertEquals(1.5F, player.getYRot(), 1e-5F);
        // The mob starts at yaw 0, so reaching 1.5 shows the freeze applies to the player alone.
        LivingEntity mob = new LivingEntity(new EntityType<>(0.6f, 1.95f), mc.level) { };
        mob.turn(10, 0);
        assertEquals(1.5F, mob.getYRot(), 1e-5F, "other entities turn freely");

        FROZEN.set(false);
        LIMITED.set(true);
        player.turn(10, 20);
        // 1.5 + 10 × 0.15 / 2 = 2.25, while pitch stays at 3 because the limiter zeroes the
        // vertical delta.
        assertEquals(2.25F, player.getYRot(), 1e-5F);
        assertEquals(3F, player.getXRot(), 1e-5F);
    }

    @Test
    void theCameraShakesLooksAndHidesTheHand() {
        SHAKING.set(true);
        LOOKING.set(true);
        HIDDEN.set(true);
        // The hand draw count before the frame; hiding must leave it unchanged and showing must
        // raise it by one.
        int hands = mc.gameRenderer.handsDrawn;
        mc.gameRenderer.render(FRAME, true);
        assertTrue(new Matrix4f().rotationX((float) Math.toRadians(3)).equals(mc.gameRenderer.view(), 1e-5F));
        assertEquals(90F, mc.gameRenderer.mainCamera().yRot());
        assertEquals(10F, mc.gameRenderer.mainCamera().xRot());
        assertEquals(hands, mc.gameRenderer.handsDrawn);

        SHAKING.set(false);
        LOOKING.set(false);
        HIDDEN.set(false);
        mc.gameRenderer.render(FRAME, true);
        assertTrue(new Matrix4f().equals(mc.gameRenderer.view(), 1e-6F));
        assertEquals(0F, mc.gameRenderer.mainCamera().yRot());
        assertEquals(hands + 1, mc.gameRenderer.handsDrawn);
    }

    @Test
    void movementInputIsRemappedOrHeld() {
        KeyboardInput input = new KeyboardInput(mc.options);
        KeyMapping.set(FORWARD, true);
        // tick reads the key state held at that moment, so each flag change needs a new tick to
        // take effect.
        input.tick();
        assertTrue(input.keyPresses.forward());
        assertEquals(new Vec2(0F, 1F), input.getMoveVector());

        REMAPPED.set(true);
        input.tick();
        assertTrue(input.keyPresses.backward());
        assertEquals(new Vec2(0F, -1F), input.getMoveVector(), "the move follows the remapped keys");

        HELD.set(true);
        input.tick();
        // Holding wins over the remap, which is still on: every key and the move vector are empty.
        assertEquals(Input.EMPTY, input.keyPresses);
        assertEquals(Vec2.ZERO, input.getMoveVector());

        // A shared scene holds input until its minimum watch time has passed.
        HELD.set(false);
        REMAPPED.set(false);
        // shared(2) sets a two tick minimum watch; input stays held until two director ticks have
        // passed, then forward reads again.
        CutsceneDirector.play(new Cutscene(FilmApi.follow(player, Vec3.ZERO), "T", "t", 0, 0,
                List.of(FilmApi.cut(0, 40, (s, partial, eased) -> FilmApi.pose(Vec3.ZERO, Vec3.ZERO, 70)))).shared(2));
        input.tick();
        assertEquals(Input.EMPTY, input.keyPresses);
        CutsceneDirector.tick();
        CutsceneDirector.tick();
        input.tick();
        assertTrue(input.keyPresses.forward());
    }
}
