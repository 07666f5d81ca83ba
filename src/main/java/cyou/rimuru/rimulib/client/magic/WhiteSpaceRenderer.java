/*
 * Builds, picks and draws a floating menu of item buttons, skill rows, sliders, switches and
 * popups, placed on a sphere around the viewer. Each frame, prepare calls build, which reads the
 * shared WhiteSpace state and returns a list of plates projected by WhiteSpaceView; the list is
 * kept in last, and drawLayer and plate read it from there. Picking maps the aim onto one plane
 * per depth layer and tests plates from the front layer back. render runs prepare, lays the
 * composited panel texture over the shatter backdrop, then draws the reticle and footer hint.
 * build must call band before it builds any WindowGeometry, because row fitting reads the topEdge
 * and bottomEdge that band sets.
 */
package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.LogServer;
import cyou.rimuru.rimulib.client.CutsceneKeys;
import cyou.rimuru.rimulib.client.Photosensitive;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.render.WhiteSpacePanel;
import cyou.rimuru.rimulib.client.ui.SaoUi;
import cyou.rimuru.rimulib.client.ui.WhiteSpaceMirror;
import cyou.rimuru.rimulib.platform.Platform;
import cyou.rimuru.rimulib.skill.Power;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Holds only static members; the private constructor stops instances. Plate kinds are plain int
 * codes: layer and drawLayer handle the codes listed below, send 30 to 59 to WhiteSpacePage and 60
 * and above to WhiteSpaceColor, so a new kind here must stay below 30.
 */
final class WhiteSpaceRenderer {

    private WhiteSpaceRenderer() {}

    /**
     * Kind codes stored in Plate.kind; layer and drawLayer switch on them to choose a picking
     * plane and a draw method.
     */
    static final int TITLE = 0, BUTTON = 1, LABEL = 2, PANEL = 3;
    static final int NOTCH = 4, ROW = 5, INFO = 6, PILL = 7;
    static final int RULE = 8, CREDIT = 9, SLIDER = 10;
    static final int SWITCH = 11, SCROLL = 12, WARN_CARD = 13, ADDON = 14;
    static final int ADDON_CARD = 15, FIELD = 16, APPLY = 17, CONFIG = 18;
    static final int GRAB_DOT = 19, WINDOW_PILL = 21, LOGS = 22;

    /** Red of the warning marks and cards. */
    private static final int WARN = 0xE5484D;

    /**
     * Each title glyph plate is 30 high. The rule is split into 14 pieces of 22 so it bends with
     * the sphere: 14 × 22 = 308 wide, centred on 0, running from -154 to 154.
     */
    static final int TITLE_H = 30;
    static final int RULE_PIECES = 14, RULE_PIECE = 22;

    // The button column.
    private static final int COLUMN_X = -17;
    /**
     * Size equals pitch, so neighbouring buttons touch; top() centres the whole column on
     * COLUMN_Y.
     */
    private static final int BUTTON_SIZE = 26, PITCH = 26;
    private static final int COLUMN_Y = -21;

    /** Colour of a creator's handle inside credit and unlock text. */
    private static final int HANDLE_RED = 0xFF3348;

    /**
     * Rows start at layout x 4 and are 156 wide, so their centre is at 82; a plain row is 22 high
     * and the next one starts 26 lower, leaving a gap of 4.
     */
    private static final int LIST_X = 4, ROW_W = 156, ROW_H = 22, ROW_PITCH = 26;

    /** Row pitch once a row carries its sliders. */
    private static final int TUNED_PITCH = 64;

    /**
     * x of the scrollbar column, its width, and the height of each piece the bar is cut into.
     */
    private static final int SCROLL_BAR = 167, SCROLL_W = 4, SCROLL_PIECE = 16;

    /** The unofficial mark beside a row, and the gap to the row's edge. */
    private static final int ADDON_SIZE = 12, ADDON_GAP = 3;

    /** Extra width a row's right edge takes when it carries an add-on mark. */
    private static final int ADDON_ROOM = 17;

    /**
     * A slider's left edge is at x 12; the first sits 18 below its row's centre and each later one
     * 12 further down. The arrays hold id prefixes in display order, and sliderKind reads the kind
     * back out of the id.
     */
    private static final int SLIDER_X = 12, SLIDER_W = 148, SLIDER_H = 11, SLIDER_FIRST = 18, SLIDER_STEP = 12;
    private static final String[] SLIDERS = {"power:", "damage:", "speed:"};
    private static final String[] SLIDERS_WIDE = {"power:", "width:", "damage:", "speed:"};
    private static final String[] SLIDERS_SPEED = {"speed:"};
    private static final String[] SLIDERS_NO_SPEED = {"power:", "damage:"};
    private static final String[] SLIDERS_WIDE_NO_SPEED = {"power:", "width:", "damage:"};
    /**
     * Height the sliders add below a tuned row with three sliders; tail adds SLIDER_STEP for each
     * slider beyond three. CARD_H is the warning card's height.
     */
    private static final int SLIDER_TAIL = 37;
    private static final int CARD_H = 40;

    /** How far a group may hang past the window before it has faded out. */
    private static final float GROUP_FADE = 12f;

    /**
     * The track inside a slider plate runs from local x 44 to 112. along, sliderPoint and
     * drawSlider all use this span, so picking and drawing agree.
     */
    private static final int TRACK_X = 44, TRACK_W = 68;
    /**
     * A typed field gives up room for its apply button: 148 - 30 - 3 = 115 wide.
     */
    private static final int APPLY_W = 30, APPLY_GAP = 3;

    /**
     * Shared centre x and width of the item panel, the config button and every switch under the
     * panel.
     */
    private static final int PANEL_CX = -99, PANEL_W = 120;

    /**
     * Height of a switch, gap between panel and first switch, config button height, and the gap
     * between stacked switches; one stacked step is SWITCH_H + SUB_GAP = 19.
     */
    private static final int SWITCH_H = 16, SWITCH_GAP = 6, CONFIG_H = 16;
    private static final int SUB_GAP = 3;

    /** Indent of a sub-switch under its parent. */
    private static final int BRANCH = 14;

    /**
     * Width of the info window and the sphere radius passed to onSphere for its resting spot, used
     * in place of WhiteSpaceView.R.
     */
    private static final int INFO_W = 200;
    private static final float INFO_R = 1.62f;

    /** Depth a hovered plate comes toward the eye. */
    private static final float HOVER_LIFT = 0.1f;

    /** Depth a pressed plate is pushed back. */
    private static final float PRESS_PUSH = 0.04f;

    /** Depth the open button stands forward. */
    private static final float OPEN_LIFT = 0.05f;

    /**
     * Size of each button along the bottom of the info window; pill() lays them out using this
     * width.
     */
    private static final int PILL_W = 58, PILL_H = 16;

    /**
     * Wrap widths for text inside the item panel and inside the info window.
     */
    private static final int TEXT_W = 104;
    private static final int INFO_TEXT_W = 180;

    // Picking planes, one per layer, at these fractions of the window's reach.
    static final int LAYERS = 4;
    /**
     * Index of the popup layer. DEPTH gives each layer's plane as a fraction of windowReach, so
     * the popup plane is nearest at 0.72. pointer, corners and aim all divide by or multiply by
     * BLOCKS; they must use the same factor or the aim drifts off the drawn plates.
     */
    private static final int POPUP = 3;
    private static final float[] DEPTH = {1.0f, 0.95f, 0.90f, 0.72f};
    private static final float BLOCKS = 1.4285715f;

    /** How far the non-popup layers recede while a popup is open. */
    private static final float SEND_BACK = 0.55f;

    /** The grab dot's height above the title. */
    private static final float DOT_RISE = 21f;

    /**
     * The logs button sits 34 right of the grab dot, on the same line.
     */
    private static final float LOGS_X = 34f;

    /**
     * Height of the pill shown while the window is tucked away.
     */
    private static final int WINDOW_PILL_H = 24;

    // Shatter: nine by six cells.
    private static final int SHARD_COLS = 9, SHARD_ROWS = 6;

    /**
     * Plates from the most recent prepare, read by drawLayer and plate. Empty until the first
     * prepare and after reset.
     */
    private static List<WhiteSpaceView.Plate> last = List.of();

    /**
     * Built on the first shatter draw at the screen size of that moment; reset clears it so the
     * next shatter is cut for the new size.
     */
    private static Shard[] shards;

    /**
     * The vertical band the list may use, written by band on every build, and the y halfway
     * between title and credit line, which anchors the info window and the colour picker.
     */
    private static float topEdge, bottomEdge, middleY;

    /** Room the scrolling list may use; NaN leaves the full band. */
    static float roomOverride = Float.NaN;

    /**
     * Drops the cached plates and shards and resets the page state too, so the next open starts
     * fresh.
     */
    static void reset() {
        last = List.of();
        shards = null;
        WhiteSpacePage.reset();
    }

    /**
     * Rebuilds the plate list for this frame and, while the menu takes input, moves any held
     * control and updates what is hovered.
     */
    static void prepare(float partial) {
        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        float now = WhiteSpace.clock + partial;
        // Gives SaoUi a scale worked out from the window's pixel height and two fixed angles; it
        // is recomputed each frame so a resize takes effect at once.
        SaoUi.resolution(Minecraft.getInstance().getWindow().getHeight() * 0.5f
                * (float) (Math.tan(Math.toRadians(0.17f)) / Math.tan(Math.toRadians(35.0))));
        WhiteSpace.carry(partial);
        WhiteSpaceView view = new WhiteSpaceView(0, 0, width, height);
        // Built at gui-scaled size and stored before any picking, so plate() and the draw pass see
        // the same list the hit test used.
        List<WhiteSpaceView.Plate> plates = build(view, now, partial);
        last = plates;
        // Drag and hover update only while the menu captures input; otherwise hovered keeps its
        // old value.
        if (WhiteSpace.capturesInput()) {
            float[][] at = pointer(partial, width, height);
            // A held slider follows the aim.
            if (WhiteSpace.dragging != null) {
                // A held slider gets a fraction along its track, which may fall outside 0 to 1 or
                // be NaN when the aim misses its plane.
                WhiteSpace.drag(along(plates, WhiteSpace.dragging, at));
            }
            // So does a held colour picker.
            if (WhiteSpaceColor.dragging != null) {
                WhiteSpaceColor.drag(localOn(plates, WhiteSpaceColor.dragging, at));
            }
            // Priority order: a grabbed window wins, then a held slider, then a held colour
            // picker, and only then the hit test. A drag therefore keeps its plate hovered even
            // after the aim slides off it.
            WhiteSpace.hovered = WhiteSpace.grabbed ? "window:grab"
                    : WhiteSpace.dragging != null ? WhiteSpace.dragging
                    : WhiteSpaceColor.dragging != null ? WhiteSpaceColor.dragging
                    : hit(plates, at);
        }
    }

    /** The picking layer a plate stands on. */
    private static int layer(WhiteSpaceView.Plate p) {
        // Layer 0 is the farthest plane (title, rule, credit, window controls), layer 1 the
        // column, panel and switches, POPUP the info window and its pills. Every other kind below
        // 30, such as rows, sliders, scroll pieces and cards, lands on layer 2.
        return switch (p.kind) {
            case TITLE, RULE, CREDIT, GRAB_DOT, LOGS -> 0;
            case BUTTON, LABEL, PANEL, NOTCH, SWITCH, CONFIG -> 1;
            case INFO, PILL -> POPUP;
            // Colour picker kinds choose their own layer, given POPUP to use; page kinds ask
            // WhiteSpacePage.
            default -> p.kind >= 60 ? WhiteSpaceColor.layer(p.kind, POPUP)
                    : p.kind >= 30 ? WhiteSpacePage.layer(p.kind) : 2;
        };
    }

    /** Draws every plate on {@code layer}, farthest first; true if any was drawn. */
    static boolean drawLayer(GuiGraphicsExtractor g, int layer, float partial) {
        // Draws from the list saved by the last prepare; without a prepare this frame the previous
        // frame's plates are drawn.
        float now = WhiteSpace.clock + partial;
        Font font = Minecraft.getInstance().font;
        List<WhiteSpaceView.Plate> order = new ArrayList<>(last);
        // Sorted farthest first, so nearer plates on the same layer paint over farther ones.
        order.sort(Comparator.<WhiteSpaceView.Plate>comparingDouble(q -> q.dist).reversed());
        boolean wrote = false;
        for (WhiteSpaceView.Plate p : order) {
            // Skips plates that have no projected matrix, plates faded to almost nothing, and
            // plates of other layers. wrote tells the caller whether this layer needs compositing
            // at all.
            if (p.m == null || p.alpha <= 0.004f || layer(p) != layer) continue;
            wrote = true;
            g.pose().pushMatrix();
            // Multiplies in the plate's projection, so each draw method works in plate-local units
            // from 0,0 to w,h.
            g.pose().mul(p.m);
            switch (p.kind) {
                case TITLE -> drawGlyph(g, font, p);
                case BUTTON -> drawButton(g, p, now, partial);
                case LABEL -> drawLabel(g, font, p);
                case PANEL -> drawPanel(g, font, p);
                case NOTCH -> drawNotch(g, p);
                case ROW -> drawRow(g, font, p, now, partial);
                case INFO -> drawInfo(g, font, p, now, partial);
                case PILL -> drawPill(g, font, p, partial);
                case RULE -> drawRulePiece(g, p, now);
                case CREDIT -> drawCredit(g, font, p);
                case SLIDER -> drawSlider(g, font, p, partial);
                case SWITCH -> drawSwitch(g, font, p, partial);
                case SCROLL -> drawScrollPiece(g, p);
                case WARN_CARD -> drawWarnCard(g, font, p);
                case ADDON -> drawAddonMark(g, p, partial);
                case ADDON_CARD -> drawAddonCard(g, font, p);
                case FIELD -> drawField(g, font, p, now, partial);
                case APPLY -> drawApply(g, font, p, partial);
                case CONFIG -> WhiteSpacePage.drawConfigButton(g, font, p, partial);
                case GRAB_DOT -> drawGrabDot(g, p, partial);
                case WINDOW_PILL -> drawWindowPill(g, font, p, partial);
                case LOGS -> drawLogs(g, font, p, partial);
                default -> {
                    if (p.kind >= 60) WhiteSpaceColor.draw(g, font, p, partial);
                    else if (p.kind >= 30) WhiteSpacePage.draw(g, font, p, now, partial);
                }
            }
            g.pose().popMatrix();
        }
        return wrote;
    }

