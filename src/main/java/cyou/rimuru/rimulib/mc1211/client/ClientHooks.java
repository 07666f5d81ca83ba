package cyou.rimuru.rimulib.mc1211.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.mc1211.client.cinematic.CameraPose;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.Input;

/**
 * The seams the client Mixins call through. Each hook is a thread-safe list of rules, and the checks
 * answer {@code false} or {@code null} while nothing is registered.
 */
public final class ClientHooks {
    /**
     * Copy-on-write lists let rules be added from any thread while a render or tick loop iterates
     * without locking.
     */
    private static final List<BooleanSupplier> HOLD_INPUT = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> FREEZE_TURN = new CopyOnWriteArrayList<>();
    private static final List<TurnLimit> LIMIT_TURN = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> HIDE_HAND = new CopyOnWriteArrayList<>();
    private static final List<Shake> SHAKE = new CopyOnWriteArrayList<>();
    private static final List<Look> LOOK = new CopyOnWriteArrayList<>();
    private static final List<Stage> STAGE = new CopyOnWriteArrayList<>();
    /**
     * Written by stagePose each frame and read by stageFov and staged(), so those answer for the
     * last pose computed, not the current frame if called first.
     */
    private static CameraPose staged;
    private static final List<InputRemap> REMAP = new CopyOnWriteArrayList<>();

    private ClientHooks() {}

    public static void holdInput(BooleanSupplier rule) {
        HOLD_INPUT.add(rule);
    }

    public static void freezeTurn(BooleanSupplier rule) {
        FREEZE_TURN.add(rule);
    }

    /** Limits the turn applied to the view; return {@code null} to leave it be. */
    public static void limitTurn(TurnLimit rule) {
        LIMIT_TURN.add(rule);
    }

    public static void hideHand(BooleanSupplier rule) {
        HIDE_HAND.add(rule);
    }

    public static void shake(Shake shake) {
        SHAKE.add(shake);
    }

    /** Stages the camera; the first pose offered wins, in registration order. */
    public static void stage(Stage stage) {
        STAGE.add(stage);
    }

    /** The staged pose for this frame, or {@code null} — also what the FOV hook reads. */
    public static CameraPose stagePose(float partial) {
        // Stages are asked in registration order and the first non-null pose wins; later stages
        // are not called that frame.
        CameraPose pose = null;
        for (Stage stage : STAGE) {
            pose = stage.pose(partial);
            if (pose != null) break;
        }
        // Cleared to null when no stage offers a pose, so the FOV falls back to the original.
        staged = pose;
        return pose;
    }

    public static float stageFov(float original) {
        return staged == null ? original : staged.fov();
    }

    public static boolean staged() {
        return staged != null;
    }

    public static void look(Look look) {
        LOOK.add(look);
    }

    public static void remapInput(InputRemap remap) {
        REMAP.add(remap);
    }

    public static boolean inputHeld() {
        return any(HOLD_INPUT);
    }

    public static boolean turnFrozen() {
        return any(FREEZE_TURN);
    }

    /** The limited turn, or {@code null} for the unchanged one. */
    public static double[] limitedTurn(double dx, double dy) {
        // The first rule with a non-null answer decides; later rules are skipped even if they
        // would limit more.
        for (TurnLimit rule : LIMIT_TURN) {
            double[] turn = rule.limit(dx, dy);
            if (turn != null) return turn;
        }
        return null;
    }

    public static boolean handHidden() {
        return any(HIDE_HAND);
    }

    public static void applyShake(PoseStack pose, float partial) {
        // Unlike the other hooks, every shake applies in turn, so their effects add up on the same
        // pose.
        for (Shake shake : SHAKE) shake.apply(pose, partial);
    }

    /** The look override, or {@code null} to leave the view where it is. */
    public static float[] lookOverride(float partial) {
        for (Look look : LOOK) {
            float[] angle = look.look(partial);
            if (angle != null) return angle;
        }
        return null;
    }

    public static InputRemap activeRemap() {
        // Only the first active remap is used.
        for (InputRemap remap : REMAP) if (remap.active()) return remap;
        return null;
    }

    private static boolean any(List<BooleanSupplier> rules) {
        for (BooleanSupplier rule : rules) if (rule.getAsBoolean()) return true;
        return false;
    }

    public interface TurnLimit {
        double[] limit(double dx, double dy);
    }

    public interface Shake {
        void apply(PoseStack pose, float partial);
    }

    /** Returns the staged pose, or {@code null}. */
    public interface Stage {
        CameraPose pose(float partial);
    }

    /** Returns the look angles for the frame, or {@code null}. */
    public interface Look {
        float[] look(float partial);
    }

    /** Rewrites the player's input while active. */
    public interface InputRemap {
        boolean active();

        void apply(Input input);
    }
}
