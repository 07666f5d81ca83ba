package cyou.rimuru.rimulib.mc1201.client.api;

import cyou.rimuru.rimulib.mc1201.client.ClientHooks;
import cyou.rimuru.rimulib.mc1201.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.mc1201.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.cinematic.Shot;
import cyou.rimuru.rimulib.mc1201.client.cinematic.Subject;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The cutscene client API.
 *
 * @see cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector
 */
public final class FilmApi {

    private FilmApi() {}

    /** Registers the cutscene key. */
    public static void enableKey() { CutsceneKeys.register(); }

    /** A subject that follows an entity: its position, a fixed target, and
     *  its horizontal facing. */
    public static Subject follow(Entity entity, Vec3 target) {
        // Reads the entity on every call, so the subject tracks it as it moves.
        return new Subject() {
            // Position at the given partial tick. target() returns the same vector passed in, on
            // every call.
            @Override public Vec3 feet(float pt) { return entity.m_20318_(pt); }
            @Override public Vec3 target() { return target; }
            @Override public Vec3 forward() {
                Vec3 view = entity.m_20154_();
                Vec3 flat = new Vec3(view.f_82479_, 0, view.f_82481_);
                // A horizontal facing with squared length under 1e-6, as when looking straight up
                // or down, falls back to +Z instead of being normalized.
                return flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
            }
        };
    }

    /** Where the camera stands, what it points at, and its field of view. */
    public static CameraPose pose(Vec3 at, Vec3 looking, float angle) {
        // The last CameraPose argument is always 0 through this API.
        return new CameraPose(at, looking, angle, 0.0F);
    }

    public static Shot cut(int start, int end, Shot.Path path) {
        return Shot.cut(start, end, path);
    }

    public static Shot sweep(int start, int end, int blendIn, Shot.Path path) {
        return Shot.sweep(start, end, blendIn, path);
    }

    public static Cutscene film(Subject subject, String tier, String title, int color, List<Shot> shots) {
        // The fifth Cutscene argument is always 0 through this API.
        return new Cutscene(subject, tier, title, color, 0, shots);
    }

    public static void play(Cutscene film) { CutsceneDirector.play(film); }

    /** Whether a cutscene is playing. */
    public static boolean active() { return CutsceneDirector.active(); }

    public static float time(Subject subject, float partialTick) {
        return CutsceneDirector.time(subject, partialTick);
    }

    public static float weight(Subject subject) { return CutsceneDirector.weight(subject); }

    public static boolean automatic() { return CutsceneDirector.automatic(); }

    /** Skips the current cutscene. */
    public static void skip() { CutsceneDirector.skip(); }

    /** Stops the subject's cutscene. */
    public static void stop(Subject subject) { CutsceneDirector.stop(subject); }

    /** Sets the mod's cutscenes to the hint style. */
    public static void hintOnly(String modId) {
        CutsceneDirector.style(modId, CutsceneDirector.Style.HINT);
    }

    /** Holds player input while the rule is true. */
    public static void holdInput(BooleanSupplier rule) { ClientHooks.holdInput(rule); }

    /** Hides the hand while the rule is true. */
    public static void hideHand(BooleanSupplier rule) { ClientHooks.hideHand(rule); }
}
