package cyou.rimuru.rimulib.mc1211.client.cinematic;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.mc1211.RimuConfig;
import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1211.client.text.Overlay;
import cyou.rimuru.rimulib.mc1211.platform.Platform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Plays one cutscene at a time from any mod, keeping a higher-priority one queued, and draws its HUD.
 */
public final class CutsceneDirector {

    /**
     * Resolved once when the class loads, so the platform has to be ready before this class is
     * used.
     */
    public static final Path CONFIG = Platform.get().configDir().resolve("rimulib.properties");

    /** How a mod's cutscenes are drawn on the HUD. */
    public enum Style {
        /** Black bars with the tier, the title and a skip hint. */
        TITLED,
        /** A small skip hint in the corner, no bars, no title. */
        HINT
    }

    private static Cutscene current;
    private static Cutscene pending;
    private static boolean enabled = true;
    private static boolean everyone;
    private static boolean legacy;
    private static float lastWeight;
    private static float lastRoll;
    private static float lastFov;

    /** Per-mod HUD style, keyed by the owning mod's id. */
    private static final Map<String, Style> STYLES = new HashMap<>();

    private CutsceneDirector() {
    }

    /** Sets the HUD style for a mod's cutscenes. */
    public static void style(String modId, Style style) {
        STYLES.put(modId, style);
    }

    public static void load() {
        RimuConfig config = Rimulib.config();
        // Migration runs only while the shared config lacks the toggle, so it happens once per
        // config.
        if (!config.has("cutscenes")) {
            migrate(config);
        }

        enabled = config.getBoolean("cutscenes", true);
        everyone = config.getBoolean("cutscenes.everyone", false);
        legacy = config.getBoolean("cutscenes.legacy", false);
    }

    /**
     * Carries the toggles over from the first mod's own properties file that has them.
     */
    private static void migrate(RimuConfig config) {
        for (RimuMod mod : Rimulib.mods()) {
            RimuConfig old = mod.properties(mod.id() + ".properties");
            if (!old.exists() || !old.has("cutscenes")) {
                continue;
            }

            // The legacy toggle is not carried over and keeps its default of false.
            config.set("cutscenes", old.getBoolean("cutscenes", true));
            config.set("cutscenes.everyone", old.getBoolean("cutscenes.everyone", false));
            config.save();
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

    public static void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            save();
        }
    }

    /** Runtime-only switch under the saved toggles; not saved. */
    private static boolean automatic = true;

    public static boolean automatic() {
        return enabled && automatic;
    }

    public static void setAutomatic(boolean value) {
        automatic = value;
    }

    /** While set, the HUD stays hidden. */
    public static void setShowcase(boolean value) {
        showcase = value;
    }

    private static boolean showcase;

