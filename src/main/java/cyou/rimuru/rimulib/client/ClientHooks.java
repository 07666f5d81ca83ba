package cyou.rimuru.rimulib.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.client.cinematic.CameraPose;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * The seams the client reads. Each hook is a list of rules: for the flags any rule that
 * answers true counts, for the overrides the first rule that answers wins, and every shake
 * is applied.
 */
public final class ClientHooks {
    /**
     * Copy-on-write, so rules can be added while another thread iterates a hook; a loop already
     * running sees the list as it stood. No rule is ever removed here.
     */
    private static final List<BooleanSupplier> HOLD_INPUT = new CopyOnWriteArrayList<>();

    private static final List<BooleanSupplier> FREEZE_TURN = new CopyOnWriteArrayList<>();
    private static final List<TurnLimit> LIMIT_TURN = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> HIDE_HAND = new CopyOnWriteArrayList<>();
    private static final List<Shake> SHAKE = new CopyOnWriteArrayList<>();
    private static final List<Look> LOOK = new CopyOnWriteArrayList<>();
    private static final List<InputRemap> REMAP = new CopyOnWriteArrayList<>();
    private static final List<Stage> STAGE = new CopyOnWriteArrayList<>();
    /**
     * Written only by stagePose. stageFov and staged report the last pose it found, so they lag a
     * frame if read before it.
     */
    private static CameraPose staged;

    private ClientHooks() {}

    /** Adds a rule for whether player input is held. */
    public static void holdInput(BooleanSupplier rule) {
        HOLD_INPUT.add(rule);
    }

    public static void freezeTurn(BooleanSupplier rule) {
        FREEZE_TURN.add(rule);
    }

    /** Adds a rule that may limit how far the camera turns. */
    public static void limitTurn(TurnLimit rule) {
        LIMIT_TURN.add(rule);
    }

    public static void hideHand(BooleanSupplier rule) {
        HIDE_HAND.add(rule);
    }

    public static void shake(Shake rule) {
        SHAKE.add(rule);
    }

    public static void look(Look rule) {
        LOOK.add(rule);
    }

    public static void remapInput(InputRemap rule) {
        REMAP.add(rule);
    }

    /** A scripted camera; the first rule to give a pose holds it. */
    public static void stage(Stage rule) {
        STAGE.add(rule);
    }

    /** Whatever the stage says this frame, or {@code null} to leave the camera to the game. */
    public static CameraPose stagePose(float partialTick) {
        CameraPose pose = null;
        for (Stage rule : STAGE) {
            // Stops at the first non-null pose, so later stages are not asked that frame.
            pose = rule.pose(partialTick);
            if (pose != null) {
                break;
            }
        }
        staged = pose;
        return pose;
    }

    /** The fov the stage wants; unchanged off-stage. */
    public static float stageFov(float original) {
        return staged == null ? original : staged.fov();
    }

    public static boolean staged() {
        return staged != null;
    }

    public static boolean inputHeld() {
        return any(HOLD_INPUT);
    }

    public static boolean turnFrozen() {
        return any(FREEZE_TURN);
    }

    /** The limited turn from the first rule that gives one, or {@code null} to leave it whole. */
    public static double[] limitedTurn(double dx, double dy) {
        for (TurnLimit rule : LIMIT_TURN) {
            double[] turn = rule.limit(dx, dy);
            if (turn != null) {
                return turn;
            }
        }
        return null;
    }

    public static boolean handHidden() {
        return any(HIDE_HAND);
    }

    /** Lets every camera shake apply itself to the pose. */
    public static void applyShake(PoseStack pose, float partialTick) {
        // Every shake runs in the order added, on the same PoseStack, so their effects add up.
        for (Shake rule : SHAKE) {
            rule.apply(pose, partialTick);
        }
    }

    /** The forced look from the first rule that gives one, or {@code null}. */
    public static float[] lookOverride(float partialTick) {
        for (Look rule : LOOK) {
            float[] look = rule.look(partialTick);
            if (look != null) {
                return look;
            }
        }
        return null;
    }

    /**
     * The first active remap wins, or null when none is active.
     */
    public static InputRemap activeRemap() {
        for (InputRemap rule : REMAP) {
            if (rule.active()) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Stops at the first true rule; later rules are not called, so none should depend on being
     * asked.
     */
    private static boolean any(List<BooleanSupplier> rules) {
        for (BooleanSupplier rule : rules) {
            if (rule.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public interface Stage {
        /** A pose to hold this frame, or {@code null} to hand the camera back. */
        CameraPose pose(float partialTick);
    }

    public interface TurnLimit {
        /** The turn allowed, or {@code null} to leave it whole. */
        double[] limit(double dx, double dy);
    }

    public interface Shake {
        void apply(PoseStack pose, float partialTick);
    }

    public interface Look {
        /** The forced look this frame, or {@code null}. */
        float[] look(float partialTick);
    }

    public interface InputRemap {
        boolean active();

        Input keys(Input intent);

        Vec2 move(Input intent);
    }
}