    static void render(GuiGraphicsExtractor g, float partial) {
        int width = g.guiWidth(), height = g.guiHeight();
        float now = WhiteSpace.clock + partial;
        // prepare runs first, so the panel layers and the reticle tint both use this frame's
        // layout and hover.
        prepare(partial);
        WhiteSpacePanel.start();
        WhiteSpacePanel.layers(partial);
        backdrop(g, width, height, now, partial);
        // The composited panel texture goes over the backdrop, the reticle and hint over it.
        g.nextStratum();
        // The composited panel texture covers the whole gui-scaled screen.
        g.blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, WhiteSpacePanel.ID, 0, 0, 0f, 0f, width, height, width, height);
        g.nextStratum();
        Font font = Minecraft.getInstance().font;
        drawReticle(g, width, height, now, partial);
        drawHint(g, font, width, height, now);
    }

    /** What the aim is on. */
    static String pick(int width, int height, float partial) {
        // Builds a fresh layout just for this query and leaves last unchanged.
        WhiteSpaceView view = new WhiteSpaceView(0, 0, width, height);
        return hit(build(view, WhiteSpace.clock + partial, partial), pointer(partial, width, height));
    }

    /** How far a layer's plane lies; everything but the popup layer recedes while a popup is open. */
    private static float reach(int layer, float now) {
        // Popup plane stays at its own depth; the others are pushed back by up to SEND_BACK.
        // Example: popup fully open, so easeInOutCubic(1) = 1 and layer 0 sits at 1.0 × 1.55 =
        // 1.55 × windowReach while layer 3 stays at 0.72.
        return WhiteSpace.windowReach * (layer == POPUP
                ? DEPTH[layer] : DEPTH[layer] * (1 + SEND_BACK * easeInOutCubic(infoAmount(now))));
    }

    /**
     * The aim mapped onto every layer's picking plane, in gui-scaled screen
     * coordinates of the window's frame (NaNs where the aim misses the plane).
     */
    private static float[][] pointer(float partial, int width, int height) {
        float[] v = WhiteSpace.view(partial);
        WhiteSpaceView s = new WhiteSpaceView(v[0], v[1], width, height);
        WhiteSpaceView w = new WhiteSpaceView(WhiteSpace.windowYaw, -WhiteSpace.windowPitch, width, height);
        float now = WhiteSpace.clock + partial;
        Vector3f eye = WhiteSpace.eye();
        // The view direction expressed in the window's frame: ad to its right, au up, bz toward
        // it.
        float ad = s.f.dot(w.r), au = s.f.dot(w.u), bz = s.f.dot(w.f);
        float[][] out = new float[LAYERS][];
        for (int layer = 0; layer < LAYERS; layer++) {
            // Ray distance from the eye to this layer's plane along the view direction.
            float t = (reach(layer, now) - eye.dot(w.f)) / bz;
            float zx = w.baseFocal / (BLOCKS * DEPTH[layer]);
            // Treated as a miss when the view runs nearly parallel to the plane or the plane lies
            // behind the eye; the NaNs make along and localOn return no point.
            boolean behind = bz < 0.05f || t <= 0;
            out[layer] = behind ? new float[]{Float.NaN, Float.NaN}
                    : new float[]{width * 0.5f + (eye.dot(w.r) + t * ad) * zx, height * 0.5f - (eye.dot(w.u) + t * au) * zx};
        }
        return out;
    }

    /**
     * One layer's plane as seen by the camera: the four corners' screen
     * offsets and their depth along the view, or null when the eye is past it.
     */
    static float[] corners(int layer, float partial) {
        Minecraft mc = Minecraft.getInstance();
        int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        float[] v = WhiteSpace.view(partial);
        WhiteSpaceView s = new WhiteSpaceView(v[0], v[1], width, height);
        WhiteSpaceView w = new WhiteSpaceView(WhiteSpace.windowYaw, -WhiteSpace.windowPitch, width, height);
        float t = reach(layer, WhiteSpace.clock + partial);
        Vector3f eye = WhiteSpace.eye();
        if (eye.dot(w.f) >= t) return null;
        // Half-size of the plane in world units; it undoes the zx scale used in pointer, so seen
        // head-on the plane's edges meet the screen's edges.
        float extx = width * 0.5f / w.baseFocal * BLOCKS * DEPTH[layer];
        float exty = height * 0.5f / w.baseFocal * BLOCKS * DEPTH[layer];
        float tanx = width * 0.5f / s.gameFocal, tany = height * 0.5f / s.gameFocal;
        float[] out = new float[16];
        for (int i = 0; i < 4; i++) {
            // Corner i takes the right side when bit 0 is set and the upper side when i ≥ 2, all
            // relative to the eye.
            Vector3f d = new Vector3f(w.f).mul(t)
                    .add(new Vector3f(w.r).mul((i & 1) == 0 ? -extx : extx))
                    .add(new Vector3f(w.u).mul(i < 2 ? -exty : exty))
                    .sub(eye);
            // Offsets are divided by the half-extent of the view, so a corner on the screen edge
            // reads ±1; y is negated so that down is positive. Slot 2 of each group of four is
            // left at zero.
            out[i * 4] = d.dot(s.r) / tanx;
            out[i * 4 + 1] = -d.dot(s.u) / tany;
            out[i * 4 + 3] = d.dot(s.f);
        }
        return out;
    }

    /** The view angles that put a layout point in the middle of the screen. */
    static float[] aim(Vector3f to) {
        Minecraft mc = Minecraft.getInstance();
        WhiteSpaceView w = new WhiteSpaceView(WhiteSpace.windowYaw, -WhiteSpace.windowPitch,
                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        float[] st = WhiteSpaceView.layout(to);
        // The layout point scaled to world units on a plane at windowReach, then normalised to a
        // direction.
        float fx = st[0] * w.unit / w.baseFocal * BLOCKS, fy = st[1] * w.unit / w.baseFocal * BLOCKS, fz = WhiteSpace.windowReach;
        float inv = 1f / (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        float[] p = w.place(new float[]{fx * inv, fy * inv, fz * inv});
        // Pitch is negated back, because the window frame is built with -windowPitch.
        return new float[]{p[0], -p[1]};
    }

    /** The last built plate with this id. */
    static WhiteSpaceView.Plate plate(String id) {
        // Linear scan of the last build; returns the first match, or null when no plate has the
        // id.
        for (WhiteSpaceView.Plate p : last)
            if (p.id.equals(id)) return p;
        return null;
    }

    /** Where the aim would put a slider's knob, 0-1 along its track. */
    static float sliderAt(String id, int width, int height, float partial) {
        WhiteSpaceView view = new WhiteSpaceView(0, 0, width, height);
        return along(build(view, WhiteSpace.clock + partial, partial), id, pointer(partial, width, height));
    }

    /** The aim along a slider's track, or NaN when it is off the plate's plane or the plate is missing. */
    private static float along(List<WhiteSpaceView.Plate> plates, String id, float[][] at) {
        for (WhiteSpaceView.Plate p : plates) {
            if (!p.id.equals(id)) continue;
            // Uses the aim on the plate's own layer plane, so a slider is picked where it is drawn
            // even while its layer is pushed back.
            float[] f = at[layer(p)];
            Vector2f l = p.local(f[0], f[1]);
            // Not clamped. Example: local x 78 gives (78 - 44) / 68 = 0.5; an aim left of the
            // track gives a negative value.
            return l == null ? Float.NaN : (l.x - TRACK_X) / TRACK_W;
        }
        return Float.NaN;
    }

    /** The aim in a plate's local coordinates. */
    private static Vector2f localOn(List<WhiteSpaceView.Plate> plates, String id, float[][] at) {
        for (WhiteSpaceView.Plate p : plates) {
            if (!p.id.equals(id)) continue;
            float[] f = at[layer(p)];
            // Returns null on a miss before calling local, so the colour picker never gets a point
            // built from NaN.
            return Float.isNaN(f[0]) ? null : p.local(f[0], f[1]);
        }
        return null;
    }

    static Vector2f localAt(String id, int width, int height, float partial) {
        WhiteSpaceView view = new WhiteSpaceView(0, 0, width, height);
        return localOn(build(view, WhiteSpace.clock + partial, partial), id,
                pointer(partial, width, height));
    }

    static float sliderPosition(String id) {
        Skill s = WhiteSpace.sliderSkill(id);
        return s != null && Tuning.power(s) != null ? position(s, sliderKind(id)) : 0f;
    }

    /** 0 power, 1 damage, 2 speed, 3 width - read off the id wherever the prefix stands. */
    private static int sliderKind(String id) {
        // Uses contains rather than startsWith because ids may carry "slider.prev:" or "apply." in
        // front. Anything without power, speed or width is damage. Example: "apply.speed:x" gives
        // 2.
        return id.contains("power:") ? 0 : id.contains("speed:") ? 2 : id.contains("width:") ? 3 : 1;
    }

    /** The sliders a tuned row shows. */
    private static String[] slidersOf(Skill skill) {
        // A skill without power sliders shows speed only. Because extraSliders subtracts three, it
        // is -2 for speed only and -1 for power and damage only.
        if (!skill.powerSliders()) return SLIDERS_SPEED;
        boolean wide = Tuning.width(skill) != null;
        return skill.speedSlider()
                ? (wide ? SLIDERS_WIDE : SLIDERS)
                : (wide ? SLIDERS_WIDE_NO_SPEED : SLIDERS_NO_SPEED);
    }

    /** How many more sliders a tuned row carries than the basic trio. */
    private static int extraSliders(Skill skill) {
        return slidersOf(skill).length - SLIDERS.length;
    }

    /** Where a slider's knob sits, 0-1. */
    private static float position(Skill skill, int kind) {
        // Power, speed and width ask their Power range to place the current value. Damage uses the
        // step index: with 5 steps, step 2 gives 2 / 4 = 0.5.
        return switch (kind) {
            case 0 -> Tuning.power(skill).position(SkillTuning.power(skill));
            case 2 -> Tuning.speed(skill).position(SkillTuning.speed(skill));
            case 3 -> Tuning.width(skill) == null ? 0f
                    : Tuning.width(skill).position(SkillTuning.width(skill));
            default -> Tuning.damageStep(skill, SkillTuning.damage(skill)) / (float) (Tuning.steps(skill).length - 1);
        };
    }

    /** A point along a slider's track, on the sphere. */
    static Vector3f sliderPoint(String id, float along) {
        WhiteSpaceView view = screenView();
        // Builds the layout one full tick ahead (clock + 1, partial 1) and returns the world point
        // at the given fraction along the track, halfway up the plate; null when the plate is
        // missing.
        for (WhiteSpaceView.Plate p : build(view, WhiteSpace.clock + 1, 1))
            if (p.id.equals(id)) return p.point(TRACK_X + along * TRACK_W, p.h * 0.5f);
        return null;
    }

    private static WhiteSpaceView screenView() {
        Minecraft mc = Minecraft.getInstance();
        return new WhiteSpaceView(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /** A plate's current centre on the sphere. */
    static Vector3f target(String id) {
        WhiteSpaceView view = screenView();
        List<WhiteSpaceView.Plate> plates = build(view, WhiteSpace.clock + 1, 1);
        for (WhiteSpaceView.Plate p : plates)
            if (p.id.equals(id)) return new Vector3f(p.centre);
        return null;
    }

    // ------------------------------------------------------------------ layout

    private static List<WhiteSpaceView.Plate> build(WhiteSpaceView view, float now, float partial) {
        Font font = Minecraft.getInstance().font;
        List<WhiteSpaceView.Plate> out = new ArrayList<>();
        WhiteSpace.State state = WhiteSpace.state;
        // t is time since the last state change; warp ramps 0 to 1 over 4 clock units of WARP_OUT,
        // and intro over 2 of SHATTER.
        float t = now - WhiteSpace.stateAt;
        float warp = state == WhiteSpace.State.WARP_OUT ? clamp(t / 4f) : 0;
        float intro = state == WhiteSpace.State.SHATTER ? clamp(t / 2f) : 0;
        float pane = WhiteSpace.pageAmount(now);
        // Main content fades out across the first half of a page opening: pane 0.5 already gives
        // 0. A fully open popup dims the rest to 0.55.
        float fade = (1 - intro) * clamp(1 - pane * 2);
        float dim = 1 - 0.45f * infoAmount(now);
        // push stays 0 here; every lift below subtracts it, so a non-zero value would move all
        // main plates back together.
        float push = 0;
        float con = WhiteSpaceView.R;

        // Must come before scrolling and WindowGeometry, which fit rows into room().
        band(view);
        float windowScroll = scrolling(partial);
        // The layout uses the interpolated scroll; scrolling built its own geometry at scroll 0
        // only to find the range.
        WindowGeometry w0 = WhiteSpace.open >= 0 ? new WindowGeometry(WhiteSpace.open, windowScroll) : null;
        float[] box = extent(font, w0);
        // The title sits 22 above the highest content. middleY is halfway between it and the
        // credit line at box[1] - 18.
        float titleY = box[0] + 22;
        middleY = (titleY + box[1] - 18) * 0.5f;

        // The title, one plate per codepoint.
        String titleNamespace = WhiteSpaceSource.titleNamespace(WhiteSpace.open >= 0 && WhiteSpace.open < WhiteSpace.ITEMS.size()
                ? WhiteSpace.ITEMS.get(WhiteSpace.open) : null);
        String title = SaoUi.spaced(Component.translatable(titleNamespace != null ? "gui." + titleNamespace + ".void.title"
                : "gui.rimulib.void.title").getString());
        // Starts half the title's width left of 0, so the glyphs come out centred. Each glyph
        // plate is centred at tr + gw/2 and tr then moves on by gw. Spaces move tr but get no
        // plate.
        float tr = -font.width(SaoUi.title(title)) * 0.5f;
        // Steps by codepoint so surrogate pairs stay together; c is a char index, so "title:" ids
        // skip a number after each pair.
        for (int c = 0; c < title.length(); c += Character.charCount(title.codePointAt(c))) {
            int cp = title.codePointAt(c);
            Component code = SaoUi.title(new String(Character.toChars(cp)));
            int gw = font.width(code);
            if (cp != ' ') {
                WhiteSpaceView.Plate tp = new WhiteSpaceView.Plate("title:" + c, WhiteSpaceView.onSphere(tr + gw * 0.5f, titleY, con), gw + 2, TITLE_H);
                tp.kind = TITLE;
                tp.ref = code;
                // Glyph c starts appearing at clock 7 + 0.35 c and is fully shown 3 later.
                tp.alpha = clamp((now - 7f - 0.35f * c) / 3f) * fade * dim * (1 - warp);
                tp.lift(-push);
                out.add(tp);
            }
            tr += gw;
        }

        // The rule under the title draws in piece by piece.
        float grow = clamp((now - 6f) / 8f) * RULE_PIECES;
        // grow runs 0 to 14 between clock 6 and 14. Piece k exists once grow > k, with content its
        // fill. Example clock 10: grow 7 builds pieces 0 to 6, piece 6 full, piece 7 not yet.
        for (int k = 0; k < RULE_PIECES && grow > k; k++) {
            float rx = ((k + 0.5f) - RULE_PIECES / 2f) * RULE_PIECE;
            WhiteSpaceView.Plate rp = new WhiteSpaceView.Plate("rule:" + k, WhiteSpaceView.onSphere(rx, titleY - 9f, con), RULE_PIECE, 6);
            rp.kind = RULE;
            rp.index = k;
            rp.content = clamp(grow - k);
            rp.alpha = 0.85f * fade * dim * (1 - warp);
            out.add(rp);
        }

        int items = WhiteSpace.ITEMS.size();
        for (int i = 0; i < items; i++) {
            // Button i starts at clock 8 + 0.6 i and takes 5 to arrive; before then it is not
            // built at all.
            float appear = clamp((now - 8f - 0.6f * i) / 5f);
            if (appear <= 0) continue;
            String id = "item:" + WhiteSpace.set(i).id.getPath();
            // On warp out the last button goes first; each earlier one starts 0.25 later and takes
            // 2.
            float lose = state == WhiteSpace.State.WARP_OUT
                    ? clamp((t - (items - 1 - i) * 0.25f) / 2f) : 0;
            float spring = WhiteSpace.spring(id, partial);
            WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(COLUMN_X, top() - PITCH * i, con), BUTTON_SIZE, BUTTON_SIZE);
            p.kind = BUTTON;
            p.index = i;
            p.round = true;
            // Clickable only past 60% of its entrance.
            p.interactive = appear > 0.6f;
            float grow2 = easeOutBack(appear);
            // Scale rises from 0.4 with the easeOutBack overshoot, then shrinks to 0 as lose
            // reaches 1.
            p.sx = p.sy = Mth.lerp(grow2, 0.4f, 1) * (1 - easeInCubic(lose));
            p.alpha = clamp(appear * 3) * fade * dim * (1 - lose);
            // Hover brings it forward, gold (opened) brings it forward, a newly arriving button
            // starts 0.25 back, and a press pushes it back.
            p.lift(HOVER_LIFT * spring + OPEN_LIFT * goldness(i, now) - 0.25f * (1 - easeOutCubic(appear))
                    - push - press(id, now));
            out.add(p);

            // A name label for a hovered button that is not the open one; its right edge sits at x
            // -36, left of the column. All labels share the id "label".
            if (spring > 0.02f && i != WhiteSpace.open) {
                Component name = SaoUi.caption(WhiteSpace.STACKS.get(i).getHoverName());
                int pw = font.width(name) + 14;
                // pw is the caption width plus 14 padding; the centre is placed so the right edge
                // stays fixed whatever the name's length.
                WhiteSpaceView.Plate l = new WhiteSpaceView.Plate("label", WhiteSpaceView.onSphere(-36f - pw * 0.5f, top() - PITCH * i, con), pw, 14);
                l.kind = LABEL;
                l.ref = name;
                l.alpha = spring * fade;
                l.lift(HOVER_LIFT * spring + 0.06f);
                out.add(l);
            }
        }

        int open = WhiteSpace.open, prev = WhiteSpace.prev;
        // After switching items, the old panel and its rows retract for 4 clock units, with scroll
        // reset to 0.
        if (prev >= 0 && prev != open) {
            float since = now - WhiteSpace.prevAt;
            if (since < 4) {
                float retract = 1 - clamp(since / 4f);
                panel(out, font, prev, retract, retract, fade * dim, push, warp, "panel:prev");
                // A null prefix makes these "skill.prev:" rows that never take input.
                rows(out, new WindowGeometry(prev, 0), null, retract, fade * dim, push, warp, now, partial);
            }
        }

        if (open >= 0) {
            // The panel unfolds from 1 to 7 after contentAt; its contents rise from 4 to 7.
            float unfold = clamp((now - WhiteSpace.contentAt - 1f) / 6f);
            float rise = clamp((now - WhiteSpace.contentAt - 4f) / 3f);
            panel(out, font, open, unfold, rise, fade * dim, push, warp, "panel");
            configButton(out, font, open, now, fade * dim, push, warp, partial);
            filmSwitch(out, font, open, now, fade * dim, push, warp, partial);
            WhiteSpaceView.Plate notch = new WhiteSpaceView.Plate("notch", WhiteSpaceView.onSphere(0, top() - PITCH * open, con), 6, 10);
            notch.kind = NOTCH;
            notch.alpha = clamp((now - WhiteSpace.contentAt - 1f) / 3f) * fade * dim * (1 - warp);
            notch.lift(-push);
            out.add(notch);

            // The "skill:" prefix makes rows live; the -1 retract is ignored when a prefix is
            // given.
            rows(out, w0, "skill:", -1, fade * dim, push, warp, now, partial);
            // The scrollbar shows only when the rows do not fit.
            if (WhiteSpace.maxScroll > 0) {
                // maxScroll was set by scrolling earlier in this build.
                float a = clamp((now - WhiteSpace.contentAt - 2f) / 5f);
                scrollBar(out, w0, clamp(a * 2.5f) * fade * dim * (1 - warp));
            }
        }

        // The credit line below everything else.
        Component notice = credit();
        // No credit plate at all when nothing is credited.
        WhiteSpaceView.Plate cr = notice == null ? null : new WhiteSpaceView.Plate("credit", WhiteSpaceView.onSphere(0, box[1] - 18, con), font.width(notice) + 16, 14);
        if (cr != null) {
            cr.kind = CREDIT;
            cr.ref = notice;
            cr.alpha = clamp((now - 13f - 6f) / 6f) * fade * dim * (1 - warp);
            cr.lift(-push);
            out.add(cr);
        }

        // Page plates fade in over the second half of the opening: pane 0.75 gives 0.5.
        if (pane > 0) WhiteSpacePage.build(out, font, clamp(pane * 2 - 1), 1 - intro, warp, now, partial);

        // Runs after the main plates so its tuck moves all of them; plates added later (info,
        // colour picker) and the window controls it adds itself are not tucked.
        window(out, font, titleY, pane, now, (1 - intro) * (1 - warp), partial);

        // A closing info window and a new one can both be on screen; the closing one is added
        // first.
        if (WhiteSpace.closing != null) info(out, font, WhiteSpace.closing, now, fade, warp, partial);
        if (WhiteSpace.info != null) info(out, font, WhiteSpace.info, now, fade, warp, partial);
        WhiteSpaceColor.build(out, middleY, now, fade, warp, partial);

        // Projection comes last, after the tuck has moved centres.
        for (WhiteSpaceView.Plate p : out) view.project(p);
        return out;
    }

    /**
     * Tucks the whole layout toward the centre while the window is being
     * minimised, and adds the grab dot, the logs button and the minimised pill.
     */
    private static void window(List<WhiteSpaceView.Plate> out, Font font, float titleY, float pane,
                               float now, float alpha, float partial) {
        // tuck is how far minimising has gone, 0 to 1; e is its eased form.
        float tuck = WhiteSpace.tucked(now);
        float e = easeInOutCubic(tuck);
        float con = WhiteSpaceView.R;
        if (tuck > 0) {
            // Plates shrink toward 12% of their size and are faded out by the time tuck reaches
            // 0.625.
            float shrink = Mth.lerp(e, 1, 0.12f), fade = clamp(1 - tuck * 1.6f);
            for (WhiteSpaceView.Plate q : out) {
                float[] f = WhiteSpaceView.layout(q.centre);
                // Pulls each plate's layout position toward the middle while keeping its distance
                // from E0, so depth is kept. Example: e = 0.5 moves (100, 40) to (50, 20).
                q.centre.set(WhiteSpaceView.onSphere(f[0] * (1 - e), f[1] * (1 - e), q.centre.distance(WhiteSpaceView.E0)));
                // Only free plates shrink; plates riding another (on set) keep their size.
                if (q.on == null) { q.sx *= shrink; q.sy *= shrink; }
                q.alpha *= fade;
            }
        }
        // Window controls fade in from clock 10 over 5, times the caller's alpha.
        float free = clamp((now - 10f) / 5f) * alpha;
        float unfurl = Mth.lerp(pane, titleY, 148f);
        // The dot line sits DOT_RISE above the title, moves up to 148 + 21 as a page opens, and
        // eases to y 23 as the window tucks.
        float lineY = Mth.lerp(e, unfurl + DOT_RISE, 23f);
        WhiteSpaceView.Plate dot = new WhiteSpaceView.Plate("window:grab", WhiteSpaceView.onSphere(0, lineY, con), 22, 16);
        dot.kind = GRAB_DOT;
        dot.alpha = free;
        dot.interactive = free > 0.6f;
        dot.lift(0.02f);
        out.add(dot);
        // The logs button, only while a log server is available.
        if (LogServer.url() != null) {
            // Shown only while a log server URL exists; it fades with the tuck and takes no input
            // while minimised.
            Component word = SaoUi.caption(Component.translatable("gui.rimulib.void.logs"));
            WhiteSpaceView.Plate lp = new WhiteSpaceView.Plate("window:logs",
                    WhiteSpaceView.onSphere(LOGS_X, lineY, con), font.width(word) + 14, 14);
            lp.kind = LOGS;
            lp.ref = word;
            lp.alpha = free * (1 - e);
            lp.interactive = lp.alpha > 0.6f && !WhiteSpace.minimized;
            float spring = WhiteSpace.spring("window:logs", partial);
            lp.lift(0.02f + 0.05f * spring - press("window:logs", now));
            out.add(lp);
        }

        // The pill exists only while tucking with an item open, fading in over the second half of
        // the tuck.
        if (tuck > 0 && WhiteSpace.open >= 0) {
            Component name = SaoUi.text(WhiteSpace.STACKS.get(WhiteSpace.open).getHoverName());
            WhiteSpaceView.Plate pill = new WhiteSpaceView.Plate("window:pill", WhiteSpaceView.onSphere(0, 0, con),
                    font.width(name) + 16 + 24, WINDOW_PILL_H);
            pill.kind = WINDOW_PILL;
            pill.ref = name;
            pill.alpha = clamp(tuck * 2 - 1) * alpha;
            // Clickable once minimised and more than 60% tucked.
            pill.interactive = WhiteSpace.minimized && tuck > 0.6f;
            float spring = WhiteSpace.spring("window:pill", partial);
            pill.lift(0.05f * spring - press("window:pill", now));
            out.add(pill);
        }
    }

    private static void drawGrabDot(GuiGraphicsExtractor g, WhiteSpaceView.Plate p, float partial) {
        // Grabbing forces the full size; the dot grows from 6 to 8 as it is hovered and turns gold
        // while held.
        float spring = WhiteSpace.grabbed ? 1 : WhiteSpace.spring(p.id, partial);
        int d = 6 + Math.round(2 * spring);
        int dx = (p.w - d) / 2, dy = (p.h - d) / 2;
        SaoUi.shadow(g, dx, dy + 1, d, d, 0x1A2230, 0.35f * p.alpha, 3, false);
        SaoUi.disc(g, dx, dy, d, WhiteSpace.grabbed ? 0xF4B63F : 0xFFFFFF, p.alpha, 0);
    }

    private static void drawLogs(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha, spring = WhiteSpace.spring(p.id, partial);
        int dw = p.w, dh = p.h;
        SaoUi.shadow(g, 0, 2, dw, dh, 0x1A2230, 0.12f * a, 3, false);
        SaoUi.plate(g, 0, 0, dw, dh, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 3, true);
        if (a > 0.02f) {
            // Text turns darker once hover passes halfway.
            Component word = (Component) p.ref;
            g.text(font, word, (dw - font.width(word)) / 2, 4,
                    SaoUi.argb(a, spring > 0.5f ? 0x3B4048 : 0x8A9099), false);
        }
    }

    /** The minimised pill: the open item and its name. */
    private static void drawWindowPill(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float spring = WhiteSpace.spring(p.id, partial);
        int dw = p.w, dh = p.h;
        SaoUi.shadow(g, 0, 2, dw, dh, 0x1A2230, 0.2f * a, 3, false);
        SaoUi.plate(g, 0, 0, dw, dh, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 3, true);
        // The item icon appears only once the pill is half visible; the name starts at x 29, right
        // of the icon.
        if (a > 0.5f) g.item(WhiteSpace.STACKS.get(WhiteSpace.open), 7, 4);
        if (a > 0.02f)
            g.text(font, (Component) p.ref, 29, 8, SaoUi.argb(a, 0x3B4048), false);
    }

    /** The hint for the window controls, or null when none is aimed at. */
    private static Component windowHint() {
        // A grabbed window counts as aiming at the grab dot even after the aim leaves it. The pill
        // and the dot share one hint.
        String on = WhiteSpace.grabbed ? "window:grab" : WhiteSpace.hovered;
        if ("window:logs".equals(on)) return Component.translatable("gui.rimulib.void.logs_hint");
        return "window:grab".equals(on) || "window:pill".equals(on)
                ? Component.translatable("gui.rimulib.void.window_grab") : null;
    }

    // --------------------------------------------------------------- column

    /** Height of the first button's centre; the column is centred on COLUMN_Y. */
    private static float top() {
        // Centres the column on COLUMN_Y. Example with 4 items: -21 + 13 × 3 = 18, so buttons sit
        // at 18, -8, -34 and -60.
        return COLUMN_Y + PITCH * 0.5f * (WhiteSpace.ITEMS.size() - 1);
    }

    /** Top and bottom of everything under the title. */
    private static float[] extent(Font font, WindowGeometry w) {
        int n = WhiteSpace.ITEMS.size();
        // Span of the button column, from the first button's top to the last one's bottom.
        float hi = top() + BUTTON_SIZE * 0.5f, lo = top() - PITCH * (n - 1) - BUTTON_SIZE * 0.5f;
        int open = WhiteSpace.open;
        if (open >= 0) {
            int h = panelBody(null, font, open, 1, 1);
            float yOpen = top() - PITCH * open;
            float yc = panelY(yOpen, h);
            // With an item open, the span grows to cover the list window and the panel with its
            // config button above and switches below; w is never null here, since build makes w0
            // whenever an item is open.
            hi = Math.max(hi, w.top);
            lo = Math.min(lo, w.top - w.height);
            hi = Math.max(hi, yc + h * 0.5f + above());
            lo = Math.min(lo, yc - h * 0.5f - switches());
        }
        return new float[]{hi, lo};
    }

    /** The open panel's centre: level with its button, kept inside the band with its switches and config button. */
    private static float panelY(float yOpen, int h) {
        // Keeps the panel and what hangs off it between y -175 and 133.
        return Mth.clamp(yOpen, -175f + h * 0.5f + switches(), 133f - h * 0.5f - above());
    }

    /** Room the config button takes above the panel. */
    private static float above() {
        // 22 of room when the open item has a config page, else none.
        return WhiteSpace.config(WhiteSpace.open) == null ? 0 : 8 + 14;
    }

    /** The config button above the open panel, when the item has a config page. */
    private static void configButton(List<WhiteSpaceView.Plate> out, Font font, int item,
                                     float now, float ga, float push, float fold, float partial) {
        // Appears from 6 after contentAt over 4, and only for items with a config page.
        float t = clamp((now - WhiteSpace.contentAt - 6f) / 4f);
        if (t <= 0 || WhiteSpace.config(item) == null) return;
        int h = panelBody(null, font, item, 1, 1);
        float y = top() - PITCH * item;
        float cy = panelY(y, h);
        String id = "config";
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX,
                        cy + h * 0.5f + SWITCH_GAP + 8, WhiteSpaceView.R), PANEL_W, CONFIG_H);
        p.kind = CONFIG;
        p.pivotY = CONFIG_H;
        p.sy = easeOutCubic(t) * (1 - easeInCubic(fold));
        p.alpha = clamp(t * 2.5f) * ga * (1 - fold);
        p.interactive = t > 0.6f;
        float spring = WhiteSpace.spring(id, partial);
        p.lift(OPEN_LIFT * spring - push - press(id, now));
        out.add(p);
    }

    /** Room the switches take below the panel: cutscenes, the item's own toggle, photosensitive and the open sub-switches. */
    private static float switches() {
        boolean party = WhiteSpace.everyone(WhiteSpace.open), legacy = WhiteSpace.legacy(WhiteSpace.open);
        // switches() uses the fully advanced open amount (partial 1) while filmSwitch uses the
        // interpolated one, so the reserved room can lead the drawn switches by a frame.
        int caps = (party ? 1 : 0) + (legacy ? 1 : 0);
        float open = caps > 0 ? WhiteSpace.everyoneOpen(1) : 0;
        float own = WhiteSpace.toggle(WhiteSpace.open) != null ? SWITCH_H + SUB_GAP : 0;
        float photo = SWITCH_H + SUB_GAP;
        // Example with no toggle and no sub-switches: 6 + 16 + 0 + 19 = 41. With a toggle and both
        // sub-switches fully open: 6 + 16 + 19 + 19 + 2 × 19 = 98.
        return SWITCH_GAP + SWITCH_H + own + photo + open * caps * (SWITCH_H + SUB_GAP);
    }

    /**
     * The switches under the open panel: cutscenes, its sub-switches when
     * open, the item's own toggle and photosensitive mode.
     */
    private static void filmSwitch(List<WhiteSpaceView.Plate> out, Font font, int item, float now, float ga,
                                   float push, float fold, float partial) {
        float t = clamp((now - WhiteSpace.contentAt - 6f) / 4f);
        if (t <= 0) return;
        int h = panelBody(null, font, item, 1, 1);
        float y = top() - PITCH * item;
        float cy = panelY(y, h);
        // The cutscenes switch sits 14 below the panel's bottom edge; the rest stack below it.
        String id = "switch:cutscenes";
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX, cy - h * 0.5f - SWITCH_GAP - 8, WhiteSpaceView.R),
                PANEL_W, SWITCH_H);
        p.kind = SWITCH;
        p.pivotY = 0;
        p.sy = easeOutCubic(t) * (1 - easeInCubic(fold));
        p.alpha = clamp(t * 2.5f) * ga * (1 - fold);
        p.interactive = t > 0.6f;
        float spring = WhiteSpace.spring(id, partial);
        p.lift(OPEN_LIFT * spring - push - press(id, now));
        out.add(p);
        boolean party = WhiteSpace.everyone(item), legacy = WhiteSpace.legacy(item);
        // open is 0 when the item has neither sub-switch.
        float open = party || legacy ? WhiteSpace.everyoneOpen(partial) : 0;
        WhiteSpaceSource toggle = WhiteSpace.toggle(item);
        if (toggle != null) {
            String tid = "switch:toggle";
            // The toggle moves down one step, plus one more step per sub-switch scaled by open.
            // Example: one sub-switch at open 0.5 gives (1 + 0.5) × 19 = 28.5 below the cutscenes
            // switch.
            int above = (party ? 1 : 0) + (legacy ? 1 : 0);
            WhiteSpaceView.Plate t2 = new WhiteSpaceView.Plate(tid,
                    WhiteSpaceView.onSphere(PANEL_CX,
                            cy - h * 0.5f - SWITCH_GAP - 8 - (1 + open * above) * (SWITCH_H + SUB_GAP), WhiteSpaceView.R), PANEL_W, SWITCH_H);
            t2.kind = SWITCH;
            t2.pivotY = 0;
            t2.sy = p.sy;
            t2.alpha = p.alpha;
            t2.interactive = p.interactive;
            t2.lift(OPEN_LIFT * WhiteSpace.spring(tid, partial) - push - press(tid, now));
            out.add(t2);
        }
        String pid = "switch:photo";
        // Photosensitive comes after the cutscenes switch and the toggle, when there is one, then
        // after the opened sub-switches: with a toggle and one sub-switch at 0.5, (2 + 0.5) × 19 =
        // 47.5.
        int below = 1 + (toggle != null ? 1 : 0);
        int above = (party ? 1 : 0) + (legacy ? 1 : 0);
        WhiteSpaceView.Plate ph = new WhiteSpaceView.Plate(pid,
                WhiteSpaceView.onSphere(PANEL_CX,
                        cy - h * 0.5f - SWITCH_GAP - 8 - (below + open * above) * (SWITCH_H + SUB_GAP), WhiteSpaceView.R), PANEL_W, SWITCH_H);
        ph.kind = SWITCH;
        ph.pivotY = 0;
        ph.sy = p.sy;
        ph.alpha = p.alpha;
        ph.interactive = p.interactive;
        ph.lift(OPEN_LIFT * WhiteSpace.spring(pid, partial) - push - press(pid, now));
        out.add(ph);
        // Sub-switches are built only once the group is visibly open.
        if (open <= 0.01f) return;
        int above2 = 1;
        // The everyone switch takes row 1; legacy takes row 2 when everyone is present, else row
        // 1.
        if (party) out.add(subSwitch("switch:everyone", above2++, cy, h, t, open, ga, push, fold, now, partial));
        if (legacy) out.add(subSwitch("switch:legacy", above2, cy, h, t, open, ga, push, fold, now, partial));
    }

    /** A sub-switch {@code row} slots below the cutscenes switch, indented and shown while the group is open. */
    private static WhiteSpaceView.Plate subSwitch(String id, int row, float cy, int h,
                                                  float t, float open, float ga, float push, float fold,
                                                  float now, float partial) {
        // Indented by BRANCH: the centre moves 7 right and the width shrinks by 14, so the right
        // edge lines up with the parent's.
        WhiteSpaceView.Plate sub = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX + BRANCH / 2f, cy - h * 0.5f - SWITCH_GAP - 8
                        - row * (SWITCH_H + SUB_GAP), WhiteSpaceView.R), PANEL_W - BRANCH, SWITCH_H);
        sub.kind = SWITCH;
        sub.pivotY = 0;
        sub.sy = easeOutCubic(t) * easeOutCubic(open) * (1 - easeInCubic(fold));
        // Starts to show once open passes about 0.19 (0.3 / 1.6), and is fully shown by about
        // 0.81.
        sub.alpha = clamp(t * 2.5f) * clamp(open * 1.6f - 0.3f) * ga * (1 - fold);
        // Takes input only when both the switch and its group are more than 60% in.
        sub.interactive = t > 0.6f && open > 0.6f;
        float spring = WhiteSpace.spring(id, partial);
        sub.lift(OPEN_LIFT * spring - push - press(id, now));
        return sub;
    }

    /** A switch row: label, state word and a sliding knob; sub-switches get a branch line. */
    private static void drawSwitch(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float spring = WhiteSpace.spring(p.id, partial);
        // The id decides which setting a switch reads, since every switch shares the SWITCH kind.
        boolean toggle = p.id.equals("switch:toggle");
        boolean photosensitive = p.id.equals("switch:photo");
        WhiteSpaceSource via = toggle ? WhiteSpace.toggle(WhiteSpace.open) : null;
        // A toggle switch whose item no longer has a toggle draws nothing.
        if (toggle && via == null) return;
        boolean everyone = p.id.equals("switch:everyone");
        boolean legacy = p.id.equals("switch:legacy");
        // Toggle and photosensitive switches always work; the cutscene switches only work when the
        // open item films.
        boolean filming = toggle || photosensitive || WhiteSpace.films(WhiteSpace.open);
        boolean on = filming && (photosensitive ? Photosensitive.on()
                : toggle ? via.toggleGet.getAsBoolean()
                : legacy ? CutsceneDirector.legacy()
                : everyone ? CutsceneDirector.everyoneSet() : CutsceneDirector.enabled());
        // cap is the animated knob position, 0 off to 1 on, taken from the motion value that
        // belongs to this switch.
        float cap = !filming ? 0
                : photosensitive ? WhiteSpace.photoMotion(partial)
                : toggle ? WhiteSpace.toggleMotion(partial)
                : legacy ? WhiteSpace.legacyMotion(partial)
                : everyone ? WhiteSpace.everyoneMotion(partial) : WhiteSpace.switchMotion(partial);
        // No hover glow on a switch that cannot be used.
        spring = filming ? spring : 0;
        // Branch line tying a sub-switch to the one above it.
        if (everyone || legacy) {
            // Drawn in the indent left of the plate. The legacy switch, or everyone when no legacy
            // switch follows, ends its line at the middle; otherwise the line runs the full height
            // to meet the next switch.
            if (a > 0.02f) {
                boolean last = legacy || !WhiteSpace.legacy(WhiteSpace.open);
                int ink = SaoUi.argb(a * 0.8f, 0xDDE2EA);
                int x = -7, mid = Math.round(p.h * 0.5f);
                g.fill(x, -3, x + 1, last ? mid + 1 : Math.round(p.h), ink);
                g.fill(x + 1, mid, -1, mid + 1, ink);
            }
        }
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 1, true);
        if (!filming) {
            if (a > 0.02f) {
                String line = Component.translatable("gui.rimulib.void.cutscenes")
                        .getString() + " \u00b7 " + Component.translatable("gui.rimulib.void.under_development").getString();
                g.text(font, fit(font, line, p.w - 16, true), 8, 5,
                        SaoUi.argb(a, 0x8A9099), false);
            }
            return;
        }
        // The track is 22 wide and ends 8 from the plate's right edge; the knob slides 12 across
        // it as cap goes 0 to 1.
        int tx = p.w - 30;
        SaoUi.plate(g, tx, 3, 22, 10, SaoUi.mix(0xEEF0F3, 0xF4B63F, cap), a, 3, true);
        int dotX = tx + 1 + Math.round(12 * cap);
        SaoUi.disc(g, dotX, 4, 8, 0xFBFBFC, a, 4);
        SaoUi.disc(g, dotX, 4, 8, SaoUi.mix(0xC9CED6, 0xF4B63F, spring), a, 1);
        if (a > 0.02f) {
            Component name = SaoUi.caption(Component.translatable(photosensitive ? "gui.rimulib.void.photosensitive"
                    : toggle ? via.toggleName
                    : legacy ? "gui.rimulib.void.cutscenes_legacy"
                    : everyone ? "gui.rimulib.void.cutscenes_everyone" : "gui.rimulib.void.cutscenes"));
            g.text(font, name, 8, 5, SaoUi.argb(a, 0x3B4048), false);
            Component state = SaoUi.caption(Component.translatable(on ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            // Sub-switches show no on/off word, only the knob.
            if (!everyone && !legacy)
                g.text(font, state, tx - 4 - font.width(state), 5, SaoUi.argb(a, on ? 0x3B4048 : 0x8A9099), false);
        }
    }

    // ------------------------------------------------------------------ rows

    /** Whether a row shows its sliders: a tunable skill that is selected. */
    private static boolean tuned(Skill skill) {
        // Tuned rows need a power range and must be the selected skill of their set.
        return Tuning.power(skill) != null && ClientSkills.selected(SkillSet.of(skill)) == skill;
    }

    /** The distance from this row's top to the next one's. */
    private static int pitch(Skill skill) {
        // Example: a skill with power, width, damage and speed gives 64 + 1 × 12 = 76; speed only
        // gives 64 - 2 × 12 = 40.
        return tuned(skill) ? TUNED_PITCH + extraSliders(skill) * SLIDER_STEP : ROW_PITCH;
    }

    /** The height the sliders add under a tuned row. */
    private static float tail(Skill skill) {
        return tuned(skill) ? SLIDER_TAIL + extraSliders(skill) * SLIDER_STEP : 0;
    }

    private static float room() {
        // Valid only after band has run in the current or an earlier build.
        return topEdge - bottomEdge;
    }

    /** The vertical band the list may use, narrowed evenly to {@link #roomOverride} when set. */
    private static void band(WhiteSpaceView view) {
        // Top margin 41; the bottom margin adds a term from view.focal to a fixed 28.
        float half = 205.88235f;
        topEdge = half - 41f;
        float hint = 16f / (view.focal * (float) Math.tan(Math.toRadians(0.17f)));
        bottomEdge = -half + hint + 28f;
        // Example: a full band of 300 with roomOverride 200 gives slack 50, taken off both ends.
        if (!Float.isNaN(roomOverride)) {
            float slack = Math.max(0, (topEdge - bottomEdge - roomOverride) * 0.5f);
            topEdge -= slack;
            bottomEdge += slack;
        }
    }

    /** Clamps the list scroll to the open item's range, applies a pending reveal, and returns the interpolated scroll. */
    private static float scrolling(float partial) {
        // The range comes from a geometry at scroll 0. All three scroll fields are clamped, so a
        // shorter list never leaves a scroll past its end.
        WindowGeometry w0 = WhiteSpace.open >= 0 ? new WindowGeometry(WhiteSpace.open, 0) : null;
        float most = w0 == null ? 0 : w0.maxScroll();
        WhiteSpace.maxScroll = most;
        WhiteSpace.listScroll = Mth.clamp(WhiteSpace.listScroll, 0, most);
        WhiteSpace.listScrollO = Mth.clamp(WhiteSpace.listScrollO, 0, most);
        WhiteSpace.listScrollTo = Mth.clamp(WhiteSpace.listScrollTo, 0, most);
        // A reveal request is used up only when the list can scroll; otherwise it stays pending.
        if (WhiteSpace.revealSelected && most > 0) {
            WhiteSpace.revealSelected = false;
            reveal(w0);
        }
        // Blends the previous and current tick's scroll for smooth motion.
        return Mth.lerp(partial, WhiteSpace.listScrollO, WhiteSpace.listScroll);
    }

    /** Scrolls so the selected row is in view, with as many rows above it as fit. */
    private static void reveal(WindowGeometry w) {
        SkillSet set = WhiteSpace.set(w.item);
        // Only a carried item has a selected row to reveal.
        Skill held = WhiteSpace.carried[w.item] ? ClientSkills.selected(set) : null;
        int j = held == null ? -1 : w.list.indexOf(held);
        if (j < 0) return;
        // Picks the first row k such that rows k to j fit in room(). Example: starts 0, 26, 52,
        // 78, ends 22, 48, 74, 100, room 60, j = 3: k = 0 gives 100, k = 1 gives 74, k = 2 gives
        // 48, which fits, so scroll is 52.
        int k = 0;
        while (k < j && w.ends[j] - w.starts[k] > room()) k++;
        // All three scroll values are set, so the jump happens without animation.
        WhiteSpace.listScrollTo = w.starts[k];
        WhiteSpace.listScrollO = w.starts[k];
        WhiteSpace.listScroll = w.starts[k];
    }

    /**
     * The open item's list: where each row group starts and ends, how far it
     * can scroll, and the visible window at a given scroll.
     */
    private static final class WindowGeometry {
        final int item;
        final List<Skill> list;
        final float[] starts, ends;
        final int last;
        final float scroll, top, height;

        WindowGeometry(int item, float scroll) {
            this.item = item;
            this.list = LockedSkill.rows(WhiteSpace.set(item));
            int n = list.size();
            starts = new float[n];
            ends = new float[n];
            for (int j = 0; j < n; j++) {
                // Each group starts one pitch after the previous one, and a tuned row's pitch
                // includes its sliders.
                starts[j] = j == 0 ? 0 : starts[j - 1] + pitch(list.get(j - 1));
                // A group ends after its row and any slider tail.
                ends[j] = starts[j] + ROW_H + tail(list.get(j));
            }
            int k = 0;
            while (k < n - 1 && ends[n - 1] - starts[k] > room()) k++;
            // last is the first group from which everything to the end fits; its start is the
            // largest scroll. In the reveal example, last is 2 and max scroll is 52.
            last = k;
            this.scroll = Mth.clamp(scroll, 0, starts[last]);
            // The window's height covers the whole groups in view, blended between steps.
            int at = at(this.scroll);
            // Between two scroll stops the window's height is blended from the height at one stop
            // to the height at the next, so it resizes smoothly while scrolling.
            height = at == last ? windowAt(at)
                    : Mth.lerp((this.scroll - starts[at]) / (starts[at + 1] - starts[at]), windowAt(at), windowAt(at + 1));
            // Centred on the open button, then clamped so that top is at most topEdge and top -
            // height is at least bottomEdge.
            top = Mth.clamp(top() - PITCH * item + height * 0.5f,
                    bottomEdge + height, topEdge);
        }

        float maxScroll() {
            return starts[last];
        }

        float reach() {
            return ends[ends.length - 1];
        }

        float groupTop(int j) {
            // Layout y of group j's top; at scroll 0, group 0's top is the window top.
            return top - (starts[j] - scroll);
        }

        float fade(int j) {
            float gt = groupTop(j);
            float gb = gt - (ends[j] - starts[j]);
            // How far the group pokes above the top or below the bottom; it is fully faded at 12
            // outside. Example: 6 outside gives 0.5.
            float out = Math.max(0, gt - top) + Math.max(0, top - height - gb);
            return clamp(1 - out / GROUP_FADE);
        }

        /** The height of the whole groups that fit from group {@code k} on. */
        private float windowAt(int k) {
            // At least group k's own height, then grown while whole later groups still fit in
            // room().
            float h = ends[k] - starts[k];
            for (int j = k + 1; j < ends.length && ends[j] - starts[k] <= room(); j++) {
                h = ends[j] - starts[k];
            }
            return h;
        }

        private int at(float s) {
            // Last group whose start is at or before s, capped at last.
            int k = 0;
            while (k < last && starts[k + 1] <= s) k++;
            return k;
        }
    }

    /** The scroll position {@code groups} whole groups from the one at {@code from}. */
    static float scrollTo(float from, int groups) {
        if (WhiteSpace.open < 0) return 0;
        WindowGeometry w = new WindowGeometry(WhiteSpace.open, from);
        // Example: from inside group 1, two groups on gives starts[3], clamped to the last scroll
        // stop. Returns 0 with no item open.
        return w.starts[Mth.clamp(w.at(from) + groups, 0, w.last)];
    }

    /** Whole groups that fit in view from {@code from}, at least one. */
    static int pageGroups(float from) {
        if (WhiteSpace.open < 0) return 1;
        WindowGeometry w = new WindowGeometry(WhiteSpace.open, from);
        // Counts how many whole groups fit from the current one; it is always at least one, so a
        // page step never stalls.
        int k = w.at(from), d = 1;
        while (k + d < w.ends.length && w.ends[k + d] - w.starts[k] <= room()) {
            d++;
        }
        return d;
    }

    // ---------------------------------------------------------------- panel

    private static void panel(List<WhiteSpaceView.Plate> out, Font font, int item, float unfold, float content,
                              float alpha, float push, float fold, String id) {
        if (unfold <= 0) return;
        // Measured with a null graphics, so the height matches what drawPanel will draw.
        int h = panelBody(null, font, item, 1, 1);
        float yOpen = top() - PITCH * item;
        float cy = panelY(yOpen, h);
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX, cy, WhiteSpaceView.R), PANEL_W, h);
        p.kind = PANEL;
        p.index = item;
        p.pivotY = 0;
        // Unfolds vertically from pivot y 0 and collapses as fold rises; content is scaled by fold
        // as well.
        p.sy = easeOutCubic(unfold) * (1 - easeInCubic(fold));
        p.alpha = clamp(unfold * 3) * alpha * (1 - fold);
        p.content = content * (1 - fold);
        p.lift(-push);
        out.add(p);
    }

    private static void drawPanel(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        float a = p.alpha;
        SkillSet set = WhiteSpace.set(p.index);
        SaoUi.shadow(g, 0, 4, p.w, p.h, 0x1A2230, 0.16f * a, 1, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 1, true);
        // A 2-high accent strip along the top, inset 3 from each side.
        SaoUi.plate(g, 3, 0, p.w - 6, 2, set.accent, a, 0, false);
        panelBody(g, font, p.index, a, p.content);
    }

    /** Wraps a name word by word, each word letter-spaced. */
    private static List<FormattedCharSequence> spacedLines(Font font, String s, int max) {
        List<FormattedCharSequence> out = new ArrayList<>();
        String line = "";
        // Words are letter-spaced and joined with three spaces. A single word wider than max still
        // gets its own line, since a break needs a non-empty line.
        for (String word : s.trim().split(" +")) {
            String next = SaoUi.spaced(word);
            String joined = line.isEmpty() ? next : line + "   " + next;
            if (!line.isEmpty() && font.width(SaoUi.text(joined)) > max) {
                out.add(SaoUi.text(line).getVisualOrderText());
                line = next;
            } else {
                line = joined;
            }
        }
        if (!line.isEmpty()) out.add(SaoUi.text(line).getVisualOrderText());
        return out;
    }

    private static void drawScrollPiece(GuiGraphicsExtractor g, WhiteSpaceView.Plate p) {
        float[] at = (float[]) p.ref;
        float a = p.alpha;
        // The track, dim, and the part of the thumb inside this piece, in the accent.
        g.fill(1, 0, 3, p.h, SaoUi.argb(0.35f * a, 0xC9CED6));
        // ref holds piece top, piece bottom, thumb top and thumb bottom in layout y, up positive;
        // hi and lo are their overlap. Local y counts down from the piece top. Example: piece 100
        // to 84, thumb 90 to 60 gives a fill from 10 to 16.
        float hi = Math.min(at[0], at[2]), lo = Math.max(at[1], at[3]);
        if (hi > lo)
            g.fill(0, Math.round(at[0] - hi), 4, Math.round(at[0] - lo),
                    SaoUi.argb(a, WhiteSpace.set(p.index).accent));
    }

    private static void drawNotch(GuiGraphicsExtractor g, WhiteSpaceView.Plate p) {
        // A shard mapped to a small triangle pointing from the button to the panel.
        g.pose().pushMatrix();
        // Scales the 64-unit shard sprite down to a 6 by 10 triangle, mirrored in x and offset 6
        // right.
        g.pose().mul(new Matrix3x2f(-6f / 64, 5f / 64, 0, 10f / 64, 6f, 0));
        SaoUi.shard(g, 0xF4B63F, p.alpha, 2);
        g.pose().popMatrix();
    }

    // ------------------------------------------------------------- locked

    private static void drawLockedRow(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p,
                                      Skill locked, float partial) {
        SkillSet set = WhiteSpace.set(p.index);
        float spring = WhiteSpace.spring(p.id, partial), a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 1, true);
        // No selection bar on a locked row; hovering shows the accent bar only.
        if (spring > 0.01f) SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * spring, 0, false);
        // The art is drawn at 55% alpha so the row reads as unavailable.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, set.art(locked), 6, 3, 32, 16, SaoUi.argb(a * 0.55f, 0xFFFFFF));
        if (a > 0.02f) {
            Component tag = SaoUi.caption(Component.translatable("gui.rimulib.void.locked"));
            int rx = p.w - 12;
            int stop = rx - 4 - font.width(tag);
            g.text(font, tag, stop, 8, SaoUi.argb(a, 0x8A9099), false);
            // The tag and padlock take the right end; title and tier are cut to fit between x 44
            // and the tag.
            padlock(g, rx, 11, a);
            int right = stop - 4;
            int dim = SaoUi.argb(a, 0xB5BAC2);
            g.text(font, fit(font, locked.title(), right - 44, false), 44, 4, dim, false);
            g.text(font, fit(font, locked.tier(), right - 44, true), 44, 12, dim, false);
        }
    }

    private static void padlock(GuiGraphicsExtractor g, int x, int y, float a) {
        int c = SaoUi.argb(a, 0x8A9099);
        // A 7×5 body, a shackle bar three above it, and two legs joining them.
        g.fill(x, y, x + 7, y + 5, c);
        g.fill(x + 1, y - 3, x + 6, y - 2, c);
        g.fill(x + 1, y - 2, x + 2, y, c);
        g.fill(x + 5, y - 2, x + 6, y, c);
    }

    private static void drawRow(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        // Placeholder rows and real skills that ClientSkills reports locked both draw as locked
        // rows.
        if (p.ref instanceof LockedSkill locked) {
            drawLockedRow(g, font, p, locked, partial);
            return;
        }
        Skill skill = (Skill) p.ref;
        if (ClientSkills.locked(skill)) {
            drawLockedRow(g, font, p, skill, partial);
            return;
        }
        SkillSet set = WhiteSpace.set(p.index);
        boolean have = WhiteSpace.carried[p.index];
        float spring = WhiteSpace.spring(p.id, partial);
        float a = p.alpha;
        // Only a carried item's rows can show as selected.
        boolean selected = have && ClientSkills.selected(set) == skill;

        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 1, true);
        // The gold bar of the selected row takes precedence over the hover accent bar.
        if (selected) SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a, 0, false);
        else if (spring > 0.01f) SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * spring, 0, false);

        int readyIn = ClientSkills.remaining(skill);
        // Art is greyed while a carried skill is recharging and drawn at 40% alpha when the item
        // is not carried.
        int tint = have && readyIn > 0 ? 0x9A9AA4 : 0xFFFFFF;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, set.art(skill), 6, 3, 32, 16, SaoUi.argb(have ? a : a * 0.4f, tint));
        if (a > 0.02f) {
            // Right to left: key cap, recharge countdown, then the title and tier take what is left.
            String label = SkillKeys.label(skill);
            // Fills from the right: key cap, then countdown, and the title and tier get what is
            // left from x 44.
            int capW = capWidth(font, label);
            int right = p.w - 5;
            if (capW > 0) {
                keyCap(g, font, label, right, 6, !SkillKeys.clashes(skill).isEmpty(), a);
                right -= capW + 4;
            }
            if (have && readyIn > 0) {
                // Rounds up to whole seconds at 20 per second: 21 remaining gives 2s.
                Component count = SaoUi.caption((readyIn + 19) / 20 + "s");
                right -= font.width(count);
                g.text(font, count, right, 8, SaoUi.argb(a, 0x8A9099), false);
                right -= 4;
                float done = 1 - ClientSkills.recharging(skill);
                // A thin bar along the bottom fills with the skill's colour as recharge completes.
                g.fill(6, p.h - 2, p.w - 6, p.h - 1, SaoUi.argb(0.12f * a, 0x3B4048));
                g.fill(6, p.h - 2, 6 + Math.round((p.w - 12) * done), p.h - 1,
                        SaoUi.argb(a, SkillColors.of(skill)));
            }
            g.text(font, fit(font, skill.title(), right - 44, false), 44, 4,
                    SaoUi.argb(a, have ? 0x3B4048 : 0xB5BAC2), false);
            g.text(font, fit(font, skill.tier(), right - 44, true), 44, 12,
                    SaoUi.argb(a, have ? 0x8A9099 : 0xB5BAC2), false);
        }
        // A flash over the row just chosen.
        if (p.id.equals(WhiteSpace.chosen)) {
            // The flash over a just-chosen row fades over 6 clock units.
            float s = 1 - clamp((now - WhiteSpace.chosenAt) / 6f);
            SaoUi.plate(g, 0, 0, p.w, p.h, 0xF4B63F, 0.55f * s * a, 1, false);
        }
    }

    // -------------------------------------------------------------- slider

    private static void drawSlider(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        Skill skill = (Skill) p.ref;
        int kind = sliderKind(p.id);
        float spring = WhiteSpace.spring(p.id, partial);
        boolean held = p.id.equals(WhiteSpace.dragging);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.08f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 0, true);

        // Example: position 0.5 gives fillEnd = 44 + 34 = 78.
        float along = position(skill, kind);
        int fillEnd = TRACK_X + Math.round(TRACK_W * along);
        // slot marks the default value. Damage has no default here and marks the track's right
        // end, as does width when the skill has none.
        float slot = kind == 0 ? Tuning.power(skill).position(Tuning.power(skill).initial())
                : kind == 2 ? Tuning.speed(skill).position(Tuning.speed(skill).initial())
                : kind == 3 && Tuning.width(skill) != null
                ? Tuning.width(skill).position(Tuning.width(skill).initial()) : 1;
        int slotX = TRACK_X + Math.round(TRACK_W * slot);
        // Track, fill up to the knob, a tick at the default value, then the knob.
        SaoUi.plate(g, TRACK_X, 4, TRACK_W, 3, 0xEEF0F3, a, 3, true);
        // The fill is skipped when it would be under 2 wide.
        if (fillEnd - TRACK_X >= 2)
            SaoUi.plate(g, TRACK_X, 4, fillEnd - TRACK_X, 3,
                    SkillColors.of(skill), a, 3, false);
        g.fill(slotX, 1, slotX + 1, 3, SaoUi.argb(0.7f * a, 0x8A9099));
        // The 9-wide knob is drawn 4 left of fillEnd, so it is centred on the value.
        SaoUi.disc(g, fillEnd - 4, 1, 9, 0xFBFBFC, a, 4);
        SaoUi.disc(g, fillEnd - 4, 1, 9, held ? 0xF4B63F : SaoUi.mix(0xC9CED6, SkillColors.of(skill), spring), a, held ? 3 : 1);

        if (a > 0.02f) {
            // The power slider is called length for skills with a width range, else power when the
            // range is a factor and radius when it is not.
            String caption = kind == 1 ? "damage" : kind == 2 ? "speed"
                    : kind == 3 ? "width"
                    : Tuning.width(skill) != null ? "length"
                    : Tuning.power(skill).factor() ? "power" : "radius";
            Component head = SaoUi.caption(worded(SkillSet.of(skill), "void." + caption));
            g.text(font, head, 6, 2, SaoUi.argb(a, 0x8A9099), false);
            // An unlimited damage or power is drawn as two rings in place of a number.
            if (kind == 1 && SkillTuning.damage(skill) == Float.POSITIVE_INFINITY
                    || kind == 0 && SkillTuning.power(skill) == Float.POSITIVE_INFINITY) {
                // Two rings in place of the number for an unlimited value.
                SaoUi.disc(g, p.w - 17, 3, 6, 0x3B4048, a, 1);
                SaoUi.disc(g, p.w - 12, 3, 6, 0x3B4048, a, 1);
            } else {
                // The value text is right-aligned 6 from the plate's edge.
                Component set = SaoUi.caption(kind == 0 ? powerText(Tuning.power(skill), SkillTuning.power(skill))
                        : kind == 2 ? powerText(Tuning.speed(skill), SkillTuning.speed(skill))
                        : kind == 3 ? powerText(Tuning.width(skill), SkillTuning.width(skill))
                        : damageText(SkillTuning.damage(skill)));
                g.text(font, set, p.w - 6 - font.width(set), 2, SaoUi.argb(a, 0x3B4048), false);
            }
        }
    }

    /** A typed-value field: label, a box with the draft or the current value, and a blinking caret while focused. */
    private static void drawField(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        Skill skill = (Skill) p.ref;
        int kind = sliderKind(p.id);
        float spring = WhiteSpace.spring(p.id, partial);
        boolean focus = p.id.equals(WhiteSpace.typing);
        // A refused value stays red for 30 clock units.
        boolean red = p.id.equals(WhiteSpace.refused) && now - WhiteSpace.refusedAt < 30;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.08f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, spring), a, 0, true);

        // The input box starts at x 40 and ends 3 from the right.
        int boxX = 40, boxW = p.w - boxX - 3;
        SaoUi.plate(g, boxX, 1, boxW, p.h - 2, focus ? 0xFFFFFF : 0xEEF0F3, a, 0, false);
        int bridge = red ? WARN : focus ? 0xF4B63F : SaoUi.mix(0xC9CED6, SkillColors.of(skill), spring);
        g.fill(boxX + 1, p.h - 2, boxX + boxW - 1, p.h - 1, SaoUi.argb(a, bridge));
        if (a <= 0.02f) return;
        String caption = kind == 1 ? "damage" : kind == 2 ? "speed"
                : kind == 3 ? "width"
                : Tuning.width(skill) != null ? "length"
                : Tuning.power(skill).factor() ? "power" : "radius";
        g.text(font, SaoUi.caption(worded(SkillSet.of(skill), "void." + caption)), 6, 2, SaoUi.argb(a, 0x8A9099), false);
        String typing = WhiteSpace.DRAFTS.get(p.id);
        // An empty draft counts as no draft, so the current value shows.
        boolean drawn = typing != null && !typing.isEmpty();
        String reads = drawn ? typing : kind == 0 ? powerText(Tuning.power(skill), SkillTuning.power(skill))
                : kind == 2 ? powerText(Tuning.speed(skill), SkillTuning.speed(skill))
                : kind == 3 ? powerText(Tuning.width(skill), SkillTuning.width(skill))
                : damageText(SkillTuning.damage(skill));
        Component value = SaoUi.caption(reads);
        // Current value shows in grey while focused without a draft, as a placeholder.
        int tint = red ? WARN : drawn ? 0x3B4048 : focus ? 0xB5BAC2 : 0x3B4048;
        int edge = boxX + 3;
        g.text(font, value, edge, 2, SaoUi.argb(a, tint), false);
        // The caret blinks with a 12-unit period, 6 shown and 6 hidden, and sits after the draft
        // or at the box start.
        if (focus && (int) (now / 6) % 2 == 0) {
            int cx = edge + (drawn ? font.width(value) : 0);
            g.fill(cx, 1, cx + 1, p.h - 3, SaoUi.argb(a, 0x3B4048));
        }
    }

    /** The apply button beside a typed field, lit while the field holds a draft. */
    private static void drawApply(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        Skill skill = (Skill) p.ref;
        float spring = WhiteSpace.spring(p.id, partial);
        // The field's id is the part after "apply.".
        String field = p.id.substring(p.id.indexOf("apply.") + 6);
        // Example: "apply.power:x" reads the draft stored under "power:x".
        String draft = WhiteSpace.DRAFTS.get(field);
        boolean named = draft != null && !draft.isEmpty();
        float a = p.alpha;
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.08f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(named ? 0xFFF4DC : 0xFBFBFC, 0xFFFFFF, 0.5f * spring), a, 0, true);
        // The bottom bar shows while hovered or holding a draft, at least at 60% alpha.
        if (spring > 0.01f || named)
            SaoUi.plate(g, 0, p.h - 2, p.w, 2, named ? 0xF4B63F : SkillColors.of(skill), a * Math.max(spring, 0.6f), 0, false);
        if (a > 0.02f) {
            Component word = SaoUi.caption(Component.translatable("gui.rimulib.void.apply"));
            g.text(font, word, (p.w - font.width(word)) / 2, 2, SaoUi.argb(a, named ? 0x3B4048 : 0x8A9099), false);
        }
    }

    /** The card warning about a high power setting. */
    private static void drawWarnCard(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.18f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a < 0.02f) return;
        warning(g, 12, 4, a);
        Component head = SaoUi.caption(Component.translatable("gui.rimulib.void.warn_title"));
        g.text(font, head, 20, 5, SaoUi.argb(a, WARN), false);
        Component body = SaoUi.caption(Component.translatable("gui.rimulib.void.warn",
                powerText(Tuning.power(skill), skill.warnAbove())));
        int y = 16;
        // Lines start at y 16, 8 apart, and stop once y passes h - 8: with CARD_H 40, lines go at
        // 16, 24 and 32, at most three.
        for (FormattedCharSequence line : font.split(body, p.w - 16)) {
            if (y > p.h - 8) break;
            g.text(font, line, 8, y, SaoUi.argb(a, 0x8A9099), false);
            y += 8;
        }
    }

    /** The mark beside a row whose skill comes from an unofficial add-on. */
    private static void drawAddonMark(GuiGraphicsExtractor g, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float spring = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.1f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFFF3F3, 0xFFFFFF, spring), a, 0, true);
        if (spring > 0.01f) SaoUi.plate(g, 0, p.h - 2, p.w, 2, WARN, a * spring, 0, false);
        warning(g, p.w / 2, (p.h - 9) / 2, a);
    }

    /** The card shown while the add-on mark is hovered. */
    private static void drawAddonCard(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.18f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a < 0.02f) return;
        warning(g, 12, 4, a);
        Component head = SaoUi.caption(Component.translatable("gui.rimulib.void.addon_title"));
        g.text(font, head, 20, 5, SaoUi.argb(a, WARN), false);
        int y = 16;
        for (FormattedCharSequence line : font.split(addonText(skill), p.w - 16)) {
            if (y > p.h - 8) break;
            g.text(font, line, 8, y, SaoUi.argb(a, 0x8A9099), false);
            y += 8;
        }
    }

    /** A small red warning triangle with a white exclamation mark, centred on {@code cx}. */
    private static void warning(GuiGraphicsExtractor g, int cx, int top, float a) {
        for (int r = 0; r < 9; r++) {
            // Row r is 2 × ((r + 1) / 2) + 1 wide: 1 at the apex and 9 at the base.
            int half = (r + 1) / 2;
            g.fill(cx - half, top + r, cx + 1 + half, top + r + 1, SaoUi.argb(a, WARN));
        }
        // Stroke on rows 3 to 5 and the dot on row 7, centred on cx.
        g.fill(cx, top + 3, cx + 1, top + 6, SaoUi.argb(a, 0xFFFFFF));   // the exclamation stroke
        g.fill(cx, top + 7, cx + 1, top + 8, SaoUi.argb(a, 0xFFFFFF));   // ...and its dot
    }

    /** A power value: whole numbers, or a multiplier with up to two decimals below 1 and one below 10. */
    static String powerText(Power power, float v) {
        // Infinite values show the infinity sign for either kind of range.
        if (Float.isInfinite(v))
            return "\u221e";
        if (!power.factor())
            return Integer.toString(Math.round(v));
        // Only one trailing zero is stripped: 0.50 gives 0.5×, 0.75 stays. From 1 to under 10 one
        // decimal, 2.34 gives 2.3×; at 10 or more whole values drop the decimal, 12.0 gives 12×
        // and 12.5 stays 12.5×.
        String s = v < 1 ? String.format(Locale.ROOT, "%.2f", v)
                .replaceAll("0$", "")            // 0.75 stays, 0.50 reads 0.5
                : v < 10 ? String.format(Locale.ROOT, "%.1f", v)
                : (v == Math.round(v) ? Integer.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v));
        return s + "\u00d7";
    }

    static String damageText(float damage) {
        return damage == Float.POSITIVE_INFINITY
                ? "\u221e"
                : Integer.toString(Math.round(damage));
    }

    /** The credit notice with its creator's handle in red, or null when nothing is credited. */
    static Component credit() {
        WhiteSpaceSource credit = WhiteSpaceSource.credited();
        if (credit == null) return null;
        String notice = credit.notice, name = credit.handle;
        // Only the first occurrence of the handle is coloured.
        int at = name == null ? -1 : notice.indexOf(name);
        // With no handle, or a handle not found in the notice, the notice is plain.
        if (at < 0) return SaoUi.caption(notice);
        return SaoUi.caption(Component.literal(notice.substring(0, at))
                .append(Component.literal(name).withColor(HANDLE_RED))
                .append(Component.literal(notice.substring(at + name.length()))));
    }

    private static void drawCredit(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        Component notice = (Component) p.ref;
        if (p.alpha <= 0.02f) return;
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, 0.92f * p.alpha, 3, true);
        g.text(font, notice, (p.w - font.width(notice)) / 2, 4, SaoUi.argb(p.alpha, 0x8A9099), false);
    }

    /**
     * The open item's panel contents: name, item, lore, carried chip and skill
     * count. With a null {@code g} it only measures; returns the panel height.
     */
    private static int panelBody(GuiGraphicsExtractor g, Font font, int item, float a, float content) {
        Item stack = WhiteSpace.ITEMS.get(item);
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];
        float ta = a * content;
        // In measure mode g is null and nothing is drawn, but y advances the same way, so the
        // returned height matches the drawn panel.
        boolean draw = g != null && ta > 0.02f;
        int y = 9;
        // The name spaced out, or plain capitals when that would take more than three lines.
        String name = WhiteSpace.STACKS.get(item).getHoverName().getString();
        // A name that would need more than three letter-spaced lines is set in plain capitals.
        List<FormattedCharSequence> caption = spacedLines(font, name, TEXT_W);
        if (caption.size() > 3) caption = font.split(SaoUi.text(name.toUpperCase(Locale.ROOT)), TEXT_W);
        for (FormattedCharSequence line : caption) {
            if (draw) g.text(font, line, (PANEL_W - font.width(line)) / 2, y,
                    SaoUi.argb(ta, 0x3B4048), false);
            y += 10;
        }
        y += 3;
        if (g != null) SaoUi.rule(g, 12, y, 96, 0xC9CED6, 1, ta);
        y += 6;
        if (g != null) {
            SaoUi.shadow(g, 40, y + 2, 40, 40, 0x1A2230, 0.12f * a, 3, false);
            SaoUi.disc(g, 40, y, 40, 0xFBFBFC, a, 4);
            SaoUi.disc(g, 40, y, 40, 0xC9CED6, a, 1);
            if (content > 0.5f) {
                g.pose().pushMatrix();
                // The item is drawn at double size, inset 4 into the 40-wide disc.
                g.pose().translate(44f, y + 4f);
                g.pose().scale(2, 2);
                g.item(WhiteSpace.STACKS.get(item), 0, 0);
                g.pose().popMatrix();
            }
        }
        y += 47;
        // At most six lore lines are kept, 8 apart.
        List<FormattedCharSequence> lore = font.split(SaoUi.caption(Component.translatable(stack.getDescriptionId() + ".lore")),
                TEXT_W);
        for (int l = 0; l < Math.min(6, lore.size()); l++) {
            if (draw) g.text(font, lore.get(l), (PANEL_W - font.width(lore.get(l))) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
            y += 8;
        }
        y += 5;
        Component verdict = SaoUi.caption(Component.translatable(have ? "gui.rimulib.void.carried" : "gui.rimulib.void.not_carried"));
        int chipW = font.width(verdict) + 12;
        if (g != null) {
            SaoUi.plate(g, (PANEL_W - chipW) / 2, y, chipW, 12, have ? 0xE6F4EB : 0xEEF0F3,
                    a, 3, true);
            if (draw) g.text(font, verdict, (PANEL_W - font.width(verdict)) / 2, y + 3,
                    SaoUi.argb(ta, have ? 0x2E9E5B : 0x8A9099), false);
        }
        y += 16;
        int n = set.skills.size();
        Component skills = SaoUi.caption(n == 1 ? Component.translatable("gui.rimulib.void.skills_one")
                : Component.translatable("gui.rimulib.void.skills", n));
        if (draw) g.text(font, skills, (PANEL_W - font.width(skills)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
        y += 9;
        // Example with a one-line name and two lore lines: 19, 22, 28, 75, 91, 96, 112, 121, then
        // 7 of padding gives 128.
        return y + 7;
    }

    private static void rows(List<WhiteSpaceView.Plate> out, WindowGeometry win, String prefix, float retract, float alpha,
                             float push, float fold, float now, float partial) {
        for (int j = 0; j < win.list.size(); j++) {
            Skill skill = win.list.get(j);
            // The row's centre is half a row below its group's top.
            float rowY = win.groupTop(j) - ROW_H / 2f;
            float fade = win.fade(j);
            // Sliders are built before the row's own timing check, with their own stagger.
            sliders(out, win.item, skill, j, rowY, prefix == null, retract, alpha * fade, push, fold, now, partial);
            // Live row j starts 2 + 0.8 j after contentAt and takes 5; retracting rows use the
            // retract amount directly.
            float t = prefix == null ? retract : clamp((now - WhiteSpace.contentAt - 2f - 0.8f * j) / 5f);
            if (t <= 0) continue;
            String id = (prefix == null ? "skill.prev:" : prefix) + skill.id();
            WhiteSpaceView.Plate row = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(LIST_X + ROW_W / 2f, rowY, WhiteSpaceView.R),
                    ROW_W, ROW_H);
            row.kind = ROW;
            row.index = win.item;
            row.ref = skill;
            row.pivotX = 0;
            // Width grows from 30% to full, with pivot x 0, and collapses as fold rises.
            row.sx = (0.3f + 0.7f * easeOutCubic(t)) * (1 - easeInCubic(fold));
            row.alpha = clamp(t * 2.5f) * alpha * (1 - fold) * fade;
            row.interactive = prefix != null && t > 0.6f;
            float hov = WhiteSpace.spring(id, partial);
            row.lift(HOVER_LIFT * hov - push - press(id, now));
            // A refused click shakes the row.
            if (id.equals(WhiteSpace.denied)) {
                // A refused click shakes the row: sin(d × 2.6) × 3, fading to nothing over 6.
                float d = now - WhiteSpace.deniedAt;
                if (d < 6f) {
                    row.shake = Mth.sin(d * 2.6f) * 3f * (1 - d / 6f);
                }
            }
            out.add(row);
            // Skills from unofficial add-ons get a mark riding the row.
            if (AddonSkills.unofficial(skill)) {
                addon(out, win.item, skill, rowY, prefix == null, row, partial);
            }
            // Colour chips only on live rows of unlocked, real skills; the chip moves right by
            // ADDON_ROOM when a mark takes x 159.
            if (prefix != null && skill.colorPicker() && !(skill instanceof LockedSkill)
                    && !ClientSkills.locked(skill)) {
                int cx = 159 + (AddonSkills.unofficial(skill) ? ADDON_ROOM : 0);
                WhiteSpaceColor.chip(out, row, skill, cx, partial);
            }
        }
    }

    /** The add-on mark riding a row, and its card while hovered. */
    private static void addon(List<WhiteSpaceView.Plate> out, int item, Skill skill, float rowY, boolean retracting,
                              WhiteSpaceView.Plate row, float partial) {
        String id = (retracting ? "addon.prev:" : "addon:") + skill.id();
        // The mark rides the row at local (165, 11); on, onX and onY tie it to the row's plate.
        WhiteSpaceView.Plate mark = new WhiteSpaceView.Plate(id, row.point(165f, 11f), ADDON_SIZE, ADDON_SIZE);
        mark.kind = ADDON;
        mark.index = item;
        mark.ref = skill;
        mark.on = row;
        mark.onX = 159f;
        mark.onY = 5f;
        mark.alpha = row.alpha;
        mark.interactive = row.interactive;
        float hov = retracting ? 0 : WhiteSpace.spring(id, partial);
        mark.lift(0.02f + HOVER_LIFT * hov);
        mark.sx = mark.sy = 1 + 0.2f * hov;
        out.add(mark);
        if (hov <= 0.01f) return;
        Font font = Minecraft.getInstance().font;
        int lines = font.split(addonText(skill), 140).size();
        // Card height: an 18 header, 8 per wrapped line at width 140, and 4 below.
        int h = 18 + 8 * lines + 4;
        // The card hangs under the row: half the row, a gap of 3, then half the card below the row
        // centre.
        WhiteSpaceView.Plate card = new WhiteSpaceView.Plate("addoncard:" + skill.id(),
                WhiteSpaceView.onSphere(LIST_X + ROW_W / 2f, rowY - 11f - 3f - h * 0.5f, WhiteSpaceView.R), ROW_W, h);
        card.kind = ADDON_CARD;
        card.ref = skill;
        card.sy = 0.6f + 0.4f * easeOutCubic(hov);
        card.alpha = clamp(hov * 1.5f) * row.alpha;
        card.lift(0.15f);
        out.add(card);
    }

    private static Component addonText(Skill skill) {
        String mod = AddonSkills.addon(skill);
        return SaoUi.caption(mod != null
                ? Component.translatable("gui.rimulib.void.addon", mod, ownerName(skill))
                : Component.translatable("gui.rimulib.void.addon_unknown", ownerName(skill)));
    }

    /** The set's own translation of {@code key} when it has one, else the library's. */
    static Component worded(SkillSet set, String key) {
        if (set != null) {
            // Example: a set with namespace "foo" and key "void.power" uses "gui.foo.void.power"
            // when the language has it, else "gui.rimulib.void.power".
            String own = "gui." + set.namespace() + "." + key;
            if (Language.getInstance().has(own)) {
                return Component.translatable(own);
            }
        }
        return Component.translatable("gui.rimulib." + key);
    }

    private static String ownerName(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        String id = set == null ? "rimulib" : set.namespace();
        // Shows the platform's mod name for the set's namespace, or the raw namespace when the
        // platform knows none.
        return Platform.get().modName(id).orElse(id);
    }

    /** The sliders or typed fields under a tuned row, with their apply buttons and warning cards. */
    private static void sliders(List<WhiteSpaceView.Plate> out, int item, Skill skill, int j, float rowY,
                                boolean retracting, float retract, float alpha, float push, float fold, float now, float partial) {
        if (!tuned(skill)) return;
        String[] bars = slidersOf(skill);
        // For a row just chosen, the sliders wait until chosenAt, so they animate in after the
        // choice instead of appearing at once.
        float from = ("skill:" + skill.id()).equals(WhiteSpace.chosen)
                ? Math.max(WhiteSpace.contentAt + 3f + 0.8f * j, WhiteSpace.chosenAt)
                : WhiteSpace.contentAt + 3f + 0.8f * j;
        for (int s = 0; s < bars.length; s++) {
            // Each slider starts 0.6 after the previous one.
            float t = retracting ? retract : clamp((now - from - 0.6f * s) / 5f);
            if (t <= 0) continue;
            // Ids are the prefix plus skill id, such as "power:" + id; retracting ones also carry
            // "slider.prev:".
            String id = (retracting ? "slider.prev:" : "") + bars[s] + skill.id();
            float drop = SLIDER_FIRST + SLIDER_STEP * s;
            boolean typed = Tuning.typed(skill);
            // Typed fields make room for their apply button on the right.
            int fieldW = typed ? SLIDER_W - APPLY_W - APPLY_GAP : SLIDER_W;
            WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                    WhiteSpaceView.onSphere(SLIDER_X + fieldW * 0.5f, rowY - drop, WhiteSpaceView.R), fieldW, SLIDER_H);
            p.kind = typed ? FIELD : SLIDER;
            p.index = item;
            p.ref = skill;
            p.pivotX = 0;
            p.sx = (0.3f + 0.7f * easeOutCubic(t)) * (1 - easeInCubic(fold));
            p.alpha = clamp(t * 2.5f) * alpha * (1 - fold);
            p.interactive = !retracting && t > 0.6f;
            float hov = WhiteSpace.spring(id, partial);
            p.lift(0.05f * hov - push - press(id, now));
            out.add(p);
            if (typed) {
                String aid = (retracting ? "slider.prev:" : "") + "apply." + bars[s] + skill.id();
                WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(aid,
                        WhiteSpaceView.onSphere(SLIDER_X + fieldW + APPLY_GAP + APPLY_W / 2f, rowY - drop, WhiteSpaceView.R), APPLY_W, SLIDER_H);
                b.kind = APPLY;
                b.index = item;
                b.ref = skill;
                b.pivotX = 0;
                b.sx = p.sx;
                b.alpha = p.alpha;
                b.interactive = p.interactive;
                b.lift(0.05f * WhiteSpace.spring(aid, partial) - push - press(aid, now));
                out.add(b);
            }
            // Only the first slider and the width slider can show a warning card, and only when
            // the current setting warns.
            boolean wide = bars[s].equals("width:");
            if ((s == 0 || wide) && !retracting && (wide ? SkillTuning.warnsWidth(skill) : SkillTuning.warns(skill))) {
                // The card shows while its slider is hovered or dragged.
                float k = Math.max(hov, id.equals(WhiteSpace.dragging) ? 1 : 0);
                if (k > 0.01f) {
                    // Centred under the slider: half the slider (5.5), a gap of 3, then half the
                    // card (20).
                    WhiteSpaceView.Plate c = new WhiteSpaceView.Plate((wide ? "warncard.width:" : "warncard:") + skill.id(),
                            WhiteSpaceView.onSphere(SLIDER_X + SLIDER_W / 2f, rowY - drop - 5.5f - 3f - 20f, WhiteSpaceView.R),
                            SLIDER_W, CARD_H);
                    c.kind = WARN_CARD;
                    c.ref = skill;
                    c.sy = 0.6f + 0.4f * easeOutCubic(k);
                    c.alpha = clamp(k * 1.5f) * p.alpha;
                    c.lift(0.15f - push);
                    out.add(c);
                }
            }
        }
    }

    /** The scrollbar right of the list, split into pieces so it follows the sphere. */
    private static void scrollBar(List<WhiteSpaceView.Plate> out, WindowGeometry win, float alpha) {
        // Thumb length is height² / reach, at least 16. Example: height 100 and reach 250 give a
        // thumb of 40.
        float thumb = Math.max(SCROLL_PIECE, win.height * win.height / win.reach());
        // The thumb travels height - thumb as scroll goes 0 to maxScroll; build only calls this
        // when maxScroll > 0. At half the scroll the thumb top is 30 below the window top in the
        // example.
        float thumbTop = win.top - (win.height - thumb) * win.scroll / win.maxScroll();
        float thumbBottom = thumbTop - thumb;
        float bottom = win.top - win.height;
        // The last piece is cut short to end at the window's bottom, but is at least 1 high.
        int pieces = (int) Math.ceil(win.height / SCROLL_PIECE);
        // The bar moves right to clear add-on marks and again to clear colour chips.
        int x = win.list.stream().anyMatch(AddonSkills::unofficial) ? SCROLL_BAR + ADDON_ROOM : SCROLL_BAR;
        if (win.list.stream().anyMatch(Skill::colorPicker)) {
            x += ADDON_ROOM;
        }
        for (int k = 0; k < pieces; k++) {
            float pieceTop = win.top - SCROLL_PIECE * k;
            int h = Math.max(1, Math.round(Math.min(SCROLL_PIECE, pieceTop - bottom)));
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("scroll:" + k,
                    WhiteSpaceView.onSphere(x + 2f, pieceTop - h * 0.5f, WhiteSpaceView.R), SCROLL_W, h);
            piece.kind = SCROLL;
            piece.index = win.item;
            piece.ref = new float[]{pieceTop, pieceTop - h, thumbTop, thumbBottom};
            piece.alpha = alpha;
            out.add(piece);
        }
    }

    // ------------------------------------------------------------- info win

    /** The info window, flying from where it was opened to the middle, and its buttons. */
    private static void info(List<WhiteSpaceView.Plate> out, Font font, WhiteSpace.Info inf, float now, float ga,
                             float fold, float partial) {
        boolean opening = inf == WhiteSpace.info;
        // Opening runs 0 to 1 over INFO_OPEN_TICKS, closing 1 to 0 over INFO_CLOSE_TICKS, and a
        // warp out collapses it.
        float t = opening ? clamp((now - inf.openedAt) / WhiteSpace.INFO_OPEN_TICKS) : 1 - clamp((now - inf.closedAt) / WhiteSpace.INFO_CLOSE_TICKS);
        t *= 1 - fold;
        // Height is measured first so the window and its pill positions agree.
        int h = infoBody(null, font, inf, INFO_W, 1, 0, 0);
        Vector3f anchor = WhiteSpaceView.onSphere(0, middleY, INFO_R);
        // The window flies from where it was opened to the middle, overshooting with easeOutBack
        // when opening.
        Vector3f centre = new Vector3f(inf.from).lerp(anchor, opening ? easeOutBack(t) : easeOutCubic(t));
        WhiteSpaceView.Plate w = new WhiteSpaceView.Plate(opening ? "info" : "info:closing", centre, INFO_W, h);
        w.kind = INFO;
        w.ref = inf;
        float k = easeOutCubic(t);
        // Size starts at the opener's size (fromW against the 200-wide window) and grows to full.
        w.sx = Mth.lerp(k, inf.fromW / 200f, 1);
        w.sy = Mth.lerp(k, (float) inf.fromH / h, 1);
        w.alpha = clamp(t * 3) * ga;
        // Contents appear 5 after opening over 3, and clear within 2 of closing.
        w.content = opening ? clamp((now - inf.openedAt - 5f) / 3f) : clamp(1 - (now - inf.closedAt) / 2f);
        w.content *= 1 - fold;
        // Takes input only once open past 90%; a closing window never does.
        w.interactive = opening && t > 0.9f;
        out.add(w);
        for (String id : pills(inf)) {
            // Pill corners from pill(), turned into sphere points on the window plate.
            int[] at = pill(inf, id, h);
            float hov = opening ? WhiteSpace.spring(id, partial) : 0;
            WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(opening ? id : id + ":closing",
                    w.point(at[0] + PILL_W / 2f, at[1] + PILL_H / 2f), PILL_W, PILL_H);
            b.kind = PILL;
            b.ref = inf;
            b.alpha = w.alpha * w.content;
            b.interactive = w.interactive;
            float lift = 0.006f + 0.02f * hov - press(id, now);
            b.lift(lift);
            // Sort just in front of the window it sits on.
            b.sortDist = w.centre.distance(WhiteSpaceView.E0) - 0.005f - lift;
            // sortDist sets the pill just in front of its window, plus its own lift.
            out.add(b);
        }
    }

    /** How far a popup (info window or colour picker) is open, 0-1. */
    private static float infoAmount(float now) {
        // Either popup counts, so the info window and the colour picker dim and push back the rest
        // alike.
        return Math.max(infoOnly(now), WhiteSpaceColor.amount(now));
    }

    private static float infoOnly(float now) {
        if (WhiteSpace.info != null) {
            return clamp((now - WhiteSpace.info.openedAt) / WhiteSpace.INFO_OPEN_TICKS);
        }
        if (WhiteSpace.closing != null) {
            return 1 - clamp((now - WhiteSpace.closing.closedAt) / WhiteSpace.INFO_CLOSE_TICKS);
        }
        return 0;
    }

    /** How gold a button is: fading in when opened, out when left. */
    private static float goldness(int i, float now) {
        if (i == WhiteSpace.open) {
            return clamp((now - WhiteSpace.goldAt) / 3f);
        }
        if (i == WhiteSpace.prev) {
            return 1 - clamp((now - WhiteSpace.prevAt) / 3f);
        }
        return 0;
    }

    /** The push-back of a just-pressed plate. */
    static float press(String id, float now) {
        if (!id.equals(WhiteSpace.pressed)) return 0;
        // A half sine over 4 units: it peaks at PRESS_PUSH after 2 and is back to 0 after 4.
        return PRESS_PUSH * Mth.sin((float) Math.PI * clamp((now - WhiteSpace.pressedAt) / 4f));
    }

    /** The id of the plate under the aim: front layers first, nearest first; only popups while one is open. */
    private static String hit(List<WhiteSpaceView.Plate> plates, float[][] at) {
        if (!WhiteSpace.capturesInput()) return null;
        List<WhiteSpaceView.Plate> order = new ArrayList<>(plates);
        // Front layers first, then nearest first within a layer.
        order.sort(Comparator.<WhiteSpaceView.Plate>comparingInt(q -> -layer(q)).thenComparingDouble(q -> q.dist));
        // While an info window is open only it and its pills can be hit; while the picker is open
        // only picker kinds.
        boolean modal = WhiteSpace.info != null;
        boolean picking = WhiteSpaceColor.isOpen();
        for (WhiteSpaceView.Plate p : order) {
            // Plates must be projected, interactive and at least half visible.
            if (p.m == null || !p.interactive || p.alpha < 0.5f
                    || modal && p.kind != INFO && p.kind != PILL
                    || picking && !WhiteSpaceColor.popup(p.kind)) continue;
            float[] on = at[layer(p)];
            Vector2f local = p.local(on[0], on[1]);
            if (!p.contains(local)) continue;
            // The window plate always reports "info", whatever its id.
            return p.kind == INFO ? "info" : p.id;
        }
        return null;
    }

    private static boolean carriedSkill(WhiteSpace.Info inf) {
        // True for a real skill, not a locked placeholder.
        return inf.skill != null && !(inf.skill instanceof LockedSkill);
    }

    /** The buttons the info window shows. */
    private static String[] pills(WhiteSpace.Info inf) {
        // A warning gives confirm and close; a skill without a key slot gives select and close;
        // other real skills get set-key, select and close; items and placeholders get close alone.
        if (carriedSkill(inf) && inf.warning) {
            return new String[]{"info:confirm", "info:close"};
        }
        if (carriedSkill(inf) && SkillKeys.of(inf.skill) == null) {
            return new String[]{"info:select", "info:close"};
        }
        return carriedSkill(inf) ? new String[]{"info:setkey", "info:select", "info:close"} : new String[]{"info:close"};
    }

    /** A button's top-left corner inside the info window. */
    private static int[] pill(WhiteSpace.Info inf, String id, int h) {
        // Buttons sit 10 above the window's bottom.
        int y = h - PILL_H - 10;
        if (!carriedSkill(inf)) {
            // A lone close button is centred: (200 - 58) / 2 = 71. Other ids give null.
            return id.equals("info:close") ? new int[]{71, y} : null;
        }
        if (pills(inf).length == 2) {
            // Two buttons centred together: 40 + 58 + 4 + 58 = 160, leaving 40 each side.
            int left = 40;
            return id.equals("info:close") ? new int[]{left + PILL_W + 4, y}
                    : id.equals("info:confirm") || id.equals("info:select") ? new int[]{left, y} : null;
        }
        return switch (id) {
            // Three buttons 4 apart: 9, 71 and 133, leaving 9 each side.
            case "info:setkey" -> new int[]{9, y};
            case "info:select" -> new int[]{71, y};
            case "info:close" -> new int[]{133, y};
            default -> null;
        };
    }

    private static void backdrop(GuiGraphicsExtractor g, int width, int height, float now, float partial) {
        float since = now - WhiteSpace.stateAt;
        // Only the shatter state draws a backdrop here.
        if (WhiteSpace.state == WhiteSpace.State.SHATTER) {
            drawShards(g, width, height, since);
        }
    }

    /** One triangle of the shattered screen. */
    private static final class Shard {
        /**
         * Corners at rest, their centroid, velocity, spin in degrees per clock unit, and tilt and
         * zoom for the mirrored sample.
         */
        final float[] x = new float[3];
        final float[] y = new float[3];
        float cx;
        float cy;
        float vx;
        float vy;
        float spin;
        float tilt;
        float zoom;
    }

    /** The screen breaking into falling, spinning shards, after a white flash. */
    private static void drawShards(GuiGraphicsExtractor g, int width, int height, float since) {
        if (shards == null) {
            shards = shatter(width, height);
        }
        boolean mirrors = WhiteSpaceMirror.capture();
        // Shards fade out from 8 to 14 after the state change; they start moving at 1.
        float alpha = 1 - clamp((since - 8f) / 6f);
        float t = Math.max(0, since - 1f);
        float gravity = height * 0.0025f;
        // The whole field shrinks to 70% over 13 units of motion.
        float scale = 1 - 0.3f * clamp(t / 13f);
        // Flag 1 is passed to the plain shards during the first 2 units, the white flash.
        int flags = since < 2f ? 1 : 0;
        float[] px = new float[3];
        float[] py = new float[3];
        for (Shard s : shards) {
            float cx = s.cx + s.vx * t;
            float cy = s.cy + s.vy * t + 0.5f * gravity * t * t;
            // Corners rotate about the moving centroid, after scaling.
            float turn = (float) Math.toRadians(s.spin * t);
            float cos = Mth.cos(turn);
            float sin = Mth.sin(turn);
            for (int k = 0; k < 3; k++) {
                float dx = (s.x[k] - s.cx) * scale;
                float dy = (s.y[k] - s.cy) * scale;
                px[k] = cx + dx * cos - dy * sin;
                py[k] = cy + dx * sin + dy * cos;
            }
            g.pose().pushMatrix();
            // Map the 64-unit shard sprite onto the triangle.
            g.pose().mul(new Matrix3x2f((px[1] - px[0]) / 64f, (py[1] - py[0]) / 64f, (px[2] - px[0]) / 64f,
                    (py[2] - py[0]) / 64f, px[0], py[0]));
            // Mirrored shards sample the captured screen when capture succeeds; otherwise they are
            // plain pale shards.
            if (mirrors) {
                SaoUi.mirrorShard(g, cx / width, cy / height, s.tilt + turn * 0.8f, s.zoom, alpha, since < 2f);
            } else {
                SaoUi.shard(g, 0xF2F8FF, alpha, flags);
            }
            g.pose().popMatrix();
        }
        // A white flash over the screen fades from 0.75 to 0 over the first 2 units.
        if (since < 2f) {
            g.fill(0, 0, width, height, SaoUi.argb(0.75f * (1 - since / 2f), 0xFFFFFF));
        }
    }

    /** Cuts the screen into a jittered grid of triangles flying away from the impact point. */
    private static Shard[] shatter(int width, int height) {
        // A 10 by 7 lattice of points; interior points are jittered by up to ±35% of a cell, and
        // edge points stay put so the screen border stays straight.
        float cw = width / (float) SHARD_COLS;
        float ch = height / (float) SHARD_ROWS;
        float[][] gx = new float[SHARD_COLS + 1][SHARD_ROWS + 1];
        float[][] gy = new float[SHARD_COLS + 1][SHARD_ROWS + 1];
        for (int i = 0; i <= SHARD_COLS; i++) {
            for (int j = 0; j <= SHARD_ROWS; j++) {
                boolean edgeX = i == 0 || i == SHARD_COLS;
                boolean edgeY = j == 0 || j == SHARD_ROWS;
                gx[i][j] = i * cw + (edgeX ? 0 : (hash(i, j, 1) - 0.5f) * 0.7f * cw);
                gy[i][j] = j * ch + (edgeY ? 0 : (hash(i, j, 2) - 0.5f) * 0.7f * ch);
            }
        }
        // The impact point is mid-height; impact 0 puts it at the centre, and it moves by half the
        // width per unit of impact.
        float ix = width * (0.5f + WhiteSpace.impact * 0.5f);
        float iy = height * 0.5f;
        List<Shard> out = new ArrayList<>();
        for (int i = 0; i < SHARD_COLS; i++) {
            for (int j = 0; j < SHARD_ROWS; j++) {
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // Each cell is split along one of its two diagonals, picked by hash, giving 9 × 6
                // × 2 = 108 shards.
                int[][][] tris = hash(i, j, 3) < 0.5f
                        ? new int[][][]{{corners[0], corners[1], corners[2]}, {corners[0], corners[2], corners[3]}}
                        : new int[][][]{{corners[0], corners[1], corners[3]}, {corners[1], corners[2], corners[3]}};
                for (int t = 0; t < 2; t++) {
                    Shard s = new Shard();
                    for (int k = 0; k < 3; k++) {
                        s.x[k] = gx[tris[t][k][0]][tris[t][k][1]];
                        s.y[k] = gy[tris[t][k][0]][tris[t][k][1]];
                    }
                    s.cx = (s.x[0] + s.x[1] + s.x[2]) / 3f;
                    s.cy = (s.y[0] + s.y[1] + s.y[2]) / 3f;
                    float dx = s.cx - ix;
                    float dy = s.cy - iy;
                    // Distance is floored at 1, so a centroid on the impact point does not divide
                    // by zero.
                    float len = Math.max(1, Mth.sqrt(dx * dx + dy * dy));
                    // Speed away from the impact is 1.2% to 3.7% of the screen height.
                    float speed = height * (0.012f + 0.025f * hash(i, j, 4 + t));
                    s.vx = dx / len * speed;
                    // A small upward kick of 0.4% of height, against gravity.
                    s.vy = dy / len * speed - height * 0.004f;
                    // Spin is 4 to 18 degrees per unit, its sign picked by another hash channel.
                    s.spin = (4f + 14f * hash(i, j, 6 + t)) * (hash(i, j, 8 + t) < 0.5f ? -1 : 1);
                    // Tilt is ±0.875, plus π for about a third of shards.
                    s.tilt = (hash(i, j, 10 + t) - 0.5f) * 1.75f + (hash(i, j, 14 + t) < 0.34f ? (float) Math.PI : 0);
                    // Zoom is 0.82 to 1.27.
                    s.zoom = 0.82f + 0.45f * hash(i, j, 12 + t);
                    out.add(s);
                }
            }
        }
        return out.toArray(new Shard[0]);
    }

    /** A stable pseudo-random value in [0, 1) for a grid cell and channel. */
    private static float hash(int a, int b, int c) {
        // Int multiplication wraps, as Java defines, so the same cell and channel always give the
        // same value and a screen breaks the same way each time.
        int h = a * 374761393 + b * 668265263 + c * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        // Keeps the low 24 bits and divides by 2^24, giving [0, 1).
        return (h & 0xffffff) / 16777216f;
    }

    private static void drawGlyph(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        // Glyphs are drawn bold, with offsets of 0.45 around a circle.
        heavy(g, font, (Component) p.ref, 1, 9, SaoUi.argb(p.alpha, 0xFFFFFF), 0.45f);
    }

    /** Text drawn eight times around a small circle, for a bolder stroke. */
    static void heavy(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int argb, float by) {
        for (int i = 0; i < 8; i++) {
            // Eight copies 45° apart at radius by.
            float turn = i * (float) Math.PI * 0.25f;
            g.pose().pushMatrix();
            g.pose().translate(Mth.cos(turn) * by, Mth.sin(turn) * by);
            g.text(font, text, x, y, argb, false);
            g.pose().popMatrix();
        }
    }

    private static void drawRulePiece(GuiGraphicsExtractor g, WhiteSpaceView.Plate p, float now) {
        // The end pieces fade toward the outside.
        int fade = p.index == 0 ? 1 : p.index == RULE_PIECES - 1 ? 2 : 4;
        // The first piece, the last and the rest each pass their own fade flag to SaoUi.line;
        // content is the piece's fill.
        SaoUi.line(g, 0, 3, p.w, 0xFFFFFF, p.alpha * p.content, fade);
    }

    private static void drawButton(GuiGraphicsExtractor g, WhiteSpaceView.Plate p, float now, float partial) {
        int i = p.index;
        SkillSet set = WhiteSpace.set(i);
        float hov = WhiteSpace.spring(p.id, partial);
        float gold = goldness(i, now);
        float a = p.alpha;
        int accent = set.accent;
        // A 34-wide accent halo around the button, shown while hovered.
        SaoUi.disc(g, -4, -4, 34, accent, 0.5f * hov * a, 2);
        SaoUi.shadow(g, 2, 4, 22, 22, 0x1A2230, 0.18f * a, 3, false);
        int face = SaoUi.mix(0xFBFBFC, 0xF4B63F, gold);
        SaoUi.disc(g, 2, 2, 22, face, a, 4);
        // A white thick ring once more than half gold, else a grey ring tinted toward the accent
        // on hover.
        int ring = gold > 0.5f ? 0xFFFFFF : SaoUi.mix(0xC9CED6, accent, hov);
        SaoUi.disc(g, 2, 2, 22, ring, a, gold > 0.5f ? 3 : 1);
        // The item is drawn only once the button is half visible; not carried items get a veil in
        // the face colour.
        if (a > 0.5f) {
            g.item(WhiteSpace.STACKS.get(i), 5, 5);
            // Items not carried are veiled.
            if (!WhiteSpace.carried[i]) {
                SaoUi.disc(g, 3, 3, 20, face, 0.55f * a, 0);
            }
        }
    }

    private static void drawLabel(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 3, true);
        Component name = (Component) p.ref;
        if (a > 0.05f) {
            g.text(font, name, (p.w - font.width(name)) / 2, 4, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    /** The footer hint for a slider or field: the skill, what the value means, and how to change it. */
    private static Component sliderHint(String id) {
        Skill skill = WhiteSpace.sliderSkill(id);
        if (skill == null || Tuning.power(skill) == null) return Component.empty();
        Component what;
        // Each branch picks the id prefix; damage is the fallback.
        if (id.startsWith("speed:")) {
            what = Component.translatable("gui.rimulib.tune.speed",
                    powerText(Tuning.speed(skill), SkillTuning.speed(skill)));
        } else if (id.startsWith("power:")) {
            Power power = Tuning.power(skill);
            float v = SkillTuning.power(skill);
            // Power text gives the value and round(v × blocks) with thousands separators: 2.5 with
            // 1000 blocks gives "2,500". An infinite value uses the skill's "_infinite" key.
            what = Float.isInfinite(v)
                    ? Component.translatable("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id() + "_infinite")
                    : Component.translatable("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id(),
                    powerText(power, v),
                    String.format(Locale.ROOT, "%,d", Math.round(v * power.blocks())));
        } else if (id.startsWith("width:") && Tuning.width(skill) != null) {
            Power width = Tuning.width(skill);
            float v = SkillTuning.width(skill);
            what = Component.translatable("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id() + "_width",
                    powerText(width, v),
                    String.format(Locale.ROOT, "%,d", Math.round(v * width.blocks())));
        } else {
            float d = SkillTuning.damage(skill);
            // Damage is shown in hearts at two points each, whole or one decimal: 7 gives 3.5.
            float hearts = d / 2f;
            what = d == Float.POSITIVE_INFINITY ? Component.translatable("gui.rimulib.tune.damage_infinite")
                    : Component.translatable("gui.rimulib.tune.damage",
                    damageText(d),
                    hearts == Math.round(hearts) ? Integer.toString(Math.round(hearts))
                            : String.format(Locale.ROOT, "%.1f", hearts));
        }
        // The skill title, what the value means, then the typed range for a typed box, or how to
        // drag otherwise.
        return Component.literal(skill.title() + " \u00b7 ").append(what).append(" \u00b7 ")
                .append(WhiteSpace.typedBox(id) ? typeHint(skill, id)
                        : Component.translatable("gui.rimulib.tune.how"));
    }

    /** The info window text asking to confirm a typed value. */
    private static Component applyWarning(WhiteSpace.Info inf) {
        Skill skill = inf.skill;
        String id = inf.apply;
        // Same naming as the slider captions, so the warning names the value as the row does.
        String name = id.startsWith("damage:") ? "damage"
                : id.startsWith("speed:") ? "speed"
                : id.startsWith("width:") ? "width"
                : Tuning.width(skill) != null ? "length" : Tuning.power(skill).factor() ? "power" : "radius";
        String value = id.startsWith("damage:") ? damageText(inf.value)
                : powerText(id.startsWith("speed:") ? Tuning.speed(skill)
                : id.startsWith("width:") ? Tuning.width(skill) : Tuning.power(skill), inf.value);
        return Component.translatable("gui.rimulib.void.apply_warning",
                worded(SkillSet.of(skill), "void." + name), value);
    }

    /** The accepted range for a typed field, or the refusal while one is showing. */
    private static Component typeHint(Skill skill, String id) {
        String lo;
        String hi;
        if (id.startsWith("damage:")) {
            float[] steps = Tuning.steps(skill);
            lo = damageText(steps[0]);
            // An unlimited top damage step reads "inf".
            hi = steps[steps.length - 1] == Float.POSITIVE_INFINITY ? "inf" : damageText(steps[steps.length - 1]);
        } else {
            Power range = id.startsWith("speed:") ? Tuning.speed(skill)
                    : id.startsWith("width:") ? Tuning.width(skill) : Tuning.power(skill);
            lo = powerText(range, range.min());
            // An endless range reads "inf" as its top.
            hi = range.endless() ? "inf" : powerText(range, range.max());
        }
        // Shows the refusal for 30 units after a bad value, else the range.
        boolean bad = id.equals(WhiteSpace.refused) && WhiteSpace.clock - WhiteSpace.refusedAt < 30;
        return Component.translatable(bad ? "gui.rimulib.tune.refused" : "gui.rimulib.tune.type", lo, hi);
    }

    private static int capWidth(Font font, String label) {
        // An empty label means no cap; otherwise the text width plus 7 of padding.
        return label.isEmpty() ? 0 : font.width(SaoUi.caption(label)) + 7;
    }

    /** A key cap ending at {@code right}, reddened when the key clashes with another binding. */
    private static void keyCap(GuiGraphicsExtractor g, Font font, String label, int right, int y, boolean clash,
                               float a) {
        int w = capWidth(font, label);
        // The cap ends at right and is reddened when the key clashes.
        SaoUi.plate(g, right - w, y, w, 10, clash ? 0xFBE3E3 : 0xFBFBFC, a, 0, true);
        g.text(font, SaoUi.caption(label), right - w + 4, y + 2, SaoUi.argb(a, clash ? 0xD94848 : 0x8A9099), false);
    }

    /** {@code s} cut with an ellipsis to fit {@code max}. */
    static Component fit(Font font, String s, int max, boolean caption) {
        Component c = caption ? SaoUi.caption(s) : SaoUi.text(s);
        // Drops one character at a time, strips trailing space and adds an ellipsis, until it
        // fits.
        if (font.width(c) <= max) return c;
        String cut = s;
        while (cut.length() > 1) {
            cut = cut.substring(0, cut.length() - 1);
            c = caption ? SaoUi.caption(cut.strip() + "\u2026") : SaoUi.text(cut.strip() + "\u2026");
            if (font.width(c) <= max) return c;
        }
        // Stops at one character plus ellipsis, even if that is still too wide.
        return c;
    }

    private static void drawInfo(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, -10, 18, p.w + 20, p.h + 20, 0x1A2230, 0.34f * a, 2, true);
        SaoUi.shadow(g, 0, 6, p.w, p.h, 0x1A2230, 0.22f * a, 2, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 2, true);
        // A 22-high header band with a divider at y 23.
        SaoUi.plate(g, 1, 1, p.w - 2, 22, 0xEEF0F3, a, 2, false);
        g.fill(1, 23, p.w - 1, 24, SaoUi.argb(a, 0xC9CED6));
        if (p.content > 0.01f) {
            infoBody(g, font, inf, p.w, a, p.content, partial);
        }
    }

    /** The tier line, spaced out or in plain capitals when that is too wide. */
    private static void drawTier(GuiGraphicsExtractor g, Font font, String tier, int w, int y, float ta, boolean words) {
        Component line = SaoUi.caption(SaoUi.spaced(tier));
        // Letter-spaced when it fits the info text width, else plain capitals.
        if (font.width(line) > INFO_TEXT_W) {
            line = SaoUi.caption(tier.toUpperCase(Locale.ROOT));
        }
        if (words) {
            g.text(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
        }
    }

    /**
     * The info window's contents for a locked skill, a skill or an item. With
     * a null {@code g} it only measures; returns the window height.
     */
    private static int infoBody(GuiGraphicsExtractor g, Font font, WhiteSpace.Info inf, int w, float a, float content,
                                float partial) {
        float ta = a * content;
        // In measure mode nothing is drawn, but y advances the same way.
        boolean words = g != null && ta > 0.02f;
        Skill skill = inf.skill;
        int item = inf.item;
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];
        String head = skill != null ? skill.title() : WhiteSpace.STACKS.get(item).getHoverName().getString();
        Component title = SaoUi.text(SaoUi.spaced(head));
        // A title too wide when spaced is set in capitals and cut to fit.
        if (font.width(title) > w - 16) {
            title = fit(font, head.toUpperCase(Locale.ROOT), w - 16, false);
        }
        if (words) {
            g.text(font, title, (w - font.width(title)) / 2, 8, SaoUi.argb(ta, 0x3B4048), false);
        }
        // Contents start at y 30, below the header band.
        int y = 30;
        if (skill instanceof LockedSkill locked) {
            if (g != null) {
                SaoUi.shadow(g, 36, y + 2, 128, 64, 0x1A2230, 0.16f * a, 0, false);
                if (content > 0.5f) {
                    g.pose().pushMatrix();
                    g.pose().translate(36f, y);
                    g.pose().scale(2f, 2f);
                    // Art 64×32 drawn at double size into a 128×64 frame.
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, set.art(locked), 0, 0, 64, 32, SaoUi.argb(a, 0xFFFFFF));
                    g.pose().popMatrix();
                }
                g.outline(35, y - 1, 130, 66, SaoUi.argb(a, 0xC9CED6));
            }
            y += 71;
            drawTier(g, font, locked.tier(), w, y, ta, words);
            y += 12;
            Component label = SaoUi.caption(Component.translatable("gui.rimulib.void.locked"));
            if (words) {
                g.text(font, label, (w - font.width(label)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
            }
            y += 12;
            // The unlock text names where to unlock it, coloured like credit handles.
            Component handle = Component.literal(locked.where()).withColor(HANDLE_RED);
            Component unlocks = SaoUi.text(Component.translatable("gui.rimulib.void.unlocks_at",
                    locked.milestoneText(), handle));
            for (FormattedCharSequence line : font.split(unlocks, INFO_TEXT_W)) {
                if (words) {
                    g.text(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 0x3B4048), false);
                }
                y += 10;
            }
        } else if (skill != null) {
            if (g != null) {
                SaoUi.shadow(g, 36, y + 2, 128, 64, 0x1A2230, 0.16f * a, 0, false);
                if (content > 0.5f) {
                    g.pose().pushMatrix();
                    g.pose().translate(36f, y);
                    g.pose().scale(2f, 2f);
                    SkillArt.art(g, set, skill, 0, 0);
                    SkillArt.recharge(g, font, skill, 0, 0);
                    g.pose().popMatrix();
                }
                g.outline(35, y - 1, 130, 66, SaoUi.argb(a, SkillColors.of(skill)));
            }
            y += 71;
            drawTier(g, font, skill.tier(), w, y, ta, words);
            y += 12;
            Component lock = ClientSkills.lockReason(skill);
            // The lock heading is left out while a warning is shown.
            if (lock != null && !inf.warning) {
                if (words) {
                    Component heading = SaoUi.caption(Component.translatable("gui.rimulib.void.locked"));
                    g.text(font, heading, (w - font.width(heading)) / 2, y, SaoUi.argb(ta, HANDLE_RED), false);
                }
                y += 13;
            }
            if (inf.warning) {
                if (words) {
                    Component heading = SaoUi.caption(Component.translatable("gui.rimulib.void.warning"));
                    g.text(font, heading, (w - font.width(heading)) / 2, y, SaoUi.argb(ta, HANDLE_RED), false);
                }
                y += 13;
            }
            // Body priority: the typed-value warning, then the select warning, then the lock
            // reason, then the description.
            Component body = SaoUi.text(inf.apply != null ? applyWarning(inf)
                    : inf.warning ? Component.translatable(skill.selectWarning())
                    : lock != null ? lock : set.description(skill));
            for (FormattedCharSequence line : font.split(body, INFO_TEXT_W)) {
                if (words) {
                    // Warning text is centred; other text is left-aligned at 10.
                    int x = inf.warning ? (w - font.width(line)) / 2 : 10;
                    g.text(font, line, x, y, SaoUi.argb(ta, 0x3B4048), false);
                }
                y += 10;
            }
            y += 4;
            if (g != null) {
                SaoUi.rule(g, 10, y, 180, 0xC9CED6, 1f, ta);
            }
            y += 6;
            int remaining = ClientSkills.remaining(skill);
            if (words) {
                // Recharge and remaining time round up to whole seconds, as in the row countdown.
                Component recharge = SaoUi.caption(Component.translatable("gui.rimulib.skill.recharge",
                        (ClientSkills.rechargeTicks(skill) + 19) / 20));
                g.text(font, recharge, 10, y, SaoUi.argb(ta, 0x8A9099), false);
                Component status = SaoUi.caption(remaining > 0
                        ? Component.translatable("gui.rimulib.skill.recharging", (remaining + 19) / 20)
                        : Component.translatable("gui.rimulib.skill.ready"));
                g.text(font, status, 190 - font.width(status), y, SaoUi.argb(ta, remaining > 0 ? 0x3B4048 : 0x2E9E5B),
                        false);
            }
            y += 9;
            // The progress bar shows only while recharging.
            if (g != null && remaining > 0) {
                int barW = Math.round(180f * (1 - ClientSkills.recharging(skill)));
                g.fill(10, y, 190, y + 1, SaoUi.argb(0.12f * ta, 0x3B4048));
                g.fill(10, y, 10 + barW, y + 1, SaoUi.argb(ta, SkillColors.of(skill)));
            }
            y += 4;
            if (WhiteSpace.binding == skill) {
                // While this skill waits for a key, its line blinks every 4 clock units.
                boolean blink = WhiteSpace.clock / 4 % 2 == 0;
                for (FormattedCharSequence line : font.split(SaoUi.caption(Component.translatable("gui.rimulib.menu.binding",
                        skill.title())), INFO_TEXT_W)) {
                    if (words) {
                        g.text(font, line, 10, y, SaoUi.argb(ta * (blink ? 1f : 0.55f), 0xC98A12), false);
                    }
                    y += 9;
                }
            } else if (SkillKeys.of(skill) != null) {
                KeyMapping key = SkillKeys.of(skill);
                Component keyLine = SaoUi.caption(key.isUnbound() ? Component.translatable("gui.rimulib.void.no_key")
                        : Component.translatable("gui.rimulib.skill.key", SkillKeys.name(key)));
                if (words) {
                    g.text(font, keyLine, 10, y, SaoUi.argb(ta, 0x8A9099), false);
                }
                y += 9;
                List<KeyMapping> clashes = SkillKeys.clashes(skill);
                // Names the first clashing binding only.
                if (!clashes.isEmpty()) {
                    String also = Component.translatable("gui.rimulib.skill.clash",
                            Component.translatable(clashes.getFirst().getName())).getString();
                    if (words) {
                        g.text(font, fit(font, also, INFO_TEXT_W, true), 10, y, SaoUi.argb(ta, 0xD94848), false);
                    }
                    y += 9;
                }
            }
            // Items not carried add a hint line.
            if (!have) {
                if (words) {
                    g.text(font, SaoUi.caption(Component.translatable("gui.rimulib.void.not_carried_hint")), 10, y,
                            SaoUi.argb(ta, 0x8A9099), false);
                }
                y += 9;
            }
        } else {
            if (g != null) {
                SaoUi.shadow(g, (w - 48) / 2, y + 2, 48, 48, 0x1A2230, 0.12f * a, 3, false);
                SaoUi.disc(g, (w - 48) / 2, y, 48, 0xFBFBFC, a, 4);
                SaoUi.disc(g, (w - 48) / 2, y, 48, set.accent, a, 1);
                if (content > 0.5f) {
                    g.pose().pushMatrix();
                    g.pose().translate((w - 32) / 2f, y + 8f);
                    g.pose().scale(2f, 2f);
                    g.item(WhiteSpace.STACKS.get(item), 0, 0);
                    g.pose().popMatrix();
                }
            }
            // The item branch: the icon in a disc, then lore, a rule and a carried-and-count line.
            y += 56;
            Item magic = WhiteSpace.ITEMS.get(item);
            for (FormattedCharSequence line : font.split(SaoUi.text(Component.translatable(magic.getDescriptionId()
                    + ".lore")), INFO_TEXT_W)) {
                if (words) {
                    g.text(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 0x3B4048), false);
                }
                y += 10;
            }
            y += 4;
            if (g != null) {
                SaoUi.rule(g, 10, y, 180, 0xC9CED6, 1f, ta);
            }
            y += 6;
            int count = set.skills.size();
            Component line = SaoUi.caption(Component.translatable(have ? "gui.rimulib.void.carried"
                    : "gui.rimulib.void.not_carried").append(" \u00b7 ")
                    .append(count == 1 ? Component.translatable("gui.rimulib.void.skills_one")
                            : Component.translatable("gui.rimulib.void.skills", count)));
            if (words) {
                g.text(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, have ? 0x2E9E5B : 0x8A9099), false);
            }
            y += 9;
            if (!have) {
                Component hint = SaoUi.caption(Component.translatable("gui.rimulib.void.not_carried_hint"));
                if (words) {
                    g.text(font, hint, (w - font.width(hint)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
                }
                y += 9;
            }
        }
        // The last 10 + PILL_H + 10 are the room pill() uses for the buttons.
        y += 10;
        return y + PILL_H + 10;
    }

    /** An info window button: gold for the main action, grey when unavailable. */
    private static void drawPill(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        // Strips ":closing" (8 characters) so a closing window's pills keep their look.
        String id = p.id.endsWith(":closing") ? p.id.substring(0, p.id.length() - 8) : p.id;
        float hov = WhiteSpace.spring(p.id, partial);
        Skill skill = inf.skill;
        Component label;
        int style;
        if (id.equals("info:setkey")) {
            label = Component.translatable("gui.rimulib.void.set_key");
            style = WhiteSpace.binding != null && WhiteSpace.binding == skill ? 2 : 0;
        } else if (id.equals("info:select")) {
            SkillSet set = WhiteSpace.set(inf.item);
            boolean have = WhiteSpace.carried[inf.item];
            boolean selected = have && ClientSkills.selected(set) == skill;
            label = Component.translatable(selected ? "gui.rimulib.void.selected" : "gui.rimulib.void.select");
            // Style 1 is grey for an item not carried, 0 plain for an already selected skill, 2
            // gold for the main action.
            style = !have ? 1 : selected ? 0 : 2;
        } else if (id.equals("info:confirm")) {
            label = Component.translatable("gui.rimulib.void.confirm");
            style = 2;
        } else {
            label = Component.translatable(inf.warning ? "gui.rimulib.void.cancel" : "gui.rimulib.void.close");
            style = 0;
        }
        float a = p.alpha;
        // Gold for main actions, light grey when unavailable, otherwise white warming on hover.
        int fill = style == 2 ? SaoUi.mix(0xF4B63F, 0xFFD27A, hov)
                : style == 1 ? 0xEEF0F3 : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1 + Math.round(2 * hov), p.w, p.h, 0x1A2230, (0.1f + 0.12f * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, true);
        Component text = SaoUi.caption(label);
        if (a > 0.02f) {
            g.text(font, text, (p.w - font.width(text)) / 2, 5, SaoUi.argb(a, style == 1 ? 0xB5BAC2 : 0x3B4048), false);
        }
    }

    /** The centre reticle, tinted by what it is on, with a ring pulse after a press. */
    private static void drawReticle(GuiGraphicsExtractor g, int width, int height, float now, float partial) {
        // Shown fully while open; during warp in it fades in from 4 to 8 after the state change.
        float alpha = switch (WhiteSpace.state) {
            case WARP_IN -> clamp((now - WhiteSpace.stateAt - 4f) / 4f);
            case OPEN -> 1f;
            default -> 0f;
        };
        if (alpha <= 0) return;
        String on = WhiteSpace.hovered;
        float hov = on == null ? 0 : WhiteSpace.spring(on, partial);
        int accent = 0xF4B63F;
        // Tint follows what is aimed at: an item's accent, the open set's accent for skill rows, a
        // slider's skill colour, or gold.
        if (on != null && on.startsWith("item:")) {
            int i = WhiteSpace.itemIndex(on.substring(5));
            accent = i >= 0 ? WhiteSpace.set(i).accent : accent;
        } else if (on != null && on.startsWith("skill:") && WhiteSpace.open >= 0) {
            accent = WhiteSpace.set(WhiteSpace.open).accent;
        } else if (WhiteSpace.isSlider(on) && WhiteSpace.sliderSkill(on) != null) {
            accent = SkillColors.of(WhiteSpace.sliderSkill(on));
        }
        g.pose().pushMatrix();
        g.pose().translate(width * 0.5f, height * 0.5f);
        SaoUi.reticle(g, 0, 1, 0, hov, 0.5f * alpha);
        SaoUi.reticle(g, 0, 0, on == null ? 0xFFFFFF : SaoUi.mix(0x3B4048, accent, hov), hov, alpha);
        // A ring grows from 10 to 28 and fades over 5 after a press.
        float pulse = (now - WhiteSpace.pressedAt) / 5f;
        if (pulse >= 0 && pulse < 1) {
            int d = Math.round(10f + 18f * easeOutCubic(pulse));
            SaoUi.disc(g, -d / 2, -d / 2, d, accent, (1 - pulse) * alpha, 1);
        }
        g.pose().popMatrix();
    }

    /** The footer hint for whatever the aim is on, or the general hint that fades in and out. */
    private static void drawHint(GuiGraphicsExtractor g, Font font, int width, int height, float now) {
        if (!WhiteSpace.capturesInput()) return;
        float guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Window controls take priority over every other hint, even while minimised.
        Component control = windowHint();
        if (control != null) {
            footLine(g, font, SaoUi.screenCaption(control, guiScale), width, height, 0x3B4048, 1f);
            return;
        }
        if (WhiteSpace.minimized) return;
        // An open page draws its own hint.
        if (WhiteSpace.page != null && WhiteSpace.pageOpen) {
            WhiteSpacePage.drawHint(g, font, width, height, guiScale);
            return;
        }
        // A colour picker hint applies only with no info window open.
        Component picking = WhiteSpace.info == null ? WhiteSpaceColor.hint(WhiteSpace.hovered) : null;
        if (picking != null) {
            footLine(g, font, SaoUi.screenCaption(picking, guiScale), width, height, 0x3B4048, 1f);
            return;
        }
        // A hovered placeholder row gets the locked hint.
        boolean onSkill = WhiteSpace.info == null && WhiteSpace.hovered != null
                && WhiteSpace.hovered.startsWith("skill:");
        LockedSkill locked = onSkill ? LockedSkill.byId(WhiteSpace.hovered.substring(6)) : null;
        int color = 0x8A9099;
        Component hint;
        float alpha;
        // First match wins: key binding, typing, apply buttons, sliders, switches, config, then
        // locked rows.
        if (WhiteSpace.binding != null) {
            hint = Component.translatable("gui.rimulib.menu.binding", WhiteSpace.binding.title());
            alpha = 1;
            color = 0xC98A12;
        } else if (WhiteSpace.typing != null && WhiteSpace.info == null) {
            hint = sliderHint(WhiteSpace.typing);
            alpha = 1;
            color = 0x3B4048;
        } else if (WhiteSpace.hovered != null && WhiteSpace.hovered.startsWith("apply.") && WhiteSpace.info == null) {
            hint = sliderHint(WhiteSpace.hovered.substring(6));
            alpha = 1;
            color = 0x3B4048;
        } else if (WhiteSpace.isSlider(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = sliderHint(WhiteSpace.hovered);
            alpha = 1;
            color = 0x3B4048;
        } else if ("switch:photo".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.photosensitive_hint",
                    Component.translatable(Photosensitive.on() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            alpha = 1;
            color = 0x3B4048;
        } else if ("switch:toggle".equals(WhiteSpace.hovered) && WhiteSpace.info == null
                && WhiteSpace.toggle(WhiteSpace.open) != null) {
            hint = Component.translatable(WhiteSpace.toggle(WhiteSpace.open).toggleHint,
                    Component.translatable(WhiteSpace.toggleOn(WhiteSpace.open) ? "gui.rimulib.void.on"
                            : "gui.rimulib.void.off"));
            alpha = 1;
            color = 0x3B4048;
        } else if (WhiteSpace.hovered != null && WhiteSpace.hovered.startsWith("switch:") && WhiteSpace.info == null
                && !WhiteSpace.films(WhiteSpace.open)) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_unavailable");
            alpha = 1;
            color = 0x8A9099;
        } else if ("switch:cutscenes".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_hint",
                    Component.translatable(CutsceneDirector.enabled() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"),
                    SkillKeys.name(CutsceneKeys.key()));
            alpha = 1;
            color = 0x3B4048;
        } else if ("config".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.configuration_hint");
            alpha = 1;
            color = 0x3B4048;
        } else if ("switch:legacy".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_legacy_hint",
                    Component.translatable(CutsceneDirector.legacy() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            alpha = 1;
            color = 0x3B4048;
        } else if ("switch:everyone".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_everyone_hint",
                    Component.translatable(CutsceneDirector.everyoneSet() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            alpha = 1;
            color = 0x3B4048;
        } else if (locked != null) {
            hint = Component.translatable("gui.rimulib.void.locked_hint", locked.title());
            alpha = 1;
            color = 0x3B4048;
        } else {
            hint = Component.translatable("gui.rimulib.void.hint", SkillKeys.name(SkillKeys.menu));
            // The general hint fades in from 14 to 20 and out from 120 to 140.
            alpha = clamp((now - 14f) / 6f) * (1 - clamp((now - 120f) / 20f));
        }
        // Faint hints are not drawn at all.
        if (alpha <= 0.02f) return;
        footLine(g, font, SaoUi.screenCaption(hint, Minecraft.getInstance().getWindow().getGuiScale()), width, height,
                color, alpha);
    }

    /** A caption on a plate centred at the bottom of the screen. */
    static void footLine(GuiGraphicsExtractor g, Font font, Component text, int width, int height, int color,
                         float alpha) {
        int w = font.width(text);
        int x = (width - w) / 2;
        // 16 above the bottom, on a plate padded 9 on each side.
        int y = height - 16;
        SaoUi.plate(g, x - 9, y - 4, w + 18, 15, 0xFBFBFC, 0.92f * alpha, 3, true);
        g.text(font, text, x, y, SaoUi.argb(alpha, color), false);
    }

    static float clamp(float t) {
        // Clamps to [0, 1].
        return Mth.clamp(t, 0f, 1f);
    }

    static float easeOutCubic(float t) {
        float u = 1 - t;
        // Fast start, slow end: 0.5 gives 0.875.
        return 1 - u * u * u;
    }

    static float easeInCubic(float t) {
        return t * t * t;
    }

    static float easeInOutCubic(float t) {
        // Slow at both ends, 0.5 at the middle.
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3.0) / 2;
    }

    static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1;
        float u = t - 1;
        // Overshoots before settling: 0 gives 0, 1 gives 1, and 0.7 gives about 1.08.
        return 1 + c3 * u * u * u + c1 * u * u;
    }
}
