package cyou.rimuru.rimulib.client.cinematic;

import cyou.rimuru.rimulib.RimuConfig;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.text.Overlay;
import cyou.rimuru.rimulib.platform.Platform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix3x2fStack;

/**
 * Owns playback: the current and the queued {@link Cutscene}, the camera
 * blend, the switches and the on-screen overlay.
 */
@Environment(EnvType.CLIENT)
public final class CutsceneDirector {

    public static final Path CONFIG = Platform.get().configDir().resolve("rimulib.properties");
    private static Cutscene current;
    /** A scene waiting until it can take over from {@link #current}. */
    private static Cutscene pending;
    private static boolean enabled = true;
    /** Not persisted; AND-ed with {@link #enabled} in {@link #automatic()}. */
    private static boolean automatic = true;
    // Settings preview — hides the HUD, never persisted.
    private static boolean showcase;
    private static boolean everyone;
    private static boolean legacy;
    /** Set by {@link #films}; consumed by the next {@code play}. */
    private static boolean asked;
    private static float lastWeight;
    // Latest shot's roll and FOV.
    private static float lastRoll, lastFov;

    /** How an owner's scenes draw their overlay. */
    @Environment(EnvType.CLIENT)
    public enum Style {
        /** Letterbox bars with tier and title. */
        TITLED,
        /** Only a skip hint in the corner. */
        HINT,
    }

    /** Overlay style per owner id. */
    private static final Map<String, Style> STYLES = new HashMap<>();

    public static void style(String namespace, Style style) {
        STYLES.put(namespace, style);
    }

    private static long frame, drawnFrame = -1;

    private CutsceneDirector() {
    }

    /** Read the saved switches, taking them over from a mod's own properties file if none are saved yet. */
    public static void load() {
        RimuConfig config = Rimulib.config();
        // Migration only runs while the shared file lacks the key, and takes the first mod file
        // that has it.
        if (!config.has("cutscenes")) migrate(config);
        enabled = config.getBoolean("cutscenes", true);
        everyone = config.getBoolean("cutscenes.everyone", false);
        legacy = config.getBoolean("cutscenes.legacy", false);
    }

    private static void migrate(RimuConfig config) {
        for (RimuMod mod : Rimulib.mods()) {
            RimuConfig old = mod.properties(mod.id() + ".properties");
            if (!old.exists() || !old.has("cutscenes")) continue;
            config.set("cutscenes", old.getBoolean("cutscenes", true))
                    .set("cutscenes.everyone", old.getBoolean("cutscenes.everyone", false))
                    .save();
            Rimulib.log().info("Film switches taken over from {}", old.path().getFileName());
            return;
        }
    }