    /** Skips the running cutscene, or toggles cutscenes when none is playing. */
    public static String toggleOrSkip() {
        // A shared cutscene never toggles cutscenes off; the key only skips it, and only after its
        // minimum watch time.
        if (current != null && current.isShared()) {
            skip();
            return null;
        }
        // Before the cutscene starts the key toggles cutscenes instead of skipping.
        if (current != null && current.started() && !current.skipped) {
            current.skipped = true;
            current.skipAge = current.age;
            return null;
        }

        enabled = !enabled;
        save();
        return enabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    public static boolean everyone() {
        return enabled && everyone;
    }

    public static boolean everyoneSet() {
        return everyone;
    }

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

    // Set by films() and consumed by the next play(), which then plays even when cutscenes are disabled.
    private static boolean asked;

    /** Whether a cutscene should be filmed: the caster's own when enabled, others' when {@code filmAll}. */
    public static boolean films(boolean mine, boolean filmAll) {
        boolean shown = automatic && (mine ? enabled : filmAll);
        // Remembered so the next play() proceeds even with cutscenes disabled, which lets filmAll
        // show other players' cutscenes.
        asked = shown;
        return shown;
    }

    /** Plays {@code cutscene}, or queues it behind the running one. */
    public static void play(Cutscene cutscene) {
        boolean wasAsked = asked;
        asked = false;
        if (!enabled && !cutscene.isShared() && !wasAsked) {
            return;
        }
        if (cutscene.owner == null) {
            // The owner is the mod holding the class that called play, which picks its HUD style.
            cutscene.owner = ownerOf(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
        }
        if (current == null || current.finished()) {
            current = cutscene;
            return;
        }
        // A newcomer already past its delay is handled below; one still in its delay only waits in
        // the queue.
        if (!cutscene.started()) {
            // not started yet: queue it unless a higher-priority one is already waiting
            if (pending == null || cutscene.priority >= pending.priority) {
                // Equal priority replaces the waiting one, so the newest of equal priority wins.
                pending = cutscene;
            }
            return;
        }
        // A running higher-priority cutscene blocks the newcomer, which is dropped and not queued.
        if (current.priority > cutscene.priority) {
            if (current.started()) {
                return;
            }

            // A higher-priority cutscene still in its delay is moved to the queue so it can take
            // over once started.
            if (pending == null || current.priority >= pending.priority) {
                pending = current;
            }
        }

        current = cutscene;
    }

    /** Drops the running and the queued cutscene. */
    public static void clear() {
        current = null;
        pending = null;
        lastWeight = 0;
    }

    public static void tick() {
        if (pending != null) {
            // The queued cutscene ages while it waits, so its delay counts down in the queue.
            pending.advance();
            // Returns after the switch, so the new current cutscene does not advance twice in that
            // tick.
            if (current == null || (pending.started() && pending.priority >= current.priority)) {
                current = pending;
                pending = null;
                return;
            }
        }

        if (current != null) {
            current.advance();
            if (current.finished()) {
                // Whatever is queued takes over, even if it has not started yet.
                current = pending;
                pending = null;
            }
        }
    }

    public static boolean active() {
        return current != null && lastWeight > 0.001f;
    }

    /** Seconds into the running cutscene, or NaN when none is active. */
    public static float seconds(float partial) {
        return active() ? current.time(partial) / 20f : Float.NaN;
    }

    /** Whether a shared cutscene is still inside its minimum watch time. */
    public static boolean holding() {
        return current != null && current.isShared() && !current.skipped && current.started()
                && current.time(0) < current.minWatch;
    }

    /** Whether a shared cutscene has passed its minimum watch time and may be skipped. */
    public static boolean skippable() {
        return current != null && current.isShared() && !current.skipped && current.started()
                && current.time(0) >= current.minWatch;
    }

    public static void skip() {
        if (skippable()) {
            current.skipped = true;
            current.skipAge = current.age;
        }
    }

    /**
     * Skips the running cutscene and drops the queued one if they film {@code subject}.
     */
    public static void stop(Subject subject) {
        if (current != null && current.subject == subject && !current.skipped) {
            current.skipped = true;
            current.skipAge = current.age;
        }

        if (pending != null && pending.subject == subject) {
            pending = null;
        }
    }

    /** Whether the running, unskipped cutscene films {@code subject}. */
    private static boolean filming(Subject subject) {
        return current != null && current.subject == subject && !current.skipped;
    }

    public static float weight(Subject subject) {
        return filming(subject) ? lastWeight : 0f;
    }

    /** The running cutscene's time if it films {@code subject}, otherwise NaN. */
    public static float time(Subject subject, float partial) {
        return filming(subject) ? current.time(partial) : Float.NaN;
    }

    public static boolean hideHud() {
        // hidden in showcase mode, or once the cutscene is mostly blended in
        return showcase || (current != null && lastWeight > 0.35f);
    }

    public static float roll() {
        return lastRoll * lastWeight;
    }

    public static float fov(float original) {
        // Fov goes from the vanilla value toward the shot's fov by the blend weight.
        return current == null || lastWeight <= 0.001f ? original : Mth.lerp(lastWeight, original, lastFov);
    }

    /**
     * Blends the vanilla camera toward the running cutscene's pose, or returns null when no cutscene is showing.
     */
    public static CameraPose apply(Vec3 vanillaPosition, float vanillaYaw, float vanillaPitch, float partial) {
        if (current == null) {
            lastWeight = 0f;
            return null;
        }

        float weight = current.weight(partial);
        // Stored for the HUD, roll and fov calls, which read it later in the frame.
        lastWeight = weight;
        if (weight <= 0.001f) {
            return null;
        }

        CameraPose shot = current.pose(partial);
        // without a rig, keep the camera out of blocks
        if (current.rig != null) {
            shot = current.rig.correct(current, shot, current.time(partial), partial);
        } else {
            shot = clip(shot);
        }

        lastRoll = shot.roll();
        lastFov = shot.fov();
        // the vanilla camera's look point, one block along its yaw and pitch
        double yaw = Math.toRadians(vanillaYaw);
        double pitch = Math.toRadians(vanillaPitch);
        // The same yaw and pitch rules as CameraPose, so a vanilla pose rebuilt this way gives
        // back the same angles.
        Vec3 vanillaLook = vanillaPosition.add(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Takes the shot's fov so fov is not blended here; fov() blends it against the real
        // vanilla fov.
        CameraPose vanilla = new CameraPose(vanillaPosition, vanillaLook, shot.fov(), 0f);
        return vanilla.lerp(shot, weight);
    }

    /**
     * Pulls the camera in front of the first block between the look point and the camera.
     */
    private static CameraPose clip(CameraPose pose) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return pose;
        }

        // Starts 0.6 above the look point so the ray does not start on the floor the subject
        // stands on.
        Vec3 from = pose.look().add(0, 0.6, 0);
        Vec3 toward = pose.position().subtract(from);
        double length = toward.length();
        if (length < 1e-3) {
            return pose;
        }

        // Rays longer than 512 blocks are shortened to the last 512 before the camera.
        if (length > 512.0) {
            from = pose.position().subtract(toward.scale(512.0 / length));
            toward = pose.position().subtract(from);
            length = 512.0;
        }

        Vec3 step = toward.scale(1.0 / length);
        double walked = 0;
        // step out of any solid blocks around the look point first
        while (solid(minecraft.level, from)) {
            if (walked >= length) {
                return pose;
            }

            from = from.add(step);
            walked += 1.0;
        }

        // The clip context needs an entity; with neither a camera entity nor a player the pose is
        // kept unchanged.
        Object o = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        if (o == null) {
            return pose;
        }

        BlockHitResult hit = minecraft.level.clip(new ClipContext(from, pose.position(), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, (Entity) o));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return pose;
        }

        Vec3 dir = pose.position().subtract(from).normalize();
        // Set 0.45 back toward the look point so the near plane does not show through the block.
        return new CameraPose(hit.getLocation().subtract(dir.scale(0.45)), pose.look(), pose.fov(), pose.roll());
    }

