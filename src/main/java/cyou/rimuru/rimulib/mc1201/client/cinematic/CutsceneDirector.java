/*
 * Runs one client-wide camera cutscene at a time, holding a current scene and one pending scene
 * ranked by priority and start state. tick advances both and promotes or retires them. apply is
 * called per frame: it computes the fade weight, asks a rig or the block clip for the shot pose,
 * blends it with the player's camera, and caches weight, roll and fov. fov, roll, hideHud, active
 * and renderHud read those cached values, so they reflect the last apply. The on/off, everyone and
 * legacy switches are persisted through the shared config, while automatic and showcase live only
 * in memory.
 */
package cyou.rimuru.rimulib.mc1201.client.cinematic;

import com.mojang.blaze3d.vertex.PoseStack;

import cyou.rimuru.rimulib.mc1201.RimuConfig;
import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1201.client.text.Overlay;
import cyou.rimuru.rimulib.mc1201.platform.Platform;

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

public final class CutsceneDirector {

    public static final Path CONFIG = Platform.get().configDir().resolve("rimulib.properties");

    /**
     * TITLED draws letterbox bars with tier and title, while HINT draws only a skip hint.
     */
    public enum Style { TITLED, HINT }

    private static Cutscene current;
    private static Cutscene pending;
    private static boolean enabled = true;
    private static boolean automatic = true;
    private static boolean showcase;
    private static boolean everyone;
    private static boolean legacy;
    /**
     * Set by films and consumed by the next play, letting an approved scene play even when
     * cutscenes are off.
     */
    private static boolean asked;
    /**
     * Written by apply each frame and read by the HUD, fov and roll getters until the next apply.
     */
    private static float lastWeight;
    private static float lastRoll;
    private static float lastFov;
    private static final Map<String, Style> STYLES = new HashMap<>();
    /**
     * frame counts rendered frames and drawnFrame records the last one with a HUD, so renderHud
     * draws at most once per frame.
     */
    private static long frame;
    private static long drawnFrame = -1;

    private CutsceneDirector() {}

    public static void style(String namespace, Style style) { STYLES.put(namespace, style); }

    public static void load() {
        RimuConfig config = Rimulib.config();
        // Only when the shared config lacks the key are old per-mod files consulted.
        if (!config.has("cutscenes")) migrate(config);
        enabled = config.getBoolean("cutscenes", true);
        everyone = config.getBoolean("cutscenes.everyone", false);
        legacy = config.getBoolean("cutscenes.legacy", false);
    }