    private static void save() {
        Rimulib.config().set("cutscenes", enabled).set("cutscenes.everyone", everyone).set("cutscenes.legacy", legacy).save();
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Apply and persist the switch. */
    public static void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            save();
        }
    }

    public static boolean automatic() {
        return enabled && automatic;
    }

    public static void setAutomatic(boolean value) {
        automatic = value;
    }

    public static void setShowcase(boolean value) {
        showcase = value;
    }

    /** During a shared scene: skip when allowed. During any other started scene: skip it.
     *  Otherwise toggle cutscenes and return the caption to show. */
    public static String toggleOrSkip() {
        if (current != null && current.isShared()) {
            // Shared scenes never toggle the switch, so the key cannot disable them mid-play.
            skip(); // only acts once the minimum watch time has passed
            return null;
        }
        if (current != null && current.started() && !current.skipped) {
            current.skipped = true;
            current.skipAge = current.age;
            return null;
        }
        // Only reached with no scene, or one still in its delay or already skipped.
        enabled = !enabled;
        save();
        return enabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    /** Whether scenes triggered by other players are shown too. */
    public static boolean everyone() {
        return enabled && everyone;
    }

    /** The stored switch, not AND-ed with {@link #enabled}. */
    public static boolean everyoneSet() {
        return everyone;
    }

    /** Apply and persist the watch-others switch. */
    public static void setEveryone(boolean value) {
        if (everyone != value) {
            everyone = value;
            save();
        }
    }

    public static boolean legacy() {
        return legacy;
    }

    public static void setLegacy(boolean value) {
        if (legacy != value) {
            legacy = value;
            save();
        }
    }

    /** Whether an event should be filmed; a yes lets the next {@code play} through even when disabled. */
    public static boolean films(boolean mine, boolean filmAll) {
        // Records the answer so the next play can pass even when cutscenes are disabled; play
        // resets it.
        boolean shown = automatic && (mine ? enabled : filmAll);
        asked = shown;
        return shown;
    }

    /** Start a scene, or queue it while another one runs. An unstarted arrival
     *  queues; a started scene with higher priority than the arrival is kept. */
    public static void play(Cutscene sequence) {
        boolean wasAsked = asked;
        asked = false;
        // Disabled scenes are dropped unless shared or just approved by films; the flag is
        // consumed either way.
        if (!enabled && !sequence.isShared() && !wasAsked) return;
        // The owner is the direct caller of play, used to pick the overlay style.
        if (sequence.owner == null) sequence.owner = ownerOf(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
        boolean busy = current != null && !current.finished();
        // An arrival still in its delay never interrupts; it replaces the queued scene only at
        // equal or higher priority.
        if (busy && !sequence.started()) {
            if (pending == null || sequence.priority >= pending.priority) pending = sequence;
            return;
        }
        // A started current scene with higher priority wins; an unstarted one takes the queue
        // instead, at equal or higher priority than the queued scene.
        if (busy && current.priority > sequence.priority) {
            if (current.started()) return;
            if (pending == null || current.priority >= pending.priority) pending = current;
        }
        current = sequence;
    }

    /** Drop the current and the queued scene. */
    public static void clear() {
        current = null;
        pending = null;
        lastWeight = 0f;
    }

    /** Advance the scenes; a queued scene takes over once started with at least the current priority. */
    public static void tick() {
        if (pending != null) {
            // The queued scene advances too, so its delay keeps counting while it waits.
            pending.advance();
            // With no current scene the queued one takes over at once, even before its delay
            // passes.
            if (current == null || pending.started()
                    && pending.priority >= current.priority) {
                current = pending;
                pending = null;
                // Returns so the promoted scene is not advanced twice in one tick.
                return;
            }
        }
        if (current != null) {
            current.advance();
            if (current.finished()) {
                // When a scene finishes the queued one follows, whatever its priority.
                current = pending;
                pending = null;
            }
        }
    }

    /** Whether a scene is currently producing a camera frame. */
    public static boolean active() {
        return current != null && lastWeight > 0.001f;
    }

    /** Seconds into the active scene, NaN when none. */
    public static float seconds(float partial) {
        return active() ? current.time(partial) / 20f : Float.NaN;
    }

    /** A shared scene still within its minimum watch time. */
    public static boolean holding() {
        return current != null
                && current.isShared() && !current.skipped && current.started()
                && current.time(0f) < current.minWatch;
    }

    /** A shared scene past its minimum watch time. */
    public static boolean skippable() {
        return current != null && current.isShared()
                && !current.skipped && current.started()
                && current.time(0f) >= current.minWatch;
    }

    public static void skip() {
        if (skippable()) {
            current.skipped = true;
            current.skipAge = current.age;
        }
    }

    /** Skip the current scene and drop the queued one, each only if it films {@code subject}. */
    public static void stop(Subject subject) {
        if (current != null && current.subject == subject && !current.skipped) {
            current.skipped = true;
            current.skipAge = current.age;
        }
        if (pending != null && pending.subject == subject) pending = null;
    }

    private static boolean filming(Subject subject) {
        return current != null && current.subject == subject && !current.skipped;
    }

    /** The blend weight when {@code subject} is being filmed, else 0. */
    public static float weight(Subject subject) {
        return filming(subject) ? lastWeight : 0f;
    }

    /** Scene-relative time for {@code subject}, NaN while it is not filmed. */
    public static float time(Subject subject, float partial) {
        return filming(subject) ? current.time(partial) : Float.NaN;
    }

    public static boolean hideHud() {
        // Past 0.35 weight the HUD is hidden; bars and the camera blend still use the full weight.
        return showcase || current != null && lastWeight > 0.35f;
    }

    /** Camera roll in degrees, scaled by the blend weight. */
    public static float roll() {
        return lastRoll * lastWeight;
    }

    /** FOV blended from {@code original} toward the shot's FOV by the blend weight. */
    public static float fov(float original) {
        return current == null || lastWeight <= 0.001f
                ? original
                : Mth.lerp(lastWeight, original, lastFov);
    }

    /** The camera pose blended between the vanilla camera and the current shot, or null when no scene shows. */
    public static CameraPose apply(Vec3 vanillaPosition, float vanillaYaw, float vanillaPitch, float partial) {
        if (current == null) {
            lastWeight = 0f;
            return null;
        }
        float weight = current.weight(partial);
        lastWeight = weight;
        // Below 0.001 the vanilla camera is used untouched and lastWeight stays low so active() is
        // false.
        if (weight <= 0.001f) return null;

        CameraPose shot = current.pose(partial);
        if (current.rig != null) {
            shot = current.rig.correct(current, shot, current.time(partial), partial);
        } else {
            // Clipping runs only without a rig; a rig must handle terrain on its own.
            shot = clip(shot);
        }
        lastRoll = shot.roll();
        lastFov = shot.fov();

        // The vanilla end keeps the shot's FOV and zero roll, since roll() and fov() scale those
        // separately by weight.
        CameraPose vanilla = new CameraPose(vanillaPosition, vanillaLook(vanillaPosition, vanillaYaw, vanillaPitch), shot.fov(), 0f);
        return vanilla.lerp(shot, weight);
    }

    /**
     * Keeps the camera out of solid blocks: casts from just above the look
     * point toward the camera and places the camera just before the first hit.
     */
    private static CameraPose clip(CameraPose pose) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return pose;

        // Starts 0.6 above the look point so the ray does not begin inside the ground the look
        // point sits on.
        Vec3 from = pose.look().add(0, 0.6, 0);
        Vec3 toward = pose.position().subtract(from);
        double length = toward.length();
        if (length < 0.001) return pose;

        // Limit the ray to 512 blocks.
        if (length > 512.0) {
            // Moves the start along the ray so it lies 512 blocks from the camera.
            from = pose.position().subtract(toward.scale(512.0 / length));
            toward = pose.position().subtract(from);
            length = 512.0;
        }

        // Step the ray start out of solid blocks, one block at a time.
        Vec3 step = toward.scale(1.0 / length);
        double walked = 0;
        // Steps one block at a time toward the camera while the start is solid; if the whole path
        // is solid the pose is kept.
        while (solid(minecraft.level, from)) {
            if (walked >= length) return pose;
            from = from.add(step);
            walked += 1;
        }

        Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (viewer == null) return pose;
        BlockHitResult hit = minecraft.level.clip(
                new ClipContext(from, pose.position(), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
        // Only a block hit moves the camera; a miss keeps the pose.
        if (hit.getType() != HitResult.Type.BLOCK) return pose;

        Vec3 dir = pose.position().subtract(from).normalize();
        // Places the camera 0.45 blocks before the hit, on the look side, so the near plane stays
        // out of the block.
        return new CameraPose(hit.getLocation().subtract(dir.scale(0.45)), pose.look(), pose.fov(), pose.roll());
    }

    private static boolean solid(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // Positions below the world's bottom count as solid.
        return pos.getY() < level.getMinY()
                || !level.getBlockState(pos).getVisualShape(level, pos, CollisionContext.empty()).isEmpty();
    }

    private static Vec3 vanillaLook(Vec3 eye, float yaw, float pitch) {
        double cos = Math.cos(Math.toRadians(pitch));
        // Unit direction from yaw and pitch added to the eye, the inverse of CameraPose.yaw and
        // pitch.
        return eye.add(
                -Math.sin(Math.toRadians(yaw)) * cos,
                -Math.sin(Math.toRadians(pitch)),
                Math.cos(Math.toRadians(yaw)) * cos);
    }

    /** Mark the start of a fresh frame so {@link #renderHud} draws only once. */
    public static void frame() {
        frame += 1;
    }

    public static void renderHud(GuiGraphicsExtractor graphics, float partial) {
        // drawnFrame guards against drawing twice when this runs more than once per frame.
        if (current != null && !(lastWeight <= 0.001f) && drawnFrame != frame) {
            drawnFrame = frame;
            Overlay.begin(graphics);
            drawHud(graphics, partial);
            Overlay.end(graphics);
        }
    }

    /** Id of the mod owning {@code caller}, or "rimulib". */
    private static String ownerOf(Class<?> caller) {
        return Rimulib.owner(caller).map(m -> m.id()).orElse("rimulib");
    }

    private static Style styleOf(Cutscene scene) {
        return scene.owner == null ? Style.TITLED : STYLES.getOrDefault(scene.owner, Style.TITLED);
    }

    private static void drawHud(GuiGraphicsExtractor graphics, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int w = Overlay.width(graphics);
        int h = Overlay.height(graphics);

        // Shared scenes: a skip prompt once skippable, plus bars unless full-frame.
        if (current.isShared() && !current.skipped) {
            float t = current.time(partial);
            // Text fades in from 4 to 12 ticks into the scene and only while weight is above 0.5;
            // e.g. weight 0.75 gives half.
            float shown = Mth.clamp((t - 4f) / 8f, 0f, 1f)
                    * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f);
            int a = (int) (shown * 190f);
            // The hint is skipped when the minimum watch time reaches past the last shot.
            if (a > 4 && t >= current.minWatch && current.minWatch < current.lastShotEnd()) {
                String hint = "PRESS ANY KEY TO SKIP";
                graphics.text(font, hint, w - 12 - font.width(hint), h - 16, (a << 24) | 0xFFFFFF, false);
            }
            if (!current.fullFrame) {
                // Each bar grows to 12% of the screen height at full weight.
                int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
                graphics.fill(0, 0, w, bar, 0xFF000000);
                graphics.fill(0, h - bar, w, h, 0xFF000000);
            }
            return;
        }

        // Full-frame scenes: only the skip hint.
        if (current.fullFrame) {
            float t = current.time(partial);
            int a = (int) (Mth.clamp((t - 4f) / 8f, 0f, 1f)
                    * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f) * 110f);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.text(font, hint, w - 18 - font.width(hint), h - 38, (a << 24) | 0xFFFFFF, false);
            }
            return;
        }

        // HINT style: only the skip hint in the corner.
        if (styleOf(current) == Style.HINT) {
            float t = current.time(partial);
            int a = (int) (Mth.clamp((t - 4f) / 8f, 0f, 1f)
                    * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f) * 110f);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.text(font, hint, w - 18 - font.width(hint), h - 18, (a << 24) | 0xFFFFFF, false);
            }
            return;
        }

        // Black letterbox bars, eased in/out with the blend weight.
        int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
        graphics.fill(0, 0, w, bar, 0xFF000000);
        graphics.fill(0, h - bar, w, h, 0xFF000000);

        float t = current.time(partial);
        float textAlpha = Mth.clamp((t - 4f) / 8f, 0f, 1f)
                * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f);
        // Text is drawn only once the bar is over 18 pixels tall, so it fits inside.
        if (!(textAlpha > 0.02f) || bar <= 18) return;

        int a = (int) (textAlpha * 255f);
        String tier = current.tier.toUpperCase();
        // Center the two-line block in the bottom bar.
        int y = h - bar + Math.max(3, (bar - 24) / 2);
        graphics.text(font, tier, 18, y, (a << 24) | 0xE8C66A, false);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(18, y + 11);
        pose.scale(1.6f, 1.6f);
        graphics.text(font, current.title, 0, 0, (a << 24) | (current.color & 0xFFFFFF), true);
        pose.popMatrix();

        String hint = "[" + CutsceneKeys.label() + "] skip";
        // The hint uses 45% of the text alpha and sits centred in the bottom bar.
        graphics.text(font, hint, w - 18 - font.width(hint), h - bar / 2 - 4, ((int) (a * 0.45f) << 24) | 0xFFFFFF, false);
    }
}