    private static boolean solid(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        // Below the minimum build height counts as solid.
        if (pos.getY() < level.getMinBuildHeight()) {
            return true;
        }
        return !level.getBlockState(pos).getVisualShape(level, pos, CollisionContext.empty()).isEmpty();
    }

    private static long frame;
    private static long drawnFrame = -1;

    /** Marks a new frame, so the HUD is drawn at most once per frame. */
    public static void frame() {
        frame++;
    }

    /** Draws the HUD for the running cutscene, at most once per frame. */
    public static void renderHud(GuiGraphics graphics, float partial) {
        // drawnFrame keeps two HUD render calls in the same frame from drawing twice.
        if (current == null || lastWeight <= 0.001f || drawnFrame == frame) {
            return;
        }

        drawnFrame = frame;
        Overlay.begin(graphics);
        drawHud(graphics, partial);
        Overlay.end(graphics);
    }

    /** The id of the mod owning the calling class, or {@code rimulib}. */
    private static String ownerOf(Class<?> caller) {
        return Rimulib.owner(caller).map(RimuMod::id).orElse("rimulib");
    }

    private static Style styleOf(Cutscene cutscene) {
        return cutscene.owner == null ? Style.TITLED : STYLES.getOrDefault(cutscene.owner, Style.TITLED);
    }

