package cyou.rimuru.rimulib.mc1201.client;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.mc1201.client.cinematic.CameraPose;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.Input;

/**
 * Client-side behaviour hooks, filled in by whichever of this library's client systems register
 * rules. Every hook is empty until a rule is added.
 */
public final class ClientHooks {

    /**
     * Copy-on-write lists let rules be added while another thread iterates without failing; each
     * rule is kept in the order it was added.
     */
    private static final List<BooleanSupplier> HOLD_INPUT = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> FREEZE_TURN = new CopyOnWriteArrayList<>();
    private static final List<TurnLimit> LIMIT_TURN = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> HIDE_HAND = new CopyOnWriteArrayList<>();
    private static final List<Shake> SHAKE = new CopyOnWriteArrayList<>();
    private static final List<Look> LOOK = new CopyOnWriteArrayList<>();
    private static final List<Stage> STAGE = new CopyOnWriteArrayList<>();
    /**
     * Set only by stagePose, so stageFov and staged report the last frame that called it.
     */
    private static CameraPose staged; // the pose last handed to rendering, fov included
    private static final List<InputRemap> REMAP = new CopyOnWriteArrayList<>();

    private ClientHooks() {
    }

    /** While this holds, no player input moves the local player through the world. */
    public static void holdInput(BooleanSupplier rule) {
        HOLD_INPUT.add(rule);
    }

    /** While this holds, the local player's view does not turn. */
    public static void freezeTurn(BooleanSupplier rule) {
        FREEZE_TURN.add(rule);
    }

    /**
     * Restrict a view turn: given the raw turn, return the {@code {dYaw, dPitch}} to apply
     * instead, or null to leave it alone.
     */
    public static void limitTurn(TurnLimit rule) {
        LIMIT_TURN.add(rule);
    }

    /** While this holds, the first-person hand is not drawn. */
    public static void hideHand(BooleanSupplier rule) {
        HIDE_HAND.add(rule);
    }

    /** Offset the rendered view each frame. */
    public static void shake(Shake rule) {
        SHAKE.add(rule);
    }

    /** Stage the camera: the first rule to answer frames the whole view, or null to stand aside.
     * No staging rule means gameplay owns the camera. */
    public static void stage(Stage rule) {
        STAGE.add(rule);
    }

    /**
     * Ask the stagers for this frame's pose and remember the answer for {@link #stageFov} and
     * {@link #staged}, null included.
     */
    public static CameraPose stagePose(float partial) {
        CameraPose pose = null;
        for (var rule : STAGE) {
            // Stagers are asked in registration order and the first non-null pose wins; later
            // stagers are not asked.
            if ((pose = rule.pose(partial)) != null) {
                break;
            }
        }
        // Null is stored too, so a frame with no stager clears the previous frame's pose.
        return staged = pose;
    }

    /** The fov to render at: the staged pose's own, else gameplay's. Reads what {@link #stagePose}
     * remembered this frame. */
    public static float stageFov(float original) {
        return staged == null ? original : staged.fov();
    }

    /** Did {@link #stagePose} hand out a pose this frame? */
    public static boolean staged() {
        return staged != null;
    }

    /** Answer the view with a scripted look, or null for the player's own — first answer wins. */
    public static void look(Look rule) {
        LOOK.add(rule);
    }

    /** Remap the player's raw movement input while the rule is active. */
    public static void remapInput(InputRemap rule) {
        REMAP.add(rule);
    }

    public static boolean inputHeld() {
        return any(HOLD_INPUT);
    }

    public static boolean turnFrozen() {
        return any(FREEZE_TURN);
    }

    /**
     * The corrective {@code {dYaw, dPitch}} for this tick's raw turn, or null when no rule limits
     * it — first answer wins.
     */
    public static double[] limitedTurn(double dYaw, double dPitch) {
        // Rules are tried in registration order; a null answer passes the turn to the next rule.
        for (var rule : LIMIT_TURN) {
            var turn = rule.limit(dYaw, dPitch);
            if (turn != null) {
                return turn;
            }
        }
        return null;
    }

    public static boolean handHidden() {
        return any(HIDE_HAND);
    }

    /** Offset the rendered view; every source stacks. */
    public static void applyShake(PoseStack pose, float partial) {
        // Every shake rule runs in order on the same pose stack, so their offsets compound.
        for (var rule : SHAKE) {
            rule.apply(pose, partial);
        }
    }

    /** The scripted view to render, or null when nothing scripts it — first answer wins. */
    public static float[] lookOverride(float partial) {
        for (var rule : LOOK) {
            var look = rule.look(partial);
            if (look != null) {
                return look;
            }
        }
        return null;
    }

    /** The first active input remap, or null when none is active. */
    public static InputRemap activeRemap() {
        for (var rule : REMAP) {
            if (rule.active()) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Short-circuits on the first rule that holds; an empty list means false.
     */
    private static boolean any(List<BooleanSupplier> rules) {
        for (var rule : rules) {
            if (rule.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** One rule's answer to a view-turn limit. */
    public interface TurnLimit {
        /** Given the raw {@code {dYaw, dPitch}} this tick would turn, the
         * {@code {dYaw, dPitch}} to apply instead, or null to leave the turn alone. */
        double[] limit(double dYaw, double dPitch);
    }

    /** One rule's offset of the rendered view. */
    public interface Shake {
        void apply(PoseStack pose, float partial);
    }

    /** One rule's framing of the shot; null answers stand the rule aside. */
    public interface Stage {
        CameraPose pose(float partial);
    }

    /** One rule's scripted view, or null to leave the view alone. */
    public interface Look {
        float[] look(float partial);
    }

    /** A remapping of the player's movement input while active. */
    public interface InputRemap {
        boolean active();

        void apply(Input input);
    }
}