    /**
     * Copies the on and everyone switches from the first mod's own properties that has them, saves
     * once and stops. The legacy switch isn't taken over.
     */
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
        Rimulib.config().set("cutscenes", enabled)
                        .set("cutscenes.everyone", everyone)
                        .set("cutscenes.legacy", legacy)
                        .save();
    }

    public static boolean enabled() { return enabled; }

    public static void setEnabled(boolean value) {
        // An unchanged value returns early, so nothing is written.
        if (enabled == value) return;
        enabled = value;
        save();
    }

    public static boolean automatic() { return enabled && automatic; }

    public static void setAutomatic(boolean value) { automatic = value; }

    public static void setShowcase(boolean value) { showcase = value; }

    /**
     * A shared scene is only skipped, once skippable allows it, and an unshared scene already
     * running is marked skipped. Only with no started scene does the key flip the persisted switch
     * and return a status message; otherwise it returns null.
     */
    public static String toggleOrSkip() {
        if (current != null && current.isShared()) {
            skip();
            return null;
        }
        if (current != null && current.started() && !current.skipped) {
            current.skipped = true;
            current.skipAge = current.age;
            return null;
        }
        enabled = !enabled;
        save();
        return enabled ? "Spell cutscenes: ON" : "Spell cutscenes: OFF";
    }

    public static boolean everyone() { return enabled && everyone; }

    public static boolean everyoneSet() { return everyone; }

    public static void setEveryone(boolean value) {
        if (everyone == value) return;
        everyone = value;
        save();
    }

    public static boolean legacy() { return legacy; }

    public static void setLegacy(boolean value) {
        if (legacy == value) return;
        legacy = value;
        save();
    }

    /**
     * Your own scenes follow the enabled switch and others' follow filmAll, both gated by
     * automatic. The answer is remembered for the next play.
     */
    public static boolean films(boolean mine, boolean filmAll) {
        boolean shown = automatic && (mine ? enabled : filmAll);
        asked = shown;
        return shown;
    }

    public static void play(Cutscene cutscene) {
        // The remembered answer is cleared here, so it applies to this one call only.
        boolean wasAsked = asked;
        asked = false;
        if (!enabled && !cutscene.isShared() && !wasAsked) return;
        if (cutscene.owner == null) {
            // Owner is the mod that contains the class calling play, falling back to rimulib. It
            // picks the HUD style.
            cutscene.owner = ownerOf(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                                                .getCallerClass());
        }
        // A scene not yet started waits as pending, and the higher or equal priority one wins. A
        // started scene takes over unless a started higher-priority scene is running; an unstarted
        // one is pushed back to pending when it ranks at least as high as the pending scene.
        boolean busy = current != null && !current.finished();
        if (busy && !cutscene.started()) {
            if (pending == null || cutscene.priority >= pending.priority) pending = cutscene;
            return;
        }
        // A started current of priority 3 drops a started new scene of priority 1. If that current
        // hasn't started yet, it is moved to pending and the new scene takes over.
        if (busy && current.priority > cutscene.priority) {
            if (current.started()) return;
            if (pending == null || current.priority >= pending.priority) pending = current;
        }
        current = cutscene;
    }

    public static void clear() {
        current = null;
        pending = null;
        lastWeight = 0f;
    }

    /**
     * Pending advances first and takes over when there is no current, or when it has started with
     * priority at least equal to current. The replaced current is dropped and isn't advanced that
     * tick.
     */
    public static void tick() {
        if (pending != null) {
            pending.advance();
            if (current == null || (pending.started() && pending.priority >= current.priority)) {
                current = pending;
                pending = null;
                return;
            }
        }
        if (current != null) {
            current.advance();
            if (current.finished()) {
                // A finished scene hands over to pending, which may be null.
                current = pending;
                pending = null;
            }
        }
    }

    /**
     * Depends on lastWeight, so it is false until apply has run with a visible weight.
     */
    public static boolean active() { return current != null && lastWeight > 0.001f; }

    public static float seconds(float partial) {
        // Scene time converted at 20 ticks per second.
        return active() ? current.time(partial) / 20f : Float.NaN;
    }

    /**
     * True during the first minWatch ticks of a started shared scene, when skipping is refused;
     * skippable covers the ticks after.
     */
    public static boolean holding() {
        return current != null && current.isShared() && !current.skipped
                && current.started() && current.time(0f) < current.minWatch;
    }

    public static boolean skippable() {
        return current != null && current.isShared() && !current.skipped
                && current.started() && current.time(0f) >= current.minWatch;
    }

    public static void skip() {
        if (!skippable()) return;
        current.skipped = true;
        current.skipAge = current.age;
    }

    /**
     * Marks the subject's running scene as skipped so it fades out, and drops a pending scene for
     * the same subject. Both checks compare by identity.
     */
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

    /**
     * Drops to 0 as soon as the scene is skipped, even while its fade-out is still on screen.
     */
    public static float weight(Subject subject) { return filming(subject) ? lastWeight : 0f; }

    public static float time(Subject subject, float partial) {
        return filming(subject) ? current.time(partial) : Float.NaN;
    }

    /**
     * Showcase mode, or a scene more than 35% faded in, hides the HUD.
     */
    public static boolean hideHud() { return showcase || current != null && lastWeight > 0.35f; }

    public static float roll() { return lastRoll * lastWeight; }

    public static float fov(float original) {
        // Moves from the game's fov toward the shot's fov by the cached weight: at 0.5, 70 and 50
        // give 60.
        return current == null || lastWeight <= 0.001f ? original : Mth.m_14179_(lastWeight, original, lastFov);
    }

    /**
     * Returns null when there is nothing to override, after setting lastWeight to the current
     * weight or to 0. A rig, when set, replaces the block clip. The player's camera pose uses the
     * shot's fov and zero roll, then is blended toward the shot by weight, so at weight 0.5 the
     * camera sits halfway.
     */
    public static CameraPose apply(Vec3 vanillaPosition, float vanillaYaw, float vanillaPitch, float partial) {
        if (current == null) {
            lastWeight = 0f;
            return null;
        }
        float weight = current.weight(partial);
        lastWeight = weight;
        if (weight <= 0.001f) return null;
        CameraPose shot = current.pose(partial);
        if (current.rig != null) {
            shot = current.rig.correct(current, shot, current.time(partial), partial);
        } else {
            shot = clip(shot);
        }
        lastRoll = shot.roll();
        lastFov = shot.fov();
        double yaw = Math.toRadians(vanillaYaw);
        double pitch = Math.toRadians(vanillaPitch);
        // Look point one unit along the player's view: yaw 0 and pitch 0 give an offset of (0, 0,
        // 1).
        Vec3 vanillaLook = vanillaPosition.m_82520_(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
        CameraPose vanilla = new CameraPose(vanillaPosition, vanillaLook, shot.fov(), 0f);
        return vanilla.lerp(shot, weight);
    }

    /**
     * Casts a ray from 0.6 above the look target toward the camera and, on a block hit, moves the
     * camera 0.45 back from the hit toward the target. Without a level, or with the camera on the
     * target, the pose is returned unchanged.
     */
    private static CameraPose clip(CameraPose pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return pose;
        Vec3 from = pose.look().m_82520_(0, 0.6, 0);
        Vec3 toward = pose.position().m_82546_(from);
        double length = toward.m_82553_();
        if (length < 0.001) return pose;
        final double reach = 512.0;
        // Beyond 512 blocks the ray origin is moved along the line to 512 from the camera, which
        // keeps the cast bounded.
        if (length > reach) {
            from = pose.position().m_82546_(toward.m_82490_(reach / length));
            toward = pose.position().m_82546_(from);
            length = reach;
        }
        Vec3 step = toward.m_82490_(1.0 / length);
        double walked = 0;
        // step the ray origin out of solid blocks before casting toward the camera
        while (solid(minecraft.f_91073_, from)) {
            // The origin moves one block at a time. If it is still inside solids after covering
            // the whole length, no clip is done.
            if (walked >= length) return pose;
            from = from.m_82549_(step);
            walked += 1;
        }
        // The cast needs an entity, taken from the camera entity or else the player.
        Entity viewer = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        if (viewer == null) return pose;
        BlockHitResult ray = minecraft.f_91073_.m_45547_(new ClipContext(
                from, pose.position(),
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                viewer));
        if (ray.m_6662_() != HitResult.Type.BLOCK) return pose;
        Vec3 dir = pose.position().m_82546_(from).m_82541_();
        return new CameraPose(ray.m_82450_().m_82546_(dir.m_82490_(0.45)), pose.look(), pose.fov(), pose.roll());
    }

    private static boolean solid(Level level, Vec3 at) {
        BlockPos pos = BlockPos.m_274446_(at);
        // A position below the level's lower limit counts as solid, as does any block with a
        // non-empty collision shape.
        return pos.m_123342_() < level.m_141937_()
                || !level.m_8055_(pos).m_60771_(level, pos,
                        CollisionContext.m_82749_()).m_83281_();
    }

    /**
     * Must be called once per rendered frame, or renderHud stops drawing after its first call.
     */
    public static void frame() { frame++; }

    public static void renderHud(GuiGraphics graphics, float partial) {
        // Several hooks can call this in one frame; the frame check keeps the overlay from being
        // drawn twice.
        if (current == null || lastWeight <= 0.001f || drawnFrame == frame) return;
        drawnFrame = frame;
        Overlay.begin(graphics);
        drawHud(graphics, partial);
        Overlay.end(graphics);
    }

    private static String ownerOf(Class<?> caller) {
        return Rimulib.owner(caller).map(mod -> mod.id()).orElse("rimulib");
    }

    private static Style styleOf(Cutscene cutscene) {
        // A scene with no owner, or an owner with no registered style, gets TITLED.
        return cutscene.owner == null
                ? Style.TITLED
                : STYLES.getOrDefault(cutscene.owner, Style.TITLED);
    }

    private static void drawHud(GuiGraphics graphics, float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        int w = Overlay.width(graphics);
        int h = Overlay.height(graphics);

        // Shared scenes show only a skip hint, once minWatch has passed and only if minWatch falls
        // before the last shot ends, plus bars unless full frame.
        if (current.isShared() && !current.skipped) {
            float t = current.time(partial);
            // Fades in from t = 4 to t = 12, multiplied by weight mapped from 0.5..1 onto 0..1. At
            // t = 8 and weight 0.75 this is 0.5 * 0.5 = 0.25, so a = 47.
            float shown = Mth.m_14036_((t - 4f) / 8f, 0f, 1f) * Mth.m_14036_(lastWeight * 2f - 1f, 0f, 1f);
            int a = (int) (shown * 190);
            if (a > 4 && t >= current.minWatch && current.minWatch < current.lastShotEnd()) {
                String hint = "PRESS ANY KEY TO SKIP";
                // The alpha goes in the top byte over white text.
                graphics.m_280056_(font, hint, w - 12 - font.m_92895_(hint), h - 16, a << 24 | 0xFFFFFF, false);
            }
            if (!current.fullFrame) {
                // Bars cover up to 12% of the height at each edge: h = 240 at full weight gives
                // 28.
                int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
                graphics.m_280509_(0, 0, w, bar, 0xFF000000);
                graphics.m_280509_(0, h - bar, w, h, 0xFF000000);
            }
            return;
        }

        // Full-frame scenes draw only a dim hint above the corner, with no bars.
        if (current.fullFrame) {
            float t = current.time(partial);
            int a = (int) (Mth.m_14036_((t - 4f) / 8f, 0f, 1f)
                    * Mth.m_14036_(lastWeight * 2f - 1f, 0f, 1f) * 110);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.m_280056_(font, hint, w - 18 - font.m_92895_(hint), h - 38, a << 24 | 0xFFFFFF, false);
            }
            return;
        }

        if (styleOf(current) == Style.HINT) {
            float t = current.time(partial);
            int a = (int) (Mth.m_14036_((t - 4f) / 8f, 0f, 1f)
                    * Mth.m_14036_(lastWeight * 2f - 1f, 0f, 1f) * 110);
            if (a > 4) {
                String hint = "[" + CutsceneKeys.label() + "] skip";
                graphics.m_280056_(font, hint, w - 18 - font.m_92895_(hint), h - 18, a << 24 | 0xFFFFFF, false);
            }
            return;
        }

        int bar = (int) (h * 0.12f * Cutscene.smooth(lastWeight));
        graphics.m_280509_(0, 0, w, bar, 0xFF000000);
        graphics.m_280509_(0, h - bar, w, h, 0xFF000000);

        float t = current.time(partial);
        float textAlpha = Mth.m_14036_((t - 4f) / 8f, 0f, 1f) * Mth.m_14036_(lastWeight * 2f - 1f, 0f, 1f);
        // Skips text when it is nearly invisible or when the bar is 18 pixels or less, too short
        // for it.
        if (textAlpha <= 0.02f || bar <= 18) return;
        int a = (int) (textAlpha * 255);
        String tier = current.tier.toUpperCase();
        // Centres the 24-pixel text block in the bottom bar, at least 3 pixels in: a 28-pixel bar
        // gives (28 - 24) / 2 = 2, raised to 3.
        int y = h - bar + Math.max(3, (bar - 24) / 2);
        graphics.m_280056_(font, tier, 18, y, a << 24 | 0xE8C66A, false);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The title sits 11 pixels under the tier line at 1.6 times size. The push and pop around
        // it stop the scale from affecting later drawing.
        pose.m_252880_(18f, y + 11, 0f);
        pose.m_85841_(1.6f, 1.6f, 1f);
        graphics.m_280056_(font, current.title, 0, 0, a << 24 | (current.color & 0xFFFFFF), true);
        pose.m_85849_();
        String hint = "[" + CutsceneKeys.label() + "] skip";
        // The hint is drawn at 45% of the text alpha, centred vertically in the bottom bar.
        graphics.m_280056_(font, hint, w - 18 - font.m_92895_(hint), h - bar / 2 - 4,
                (int) (a * 0.45f) << 24 | 0xFFFFFF, false);
    }
}