    private static void drawHud(GuiGraphics graphics, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int w = Overlay.width(graphics), h = Overlay.height(graphics);

        if (current.isShared() && !current.skipped) {
            // shared: a skip hint once the minimum watch time has passed, plus bars unless full frame
            float t = current.time(partial);
            // The hint fades in between 4 and 12 ticks, and only once weight passes 0.5; at weight
            // 0.75 and t 8 it is 0.5 * 0.5.
            float on = Mth.clamp((t - 4f) / 8f, 0f, 1f) * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f);
            int a = (int) (on * 190f);
            // No skip hint when the minimum watch time reaches the last shot's end, since then
            // there is no time left to skip.
            if (a > 4 && t >= current.minWatch && current.minWatch < current.lastShotEnd()) {
                String hint = "PRESS ANY KEY TO SKIP";
                // Alpha is moved into the top byte of an ARGB color with white RGB.
                graphics.drawString(font, hint, w - 12 - font.width(hint), h - 16, (a << 24) | 0xFFFFFF, false);
            }

            if (!current.fullFrame) {
                // Bars grow to 12% of the screen height each at full weight; 240 pixels high gives
                // bars of 28.
                int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
                graphics.fill(0, 0, w, bar, 0xFF000000);
                graphics.fill(0, h - bar, w, h, 0xFF000000);
            }

            return;
        }

        if (current.fullFrame) {
            // full frame: only a skip hint
            float t = current.time(partial);
            int a = (int) (Mth.clamp((t - 4f) / 8f, 0f, 1f) * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f) * 110f);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.drawString(font, hint, w - 18 - font.width(hint), h - 38, (a << 24) | 0xFFFFFF, false);
            }
            return;
        }

        // HINT style: no bars, no title, a dim skip hint in the corner
        if (styleOf(current) == Style.HINT) {
            float t = current.time(partial);
            int a = (int) (Mth.clamp((t - 4f) / 8f, 0f, 1f) * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f) * 110f);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.drawString(font, hint, w - 18 - font.width(hint), h - 18, (a << 24) | 0xFFFFFF, false);
            }

            return;
        }

        int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
        graphics.fill(0, 0, w, bar, 0xFF000000);
        graphics.fill(0, h - bar, w, h, 0xFF000000);

        float t = current.time(partial);
        float textAlpha = Mth.clamp((t - 4f) / 8f, 0f, 1f) * Mth.clamp(lastWeight * 2f - 1f, 0f, 1f);
        // The title needs bars taller than 18 pixels to fit; shorter ones draw bars only.
        if (textAlpha <= 0.02f || bar <= 18) {
            return;
        }

        int a = (int) (textAlpha * 255f);
        String tier = current.tier.toUpperCase();
        // Centres the 24-pixel text block in the lower bar, at least 3 pixels below its top.
        int y = h - bar + Math.max(3, (bar - 24) / 2);
        graphics.drawString(font, tier, 18, y, (a << 24) | 0xE8C66A, false);

        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(18f, y + 11, 0f);
        pose.scale(1.6f, 1.6f, 1f);
        // The mask drops the color's alpha so the fade alpha replaces it.
        graphics.drawString(font, current.title, 0, 0, (a << 24) | (current.color & 0xFFFFFF), true);
        pose.popPose();

        String hint = "[" + CutsceneKeys.label() + "] skip";
        // The hint is drawn at 45% of the title's alpha.
        graphics.drawString(font, hint, w - 18 - font.width(hint), h - bar / 2 - 4, ((int) (a * 0.45f) << 24) | 0xFFFFFF, false);
    }

}
