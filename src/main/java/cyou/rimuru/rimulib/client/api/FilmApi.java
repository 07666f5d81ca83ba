package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.ClientHooks;
import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.cinematic.CameraPose;
import cyou.rimuru.rimulib.client.cinematic.Cutscene;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.cinematic.Shot;
import cyou.rimuru.rimulib.client.cinematic.Subject;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The cut-scene system's public surface, grouped apart from the director.
 */
@SuppressWarnings("unused")
public final class FilmApi {

    private FilmApi() {}

    /** Register the cut-scene key. */
    public static void enableKey() {
        CutsceneKeys.register();
    }

    /** A subject riding the entity, fronted by its flattened look direction, with the given target. */
    public static Subject follow(Entity entity, Vec3 target) {
        // Reads the entity on every call, so the subject moves with it; the target stays the Vec3
        // passed in.
        return new Subject() {
            @Override
            public Vec3 feet(float partial) {
                return entity.getPosition(partial);
            }

            @Override
            public Vec3 target() {
                return target;
            }

            @Override
            public Vec3 forward() {
                Vec3 look = entity.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0, look.z);
                // Looking straight up or down flattens the look to almost nothing: (0, 1, 0)
                // becomes (0, 0, 0). +Z is used then, instead of normalizing a near-zero vector.
                return flat.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
            }
        };
    }

    /** A pose whose roll is zero. */
    public static CameraPose pose(Vec3 position, Vec3 look, float fov) {
        return new CameraPose(position, look, fov, 0F);
    }

    /** See {@link Shot#cut}. */
    public static Shot cut(int start, int end, Shot.Path path) {
        return Shot.cut(start, end, path);
    }

    /** See {@link Shot#sweep}. */
    public static Shot sweep(int start, int end, int blendIn, Shot.Path path) {
        return Shot.sweep(start, end, blendIn, path);
    }

    /** A cut-scene composed in code from its shots. */
    public static Cutscene film(Subject subject, String tier, String title, int color, List<Shot> shots) {
        // The fifth constructor argument is fixed at 0 for every film built here.
        return new Cutscene(subject, tier, title, color, 0, shots);
    }

    /** Play a scene directly. */
    public static void play(Cutscene film) {
        CutsceneDirector.play(film);
    }

    public static boolean active() {
        return CutsceneDirector.active();
    }

    /** The filming time for the subject being framed. */
    public static float time(Subject subject, float partial) {
        return CutsceneDirector.time(subject, partial);
    }

    public static float weight(Subject subject) {
        return CutsceneDirector.weight(subject);
    }

    public static boolean automatic() {
        return CutsceneDirector.automatic();
    }

    /** Skip the playing scene. */
    public static void skip() {
        CutsceneDirector.skip();
    }

    /** Stop the scene filming the given subject. */
    public static void stop(Subject subject) {
        CutsceneDirector.stop(subject);
    }

    /** Present this mod's cut-scenes in the hint style. */
    public static void hintOnly(String modId) {
        // The style is set per mod id, so it affects only that mod's scenes.
        CutsceneDirector.style(modId, CutsceneDirector.Style.HINT);
    }

    /** Hold game input while the rule is true. */
    public static void holdInput(BooleanSupplier rule) {
        // This is the same register the White Space typing rule uses. Input is held while any
        // registered rule is true.
        ClientHooks.holdInput(rule);
    }

    /** Hide the hand while the rule is true. */
    public static void hideHand(BooleanSupplier rule) {
        ClientHooks.hideHand(rule);
    }
}
