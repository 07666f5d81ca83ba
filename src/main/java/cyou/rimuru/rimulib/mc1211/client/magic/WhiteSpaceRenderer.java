/*
 * Builds the menu as a set of flat plates on a sphere around the viewer and draws them. Each
 * frame, build() reads the shared WhiteSpace state (open item, scroll, info window, pressed and
 * hovered ids, time stamps) and turns it into Plate objects, which a WhiteSpaceView then projects
 * to the screen. render() draws the plates farthest first by switching on each plate's kind, then
 * updates hover and slider dragging from the screen centre. pick, sliderAt, sliderPoint and target
 * rerun the same build to hit-test or locate a plate without drawing it. Animations are computed
 * from the clock minus stamps kept in WhiteSpace, and band() must set the list edges before any
 * Window is measured.
 */
package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1211.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1211.client.ui.SaoUi;
import cyou.rimuru.rimulib.mc1211.platform.Platform;
import cyou.rimuru.rimulib.mc1211.skill.Power;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;
import cyou.rimuru.rimulib.mc1211.skill.Tuning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Lays out and draws the white space. Every element is a plate placed on a sphere around the
 * viewer; the plates are rebuilt each frame from the state in {@link WhiteSpace}.
 */
final class WhiteSpaceRenderer {
    /**
     * Plate kind codes. render switches on them to choose a draw method, and hit lets only INFO
     * and PILL plates take hits while the info window is open.
     */
    static final int TITLE = 0;
    static final int BUTTON = 1;
    static final int LABEL = 2;
    static final int PANEL = 3;
    static final int NOTCH = 4;
    static final int ROW = 5;
    static final int INFO = 6;
    static final int PILL = 7;
    static final int RULE = 8;
    static final int CREDIT = 9;
    static final int SLIDER = 10;
    static final int SWITCH = 11;
    static final int SCROLL = 12;
    static final int WARN_CARD = 13;
    static final int ADDON = 14;
    static final int ADDON_CARD = 15;
    private static final int WARN = 15026253;
    private static final int TITLE_H = 30;
    private static final int RULE_PIECES = 14;
    private static final int RULE_PIECE = 22;
    private static final int COLUMN_X = -17;
    private static final int BUTTON_SIZE = 26;
    private static final int PITCH = 26;
    private static final int COLUMN_Y = -21;
    private static final int HANDLE_RED = 16724808;
    private static final int LIST_X = 4;
    private static final int ROW_W = 156;
    private static final int ROW_H = 22;
    private static final int ROW_PITCH = 26;
    private static final int TUNED_PITCH = 64;
    private static final int SCROLL_BAR = 167;
    private static final int SCROLL_W = 4;
    private static final int SCROLL_PIECE = 16;
    private static final int ADDON_SIZE = 12;
    private static final int ADDON_GAP = 3;
    private static final int ADDON_ROOM = 17;
    private static final int SLIDER_X = 12;
    private static final int SLIDER_W = 148;
    private static final int SLIDER_H = 11;
    private static final int SLIDER_FIRST = 18;
    private static final int SLIDER_STEP = 12;
    /**
     * Slider labels in row order. They also serve as id prefixes, and sliderKind reads the kind
     * back from them: power 0, damage 1, speed 2, width 3.
     */
    private static final String[] SLIDERS = {"power:", "damage:", "speed:"};
    /**
     * Skills that have a width get this four-slider list, so extraSliders returns 1 for them and
     * each such row grows by one 12-unit slider step.
     */
    private static final String[] SLIDERS_WIDE = {"power:", "width:", "damage:", "speed:"};
    private static final int SLIDER_TAIL = 37;
    private static final int CARD_H = 40;
    private static final float GROUP_FADE = 12.0F;
    private static final int TRACK_X = 44;
    private static final int TRACK_W = 68;
    private static final int PANEL_CX = -99;
    private static final int PANEL_W = 120;
    private static final int SWITCH_H = 16;
    private static final int SWITCH_GAP = 6;
    private static final int SUB_GAP = 3;
    private static final int INFO_W = 200;
    private static final float INFO_R = 1.62F;
    private static final float HOVER_LIFT = 0.1F;
    private static final float PRESS_PUSH = 0.04F;
    private static final float OPEN_LIFT = 0.05F;
    private static final float BACK_PUSH = 0.1F;
    private static final int PILL_W = 58;
    private static final int PILL_H = 16;
    private static final int TEXT_W = 104;
    private static final int INFO_TEXT_W = 180;
    private static final int SHARD_COLS = 9;
    private static final int SHARD_ROWS = 6;
    /**
     * Plates from the latest render, kept so plate(id) can answer without rebuilding; empty until
     * the first render and after reset().
     */
    private static List<WhiteSpaceView.Plate> last = List.of();
    /** Breaks once, the first time it shatters. */
    private static Shard[] shards;
    /**
     * Vertical limits of the skill list band, set by band() at the start of every build. Window,
     * room() and the scroll helpers read them, so scrollTo and pageGroups use whatever the most
     * recent build left here.
     */
    private static float topEdge;
    private static float bottomEdge;
    /**
     * When not NaN, band() trims both edges equally so the list room does not exceed this value;
     * NaN means no limit.
     */
    static float roomOverride = Float.NaN;

    private WhiteSpaceRenderer() {
    }

    /**
     * Clearing shards makes the next shatter replan its pieces for the screen size current at that
     * moment.
     */
    static void reset() {
        last = List.of();
        shards = null;
    }

    static void render(GuiGraphics g, float partial) {
        int width = g.guiWidth();
        int height = g.guiHeight();
        SaoUi.newLayer(g);
        // Sub-frame time: partial ticks are added to the clock so every fade and motion below is
        // smooth between ticks.
        float now = WhiteSpace.clock + partial;
        // Passes half the window's pixel height times the ratio of the tangents of 0.17 and 35
        // degrees; band() uses the same 0.17-degree tangent for the hint line.
        SaoUi.resolution(Minecraft.getInstance().getWindow().getHeight() * 0.5F
                * (float) (Math.tan(Math.toRadians(0.17F)) / Math.tan(Math.toRadians(35.0))));
        float[] v = WhiteSpace.view(partial);
        WhiteSpaceView view = new WhiteSpaceView(v[0], v[1], width, height);
        List<WhiteSpaceView.Plate> plates = build(view, now, partial);
        // Stored before hit testing, so lookups by plate(id) during this frame see the plates
        // being drawn.
        last = plates;
        // While a slider is held, the screen centre's position along its track is fed to
        // WhiteSpace.drag every frame, and hovered stays pinned to the dragged id so the reticle
        // does not hand hover to other plates mid-drag.
        if (WhiteSpace.capturesInput()) {
            if (WhiteSpace.dragging != null) {
                WhiteSpace.drag(along(plates, WhiteSpace.dragging, width, height));
            }
            WhiteSpace.hovered = WhiteSpace.dragging != null ? WhiteSpace.dragging : hit(plates, width, height);
        }
        backdrop(g, width, height, now, partial);
        Font font = Minecraft.getInstance().font;
        // Farthest first, so nearer plates draw over them.
        List<WhiteSpaceView.Plate> order = new ArrayList<>(plates);
        order.sort(Comparator.comparingDouble((WhiteSpaceView.Plate plate) -> plate.dist).reversed());
        for (WhiteSpaceView.Plate p : order) {
            // Plates whose projection gave no matrix are skipped, as are those whose alpha is at
            // or below 0.004.
            if (p.m != null && !(p.alpha <= 0.004F)) {
                SaoUi.newLayer(g);
                g.pose().pushPose();
                // The plate's projection matrix is applied, so each draw method below works in the
                // plate's local units, from (0, 0) to (p.w, p.h).
                g.pose().mulPose(SaoUi.matrix(p.m));
                switch (p.kind) {
                    case TITLE:
                        drawGlyph(g, font, p);
                        break;
                    case BUTTON:
                        drawButton(g, p, now, partial);
                        break;
                    case LABEL:
                        drawLabel(g, font, p);
                        break;
                    case PANEL:
                        drawPanel(g, font, p);
                        break;
                    case NOTCH:
                        drawNotch(g, p);
                        break;
                    case ROW:
                        drawRow(g, font, p, now, partial);
                        break;
                    case INFO:
                        drawInfo(g, font, p, now, partial);
                        break;
                    case PILL:
                        drawPill(g, font, p, partial);
                        break;
                    case RULE:
                        drawRulePiece(g, p, now);
                        break;
                    case CREDIT:
                        drawCredit(g, font, p);
                        break;
                    case SLIDER:
                        drawSlider(g, font, p, partial);
                        break;
                    case SWITCH:
                        drawSwitch(g, font, p, partial);
                        break;
                    case SCROLL:
                        drawScrollPiece(g, p);
                        break;
                    case WARN_CARD:
                        drawWarnCard(g, font, p);
                        break;
                    case ADDON:
                        drawAddonMark(g, p, partial);
                        break;
                    case ADDON_CARD:
                        drawAddonCard(g, font, p);
                        break;
                    default:
                        break;
                }
                g.pose().popPose();
            }
        }
        // Reticle and hint are drawn last, in plain screen space, above every plate.
        drawReticle(g, width, height, now, partial);
        drawHint(g, font, width, height, now);
    }

    /**
     * Rebuilds the plates for the given size and returns the id under the screen centre, without
     * touching last or WhiteSpace.hovered.
     */
    static String pick(int width, int height, float partial) {
        float[] v = WhiteSpace.view(partial);
        WhiteSpaceView view = new WhiteSpaceView(v[0], v[1], width, height);
        return hit(build(view, WhiteSpace.clock + partial, partial), width, height);
    }

    /**
     * Linear search over the plates of the latest render; returns null for an unknown id or before
     * anything has been rendered.
     */
    static WhiteSpaceView.Plate plate(String id) {
        for (WhiteSpaceView.Plate p : last) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Like the drag path in render, but it rebuilds the plates for a given size instead of reusing
     * those of the current frame.
     */
    static float sliderAt(String id, int width, int height, float partial) {
        float[] v = WhiteSpace.view(partial);
        WhiteSpaceView view = new WhiteSpaceView(v[0], v[1], width, height);
        return along(build(view, WhiteSpace.clock + partial, partial), id, width, height);
    }

    /** Where the screen centre falls along a slider's track, 0 at its start and 1 at its end. */
    private static float along(List<WhiteSpaceView.Plate> plates, String id, float width, float height) {
        for (WhiteSpaceView.Plate p : plates) {
            if (p.id.equals(id)) {
                Vector2f local = p.local(width * 0.5F, height * 0.5F);
                // The track starts at local x 44 and is 68 wide, so local x 78 gives 0.5. Points
                // left or right of the track give values below 0 or above 1, which are not clamped
                // here; a centre ray that misses the plate gives NaN.
                return local == null ? Float.NaN : (local.x - 44.0F) / 68.0F;
            }
        }
        return Float.NaN;
    }

    /**
     * Returns 0 when the id does not resolve to a skill that has a power; otherwise the knob
     * position from 0 to 1.
     */
    static float sliderPosition(String id) {
        Skill skill = WhiteSpace.sliderSkill(id);
        return skill != null && skill.power() != null ? position(skill, sliderKind(id)) : 0.0F;
    }

    private static int sliderKind(String id) {
        // Matches by substring rather than prefix, so retracting ids such as "slider.prev:speed:x"
        // map the same way. An id naming none of the three kinds falls through to 1, the damage
        // slider.
        return id.contains("power:") ? 0 : id.contains("speed:") ? 2 : id.contains("width:") ? 3 : 1;
    }

    private static String[] slidersOf(Skill skill) {
        return skill.width() != null ? SLIDERS_WIDE : SLIDERS;
    }

    private static int extraSliders(Skill skill) {
        return slidersOf(skill).length - SLIDERS.length;
    }

    /**
     * Each kind maps its current tuning value to a track fraction. Damage uses its step index over
     * the last index, so step 2 of 5 steps lands at 2 / 4 = 0.5.
     */
    private static float position(Skill skill, int kind) {
        return switch (kind) {
            case 0 -> skill.power().position(SkillTuning.power(skill));
            case 2 -> Tuning.SPEED.position(SkillTuning.speed(skill));
            case 3 -> skill.width() == null ? 0.0F : skill.width().position(SkillTuning.width(skill));
            default -> (float) Tuning.damageStep(skill, SkillTuning.damage(skill))
                    / (Tuning.steps(skill).length - 1);
        };
    }

    /**
     * Builds with a fixed straight-ahead view and partial 1, so the point returned does not depend
     * on where the viewer is looking; it lies on the track at the given fraction, halfway down the
     * plate.
     */
    static Vector3f sliderPoint(String id, float along) {
        WhiteSpaceView view = screenView();
        for (WhiteSpaceView.Plate p : build(view, WhiteSpace.clock + 1.0F, 1.0F)) {
            if (p.id.equals(id)) {
                return p.point(44.0F + along * 68.0F, p.h * 0.5F);
            }
        }
        return null;
    }

    /**
     * A view with both angle arguments at 0 and the GUI-scaled window size, for callers that need
     * layout positions independent of the current look direction.
     */
    private static WhiteSpaceView screenView() {
        Minecraft minecraft = Minecraft.getInstance();
        return new WhiteSpaceView(0.0F, 0.0F, minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
    }

    /**
     * Uses the same fixed view as sliderPoint and returns a copy of the plate's centre, so callers
     * may change it freely; null for an unknown id.
     */
    static Vector3f target(String id) {
        WhiteSpaceView view = screenView();
        List<WhiteSpaceView.Plate> plates = build(view, WhiteSpace.clock + 1.0F, 1.0F);
        for (WhiteSpaceView.Plate p : plates) {
            if (p.id.equals(id)) {
                return new Vector3f(p.centre);
            }
        }
        return null;
    }

    /**
     * Every plate is created here in a fixed order and projected at the end. The order matters
     * only for ids and for stable sorting; draw order is decided later by distance.
     */
    private static List<WhiteSpaceView.Plate> build(WhiteSpaceView view, float now, float partial) {
        Font font = Minecraft.getInstance().font;
        List<WhiteSpaceView.Plate> out = new ArrayList<>();
        WhiteSpace.State state = WhiteSpace.state;
        float since = now - WhiteSpace.stateAt;
        // fold rises from 0 to 1 over 4 time units of WARP_OUT, and most alphas and scales below
        // are multiplied by 1 - fold so the menu collapses.
        float fold = state == WhiteSpace.State.WARP_OUT ? clamp(since / 4.0F) : 0.0F;
        // During SHATTER, gone rises over 2 units; ga = 1 - gone fades the plates while the shards
        // take over the backdrop.
        float gone = state == WhiteSpace.State.SHATTER ? clamp(since / 2.0F) : 0.0F;
        float ga = 1.0F - gone;
        // While the info window opens, everything else dims to 55% and is pushed back by 0.1
        // through negative lift, so the window reads as being in front.
        float infoAmt = infoAmount(now);
        float dim = 1.0F - 0.45F * infoAmt;
        float push = 0.1F * infoAmt;
        float r = 1.88F;
        // Must run before the first Window is made, since Window and room() read the edges band()
        // sets.
        band(view);
        float scroll = scrolling(partial);
        // win stays null when no item is open; extent and rows only touch it when an item is open.
        Window win = WhiteSpace.open >= 0 ? new Window(WhiteSpace.open, scroll) : null;
        float[] extent = extent(font, win);
        // The title sits 22 units above the highest point of the column and panel, so a tall open
        // panel pushes it up.
        float titleY = extent[0] + 22.0F;
        // A single title namespace selects that namespace's own title key; otherwise the shared
        // key is used.
        String only = WhiteSpaceSource.titleNamespace();
        String s = SaoUi.spaced(Component.translatable(only != null ? "gui." + only + ".void.title"
                : "gui.rimulib.void.title").getString());
        // The title, one plate per letter.
        float x = -font.width(SaoUi.title(s)) * 0.5F;
        int cp;
        // Steps by code point, so a surrogate pair becomes one letter plate; the plate id uses the
        // char offset c.
        for (int c = 0; c < s.length(); c += Character.charCount(cp)) {
            cp = s.codePointAt(c);
            Component glyph = SaoUi.title(new String(Character.toChars(cp)));
            int gw = font.width(glyph);
            // Spaces still advance x but get no plate.
            if (cp != 32) {
                WhiteSpaceView.Plate letter = new WhiteSpaceView.Plate("title:" + c,
                        WhiteSpaceView.onSphere(x + gw * 0.5F, titleY, r), gw + 2, 30);
                letter.kind = TITLE;
                letter.ref = glyph;
                // Letters fade in over 3 units starting at time 7, staggered 0.35 per char offset:
                // the letter at offset 4 starts at 8.4 and is full at 11.4.
                letter.alpha = clamp((now - 7.0F - 0.35F * c) / 3.0F) * ga * dim * (1.0F - fold);
                letter.lift(-push);
                out.add(letter);
            }
            x += gw;
        }
        // The rule under the title, drawn out piece by piece.
        float drawn = clamp((now - 6.0F) / 8.0F) * 14.0F;
        for (int k = 0; k < 14 && drawn > k; k++) {
            // Centres the 14 pieces around x = 0: piece 0 at -143 and piece 13 at 143, each 22
            // wide.
            float cx = (k + 0.5F - 7.0F) * 22.0F;
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("rule:" + k,
                    WhiteSpaceView.onSphere(cx, titleY - 9.0F, r), 22, 6);
            piece.kind = RULE;
            piece.perspective = 1.0F;
            piece.index = k;
            piece.content = clamp(drawn - k);
            piece.alpha = 0.85F * ga * dim * (1.0F - fold);
            piece.lift(-push);
            out.add(piece);
        }
        int n = WhiteSpace.ITEMS.size();
        for (int i = 0; i < n; i++) {
            // Buttons appear one after another, 0.6 apart from time 8, each over 5 units; until
            // appear is above 0 the button has no plate at all.
            float appear = clamp((now - 8.0F - 0.6F * i) / 5.0F);
            if (!(appear <= 0.0F)) {
                String id = "item:" + WhiteSpace.set(i).id.getPath();
                // While warping out, buttons shrink in reverse order: the last starts at once and
                // each earlier one 0.25 units later, each over 2 units.
                float shrink = state == WhiteSpace.State.WARP_OUT ? clamp((since - (n - 1 - i) * 0.25F) / 2.0F) : 0.0F;
                float hov = WhiteSpace.spring(id, partial);
                WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(id,
                        WhiteSpaceView.onSphere(-17.0F, top() - 26 * i, r), 26, 26);
                b.kind = BUTTON;
                b.index = i;
                b.round = true;
                // A button only takes hits once it is more than 60% appeared.
                b.interactive = appear > 0.6F;
                // easeOutBack overshoots, so a button grows from 0.4 past full size and settles
                // back to 1.
                float scale = Mth.lerp(easeOutBack(appear), 0.4F, 1.0F) * (1.0F - easeInCubic(shrink));
                b.sx = scale;
                b.sy = scale;
                b.alpha = clamp(appear * 3.0F) * ga * dim * (1.0F - shrink);
                // Lift adds hover and gold, sinks a button that is still appearing by up to 0.25,
                // and subtracts the info push and any press dip.
                b.lift(0.1F * hov + 0.05F * goldness(i, now) - 0.25F * (1.0F - easeOutCubic(appear)) - push
                        - press(id, now));
                out.add(b);
                // The name label shows while the button is hovered, except for the item whose
                // panel is already open.
                if (hov > 0.02F && i != WhiteSpace.open) {
                    Component name = SaoUi.caption(WhiteSpace.STACKS.get(i).getHoverName());
                    int lw = font.width(name) + 14;
                    WhiteSpaceView.Plate label = new WhiteSpaceView.Plate("label",
                            WhiteSpaceView.onSphere(-36.0F - lw * 0.5F, top() - 26 * i, r), lw, 14);
                    label.kind = LABEL;
                    label.ref = name;
                    label.alpha = hov * ga;
                    label.lift(0.1F * hov + 0.06F);
                    out.add(label);
                }
            }
        }
        int open = WhiteSpace.open;
        int prev = WhiteSpace.prev;
        // The panel that was open before folds away while the new one unfolds.
        if (prev >= 0 && prev != open && now - WhiteSpace.prevAt < 4.0F) {
            float k = 1.0F - clamp((now - WhiteSpace.prevAt) / 4.0F);
            panel(out, font, prev, k, k, ga * dim, push, fold, "panel:prev");
            // Its rows use a fresh Window at scroll 0 and a null prefix, which gives them separate
            // ids and keeps them from taking hits.
            rows(out, new Window(prev, 0.0F), null, k, ga * dim, push, fold, now, partial);
        }
        if (open >= 0) {
            // The open panel unfolds between 1 and 7 units after contentAt; its text fades in
            // between 4 and 7.
            float u = clamp((now - WhiteSpace.contentAt - 1.0F) / 6.0F);
            panel(out, font, open, u, clamp((now - WhiteSpace.contentAt - 4.0F) / 3.0F), ga * dim, push, fold, "panel");
            filmSwitch(out, font, open, now, ga * dim, push, fold, partial);
            WhiteSpaceView.Plate notch = new WhiteSpaceView.Plate("notch",
                    WhiteSpaceView.onSphere(0.0F, top() - 26 * open, r), 6, 10);
            notch.kind = NOTCH;
            notch.alpha = clamp((now - WhiteSpace.contentAt - 1.0F) / 3.0F) * ga * dim * (1.0F - fold);
            notch.lift(-push);
            out.add(notch);
            // The retract argument is read only for a null prefix, so -1 here has no effect.
            rows(out, win, "skill:", -1.0F, ga * dim, push, fold, now, partial);
            // The scroll bar is built only when scrolling() found that the list overflows its
            // band.
            if (WhiteSpace.maxScroll > 0.0F) {
                float appear = clamp((now - WhiteSpace.contentAt - 2.0F) / 5.0F);
                scrollBar(out, win, clamp(appear * 2.5F) * ga * dim * (1.0F - fold));
            }
        }
        Component notice = credit();
        WhiteSpaceView.Plate credit = notice == null ? null
                : new WhiteSpaceView.Plate("credit", WhiteSpaceView.onSphere(0.0F, extent[1] - 18.0F, r),
                font.width(notice) + 16, 14);
        if (credit != null) {
            credit.kind = CREDIT;
            credit.ref = notice;
            // Fades in between times 19 and 25.
            credit.alpha = clamp((now - 13.0F - 6.0F) / 6.0F) * ga * dim * (1.0F - fold);
            credit.lift(-push);
            out.add(credit);
        }
        // A closing info window is still built while a new one opens, so both can show during the
        // swap.
        if (WhiteSpace.closing != null) {
            info(out, font, WhiteSpace.closing, now, ga, fold, partial);
        }
        if (WhiteSpace.info != null) {
            info(out, font, WhiteSpace.info, now, ga, fold, partial);
        }
        // Projection comes last, after every plate's 3D position, scale and lift are set; it fills
        // in what render and hit use (the matrix and the distance).
        for (WhiteSpaceView.Plate p : out) {
            view.project(p);
        }
        return out;
    }

    /** The height of the first item button; the column runs down from here. */
    private static float top() {
        // Centres the column on y = -21: the first button is 13 units per extra item above it.
        // With 3 items top() is 5 and the buttons sit at 5, -21 and -47.
        return -21.0F + 13.0F * (WhiteSpace.ITEMS.size() - 1);
    }

    /** The highest and lowest point of the column, the open panel and its list. */
    private static float[] extent(Font font, Window win) {
        // Starts from the outer edges of the first and last buttons, 13 units being half a button.
        int n = WhiteSpace.ITEMS.size();
        float hi = top() + 13.0F;
        float lo = top() - 26 * (n - 1) - 13.0F;
        int open = WhiteSpace.open;
        if (open >= 0) {
            // A null graphics makes panelBody only measure, returning the panel height.
            int h = panelBody(null, font, open, 1.0F, 1.0F);
            float yc = panelY(top() - 26 * open, h);
            hi = Math.max(hi, win.top);
            lo = Math.min(lo, win.top - win.height);
            hi = Math.max(hi, yc + h * 0.5F);
            // The switches hang below the panel, so their room extends the low end.
            lo = Math.min(lo, yc - h * 0.5F - switches());
        }
        return new float[]{hi, lo};
    }

    private static float panelY(float yOpen, int h) {
        // Keeps the panel centred on its button's height but clamps it so its top stays at or
        // below 133 and its bottom, plus the switch room beneath it, at or above -175.
        return Mth.clamp(yOpen, -175.0F + h * 0.5F + switches(), 133.0F - h * 0.5F);
    }

    /** The room the switches under the panel take. */
    private static float switches() {
        // 22 units for the cutscene switch row plus 19 for each sub-switch, scaled by how far the
        // sub-switches have opened: two rows fully open give 22 + 38 = 60.
        int rows = (WhiteSpace.everyone(WhiteSpace.open) ? 1 : 0) + (WhiteSpace.legacy(WhiteSpace.open) ? 1 : 0);
        float open = rows > 0 ? WhiteSpace.everyoneOpen(1.0F) : 0.0F;
        return 22.0F + open * rows * 19.0F;
    }

    private static void filmSwitch(List<WhiteSpaceView.Plate> out, Font font, int item, float now, float alpha,
            float push, float fold, float partial) {
        // The switch appears between 6 and 10 units after contentAt, later than the panel text.
        float t = clamp((now - WhiteSpace.contentAt - 6.0F) / 4.0F);
        if (t <= 0.0F) {
            return;
        }
        int h = panelBody(null, font, item, 1.0F, 1.0F);
        float yc = panelY(top() - 26 * item, h);
        String id = "switch:cutscenes";
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(-99.0F, yc - h * 0.5F - 6.0F - 8.0F, 1.88F), 120, 16);
        p.kind = SWITCH;
        p.pivotY = 0.0F;
        p.sy = easeOutCubic(t) * (1.0F - easeInCubic(fold));
        p.alpha = clamp(t * 2.5F) * alpha * (1.0F - fold);
        p.interactive = t > 0.6F;
        float hov = WhiteSpace.spring(id, partial);
        p.lift(0.05F * hov - push - press(id, now));
        out.add(p);
        boolean everyone = WhiteSpace.everyone(item);
        boolean legacy = WhiteSpace.legacy(item);
        // Sub-switches exist only when the item has an everyone or legacy option, and they wait
        // until the opening amount passes 0.01.
        float open = !everyone && !legacy ? 0.0F : WhiteSpace.everyoneOpen(partial);
        if (open <= 0.01F) {
            return;
        }
        // Rows are numbered from 1 below the main switch, so the legacy switch moves up to row 1
        // when there is no everyone switch.
        int row = 1;
        if (everyone) {
            out.add(subSwitch("switch:everyone", row++, yc, h, t, open, alpha, push, fold, now, partial));
        }
        if (legacy) {
            out.add(subSwitch("switch:legacy", row, yc, h, t, open, alpha, push, fold, now, partial));
        }
    }

    private static WhiteSpaceView.Plate subSwitch(String id, int row, float yc, int h, float t, float open, float alpha,
            float push, float fold, float now, float partial) {
        WhiteSpaceView.Plate e = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(-99.0F, yc - h * 0.5F - 6.0F - 8.0F - row * 19, 1.88F), 120, 16);
        e.kind = SWITCH;
        e.pivotY = 0.0F;
        e.sy = easeOutCubic(t) * easeOutCubic(open) * (1.0F - easeInCubic(fold));
        // The open term stays 0 until open reaches 0.1875 (0.3 / 1.6) and is full at 0.8125, so
        // sub-switches fade in after they start to unfold.
        e.alpha = clamp(t * 2.5F) * clamp(open * 1.6F - 0.3F) * alpha * (1.0F - fold);
        // Takes hits only once both the switch and the sub-switch opening are past 60%.
        e.interactive = t > 0.6F && open > 0.6F;
        float subHov = WhiteSpace.spring(id, partial);
        e.lift(0.05F * subHov - push - press(id, now));
        return e;
    }

    private static void drawSwitch(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        boolean everyone = p.id.equals("switch:everyone");
        boolean legacy = p.id.equals("switch:legacy");
        boolean films = WhiteSpace.films(WhiteSpace.open);
        // Reads the director flag that matches the id; without films every switch shows as off.
        boolean on = films && (legacy ? CutsceneDirector.legacy()
                : everyone ? CutsceneDirector.everyoneSet() : CutsceneDirector.enabled());
        // k is the animated knob position for the same flag, 0 without films.
        float k = !films ? 0.0F
                : legacy ? WhiteSpace.legacyMotion(partial)
                : everyone ? WhiteSpace.everyoneMotion(partial) : WhiteSpace.switchMotion(partial);
        hov = films ? hov : 0.0F;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 1712688, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(16514044, 16777215, hov), a, 1, true);
        // Without films the plate shows a one-line notice and no track or knob.
        if (!films) {
            if (a > 0.02F) {
                String line = Component.translatable("gui.rimulib.void.cutscenes").getString() + " \u00b7 "
                        + Component.translatable("gui.rimulib.void.under_development").getString();
                g.drawString(font, fit(font, line, p.w - 16, true), 8, 5, SaoUi.argb(a, 9080985), false);
            }
            return;
        }
        int trackX = p.w - 30;
        SaoUi.plate(g, trackX, 3, 22, 10, SaoUi.mix(15659251, 16037439, k), a, 3, true);
        // The knob slides 12 units across the 22-wide track as k goes from 0 to 1.
        int knob = trackX + 1 + Math.round(12.0F * k);
        SaoUi.disc(g, knob, 4, 8, 16514044, a, 4);
        SaoUi.disc(g, knob, 4, 8, SaoUi.mix(13225686, 16037439, hov), a, 1);
        if (a > 0.02F) {
            Component label = SaoUi.caption(Component.translatable(legacy ? "gui.rimulib.void.cutscenes_legacy"
                    : everyone ? "gui.rimulib.void.cutscenes_everyone" : "gui.rimulib.void.cutscenes"));
            g.drawString(font, label, 8, 5, SaoUi.argb(a, 3883080), false);
            Component state = SaoUi.caption(Component.translatable(on ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            // The on or off word is right-aligned 4 units to the left of the track.
            g.drawString(font, state, trackX - 4 - font.width(state), 5, SaoUi.argb(a, on ? 3883080 : 9080985), false);
        }
    }

    private static int pitch(Skill skill) {
        // Rows with sliders advance 64 units (plus 12 per extra slider) to the next group; plain
        // rows advance 26, which is the 22-unit row plus a 4-unit gap.
        return skill.power() != null ? 64 + extraSliders(skill) * 12 : 26;
    }

    private static float tail(Skill skill) {
        // Room below the row that its sliders take: 37 for three sliders and 49 for four, so a
        // group ends 59 or 71 units below its top.
        return skill.power() != null ? 37 + extraSliders(skill) * 12 : 0.0F;
    }

    private static float room() {
        // The height the skill list may use; 0 until band() has run.
        return topEdge - bottomEdge;
    }

    /** The band the skill list may use, between the title and the hint line. */
    private static void band(WhiteSpaceView view) {
        // Fixed half-height of the layout; the top edge is 41 below it, leaving room for the
        // title.
        float half = 205.88235F;
        topEdge = half - 41.0F;
        // Converts 16 screen units of hint line into layout units through the view's focal value
        // and the 0.17-degree tangent also used in render; the bottom edge sits 28 above that.
        float hint = 16.0F / (view.focal * (float) Math.tan(Math.toRadians(0.17F)));
        bottomEdge = -half + hint + 28.0F;
        if (!Float.isNaN(roomOverride)) {
            // Trims the excess equally from both edges: with edges 164.9 and -150.0 (room 314.9)
            // and an override of 200, each edge moves in by 57.4.
            float trim = Math.max(0.0F, (topEdge - bottomEdge - roomOverride) * 0.5F);
            topEdge -= trim;
            bottomEdge += trim;
        }
    }

    private static float scrolling(float partial) {
        // Max scroll is measured at scroll 0, since Window.maxScroll does not depend on the
        // current scroll.
        Window at0 = WhiteSpace.open >= 0 ? new Window(WhiteSpace.open, 0.0F) : null;
        float most = at0 == null ? 0.0F : at0.maxScroll();
        WhiteSpace.maxScroll = most;
        // All three scroll values are clamped every frame, so a list that shrinks cannot leave the
        // scroll past its new end.
        WhiteSpace.listScroll = Mth.clamp(WhiteSpace.listScroll, 0.0F, most);
        WhiteSpace.listScrollO = Mth.clamp(WhiteSpace.listScrollO, 0.0F, most);
        WhiteSpace.listScrollTo = Mth.clamp(WhiteSpace.listScrollTo, 0.0F, most);
        // The reveal request is cleared only when the list can scroll; otherwise it stays pending
        // until it can.
        if (WhiteSpace.revealSelected && most > 0.0F) {
            WhiteSpace.revealSelected = false;
            reveal(at0);
        }
        // Interpolates between the previous and current tick's scroll for smooth motion.
        return Mth.lerp(partial, WhiteSpace.listScrollO, WhiteSpace.listScroll);
    }

    /** Scrolls the list so the selected skill is in view. */
    private static void reveal(Window win) {
        // Only a carried item has a selected skill to reveal; otherwise nothing moves.
        SkillSet set = WhiteSpace.set(win.item);
        Skill selected = WhiteSpace.carried[win.item] ? ClientSkills.selected(set) : null;
        int j = selected == null ? -1 : win.list.indexOf(selected);
        if (j < 0) {
            return;
        }
        int k;
        // Finds the first group k up to j from which the selected group's end fits in the room.
        // With plain rows starting 0, 26, 52, 78, room 60 and j = 3 (end 100), k = 0 and k = 1
        // fail and k = 2 fits, since 100 - 52 = 48.
        for (k = 0; k < j && win.ends[j] - win.starts[k] > room(); k++) {
        }
        float f = win.starts[k];
        // Sets target, previous and current together, so the list jumps there with no scroll
        // animation.
        WhiteSpace.listScrollTo = f;
        WhiteSpace.listScrollO = f;
        WhiteSpace.listScroll = f;
    }

    /** The visible part of an item's skill list, scrolled by whole groups. */
    private static final class Window {
        /**
         * Index of the item whose skill rows this window lays out.
         */
        final int item;
        final List<Skill> list;
        /**
         * starts[j] is group j's top offset from the top of the list, and ends[j] is where its row
         * and sliders end.
         */
        final float[] starts;
        final float[] ends;
        /**
         * The first group from which the rest of the list fits in the room; starts[last] is the
         * largest scroll. Plain rows with starts 0, 26, 52 and room 60 give last = 1, since 74 -
         * 26 = 48 fits.
         */
        final int last;
        final float scroll;
        final float top;
        final float height;

        Window(int item, float scroll) {
            this.item = item;
            list = LockedSkill.rows(WhiteSpace.set(item));
            int n = list.size();
            starts = new float[n];
            ends = new float[n];
            for (int j = 0; j < n; j++) {
                starts[j] = j == 0 ? 0.0F : starts[j - 1] + WhiteSpaceRenderer.pitch(list.get(j - 1));
                ends[j] = starts[j] + 22.0F + WhiteSpaceRenderer.tail(list.get(j));
            }
            int k;
            for (k = 0; k < n - 1 && ends[n - 1] - starts[k] > WhiteSpaceRenderer.room(); k++) {
            }
            last = k;
            // The scroll is clamped to the valid range, so out-of-range values from callers are
            // safe to pass.
            this.scroll = Mth.clamp(scroll, 0.0F, starts[last]);
            int at = at(this.scroll);
            // windowAt gives the height of the whole groups shown from a given group. Between two
            // group starts the height is interpolated, so the window resizes smoothly while
            // scrolling.
            height = at == last ? windowAt(at)
                    : Mth.lerp((this.scroll - starts[at]) / (starts[at + 1] - starts[at]), windowAt(at),
                    windowAt(at + 1));
            // The window is centred on the item's button height, then clamped so its bottom stays
            // above the band's bottom edge and its top under the band's top edge.
            top = Mth.clamp(WhiteSpaceRenderer.top() - 26 * item + height * 0.5F,
                    WhiteSpaceRenderer.bottomEdge + height, WhiteSpaceRenderer.topEdge);
        }

        float maxScroll() {
            return starts[last];
        }

        float reach() {
            return ends[ends.length - 1];
        }

        float groupTop(int j) {
            // Scrolling moves groups up: a group starting 52 down, at scroll 26, sits 26 below the
            // window top.
            return top - (starts[j] - scroll);
        }

        /** How much of group j shows, fading as it runs past the window's edges. */
        float fade(int j) {
            float gt = groupTop(j);
            float gb = gt - (ends[j] - starts[j]);
            // Sums how far the group sticks out above the top and below the bottom of the window.
            float out = Math.max(0.0F, gt - top) + Math.max(0.0F, top - height - gb);
            // Fully gone 12 units out: a group sticking 6 units past an edge shows at half.
            return WhiteSpaceRenderer.clamp(1.0F - out / 12.0F);
        }

        private float windowAt(int k) {
            float h = ends[k] - starts[k];
            // Adds following groups while they still end within the room; group k counts even if
            // it alone is taller than the room.
            for (int j = k + 1; j < ends.length && ends[j] - starts[k] <= WhiteSpaceRenderer.room(); j++) {
                h = ends[j] - starts[k];
            }
            return h;
        }

        private int at(float s) {
            int k;
            // The last group whose start is at or before s, capped at last.
            for (k = 0; k < last && starts[k + 1] <= s; k++) {
            }
            return k;
        }
    }

    /**
     * Moves the given number of whole groups from the group at from and returns that group's
     * start, clamped between group 0 and last; 0 when no item is open.
     */
    static float scrollTo(float from, int groups) {
        if (WhiteSpace.open < 0) {
            return 0.0F;
        }
        Window win = new Window(WhiteSpace.open, from);
        return win.starts[Mth.clamp(win.at(from) + groups, 0, win.last)];
    }

    /**
     * How many whole groups fit in the room starting from the group at from, at least 1; a page
     * step scrolls by this count.
     */
    static int pageGroups(float from) {
        if (WhiteSpace.open < 0) {
            return 1;
        }
        Window win = new Window(WhiteSpace.open, from);
        int k = win.at(from);
        int count;
        for (count = 1; k + count < win.ends.length && win.ends[k + count] - win.starts[k] <= room(); count++) {
        }
        return count;
    }

    private static Component credit() {
        WhiteSpaceSource source = WhiteSpaceSource.credited();
        // No credited source means no credit plate at all.
        if (source == null) {
            return null;
        }
        String notice = source.notice;
        String handle = source.handle;
        // Only the first occurrence of the handle is coloured; a missing handle leaves the notice
        // plain.
        int at = handle == null ? -1 : notice.indexOf(handle);
        if (at < 0) {
            return SaoUi.caption(notice);
        }
        return SaoUi.caption(Component.literal(notice.substring(0, at))
                .append(Component.literal(handle).withColor(16724808))
                .append(Component.literal(notice.substring(at + handle.length()))));
    }

    private static void drawCredit(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        Component notice = (Component) p.ref;
        // Skips drawing when alpha is 0.02 or below.
        if (p.alpha > 0.02F) {
            SaoUi.ruleSegment(g, 8, 0, p.w - 16, 13225686, 1.0F, p.alpha, 0);
            g.drawString(font, notice, (p.w - font.width(notice)) / 2, 4, SaoUi.argb(p.alpha, 9080985), false);
        }
    }

    private static void panel(List<WhiteSpaceView.Plate> out, Font font, int item, float unfold, float content,
            float alpha, float push, float fold, String id) {
        // No plate until the panel has started to unfold.
        if (unfold <= 0.0F) {
            return;
        }
        // The same measured height is used by extent, panelY and filmSwitch, so all of them agree
        // on where the panel ends.
        int h = panelBody(null, font, item, 1.0F, 1.0F);
        float yOpen = top() - 26 * item;
        float yc = panelY(yOpen, h);
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(-99.0F, yc, 1.88F), 120, h);
        p.kind = PANEL;
        p.index = item;
        p.pivotY = 0.0F;
        p.sy = easeOutCubic(unfold) * (1.0F - easeInCubic(fold));
        p.alpha = clamp(unfold * 3.0F) * alpha * (1.0F - fold);
        // Panel text also fades as the menu folds away.
        p.content = content * (1.0F - fold);
        p.lift(-push);
        out.add(p);
    }

    /** The skill rows of a window; a null prefix builds the retracting rows of the previous panel. */
    private static void rows(List<WhiteSpaceView.Plate> out, Window win, String prefix, float retract, float alpha,
            float push, float fold, float now, float partial) {
        for (int j = 0; j < win.list.size(); j++) {
            Skill skill = win.list.get(j);
            // The row centre, 11 units (half the 22-unit row) below the group top.
            float rowY = win.groupTop(j) - 11.0F;
            float fade = win.fade(j);
            // Sliders are built on their own schedule, even before their row has appeared, and
            // carry the group's fade in their alpha.
            sliders(out, win.item, skill, j, rowY, prefix == null, retract, alpha * fade, push, fold, now, partial);
            // Rows appear one after another, 0.8 apart, starting 2 units after contentAt;
            // retracting rows use the shared retract value instead.
            float t = prefix == null ? retract : clamp((now - WhiteSpace.contentAt - 2.0F - 0.8F * j) / 5.0F);
            if (!(t <= 0.0F)) {
                // The prefix keeps live and retracting rows apart, so springs and hover state do
                // not mix between the two panels.
                String id = (prefix == null ? "skill.prev:" : prefix) + skill.id();
                WhiteSpaceView.Plate row = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(82.0F, rowY, 1.88F),
                        156, 22);
                row.kind = ROW;
                row.index = win.item;
                row.ref = skill;
                row.pivotX = 0.0F;
                row.sx = (0.3F + 0.7F * easeOutCubic(t)) * (1.0F - easeInCubic(fold));
                row.alpha = clamp(t * 2.5F) * alpha * (1.0F - fold) * fade;
                // Retracting rows never take hits, and live rows only once they are past 60%.
                row.interactive = prefix != null && t > 0.6F;
                float hov = WhiteSpace.spring(id, partial);
                row.lift(0.1F * hov - push - press(id, now));
                // A refused row shakes for 6 units: a sine whose amplitude drops linearly from 3,
                // giving 1.5 at 3 units in.
                if (id.equals(WhiteSpace.denied)) {
                    float d = now - WhiteSpace.deniedAt;
                    if (d < 6.0F) {
                        row.shake = Mth.sin(d * 2.6F) * 3.0F * (1.0F - d / 6.0F);
                    }
                }
                out.add(row);
                // Rows for skills from unofficial addons also get a warning mark.
                if (AddonSkills.unofficial(skill)) {
                    addon(out, win.item, skill, rowY, prefix == null, row, partial);
                }
            }
        }
    }

    /** The warning mark beside a skill from an unofficial addon, and its card while hovered. */
    private static void addon(List<WhiteSpaceView.Plate> out, int item, Skill skill, float rowY, boolean retracting,
            WhiteSpaceView.Plate row, float partial) {
        // Retracting marks get their own ids and never show a hover, so their card cannot open.
        String id = (retracting ? "addon.prev:" : "addon:") + skill.id();
        // Placed at local (165, 11) of the row, which lies past the row's 156-unit width.
        WhiteSpaceView.Plate mark = new WhiteSpaceView.Plate(id, row.point(165.0F, 11.0F), 12, 12);
        mark.kind = ADDON;
        mark.index = item;
        mark.ref = skill;
        mark.on = row;
        mark.onX = 159.0F;
        mark.onY = 5.0F;
        // The mark copies its row's alpha and interactivity, so it appears and retracts with it.
        mark.alpha = row.alpha;
        mark.interactive = row.interactive;
        float hov = retracting ? 0.0F : WhiteSpace.spring(id, partial);
        mark.lift(0.02F + 0.1F * hov);
        mark.sx = mark.sy = 1.0F + 0.2F * hov;
        out.add(mark);
        if (hov <= 0.01F) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The card height follows the wrapped text: 18 for the title, 8 per line, 4 below. Two
        // lines give 38.
        int lines = font.split(addonText(skill), 140).size();
        int h = 18 + 8 * lines + 4;
        WhiteSpaceView.Plate card = new WhiteSpaceView.Plate("addoncard:" + skill.id(),
                WhiteSpaceView.onSphere(82.0F, rowY - 11.0F - 3.0F - h * 0.5F, 1.88F), 156, h);
        card.kind = ADDON_CARD;
        card.ref = skill;
        card.sy = 0.6F + 0.4F * easeOutCubic(hov);
        card.alpha = clamp(hov * 1.5F) * row.alpha;
        card.lift(0.15F);
        out.add(card);
    }

    private static Component addonText(Skill skill) {
        // A skill whose addon name is not known uses a separate wording that names only the owner.
        String mod = AddonSkills.addon(skill);
        return SaoUi.caption(mod != null
                ? Component.translatable("gui.rimulib.void.addon", mod, ownerName(skill))
                : Component.translatable("gui.rimulib.void.addon_unknown", ownerName(skill)));
    }

    /** The skill set's own wording for a key if it has one, else the shared one. */
    static Component worded(SkillSet set, String key) {
        if (set != null) {
            String own = "gui." + set.namespace() + "." + key;
            if (Language.getInstance().has(own)) {
                return Component.translatable(own);
            }
        }
        return Component.translatable("gui.rimulib." + key);
    }

    private static String ownerName(Skill skill) {
        // Falls back to the namespace itself when the platform has no display name for it; a skill
        // with no set counts as rimulib.
        SkillSet set = SkillSet.of(skill);
        String id = set == null ? "rimulib" : set.namespace();
        return Platform.get().modName(id).orElse(id);
    }

    private static void sliders(List<WhiteSpaceView.Plate> out, int item, Skill skill, int j, float rowY,
            boolean retracting, float retract, float alpha, float push, float fold, float now, float partial) {
        // Only skills with a power have sliders.
        if (skill.power() == null) {
            return;
        }
        String[] sliders = slidersOf(skill);
        for (int s = 0; s < sliders.length; s++) {
            // Within a row, each slider starts 0.6 after the one above; rows are 0.8 apart and
            // begin 3 units after contentAt.
            float t = retracting ? retract : clamp((now - WhiteSpace.contentAt - 3.0F - 0.8F * j - 0.6F * s) / 5.0F);
            if (!(t <= 0.0F)) {
                String id = (retracting ? "slider.prev:" : "") + sliders[s] + skill.id();
                // Slider centres sit 18, 30, 42 and 54 units below the row centre.
                float drop = 18 + 12 * s;
                WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                        WhiteSpaceView.onSphere(86.0F, rowY - drop, 1.88F), 148, 11);
                p.kind = SLIDER;
                p.index = item;
                p.ref = skill;
                p.pivotX = 0.0F;
                p.sx = (0.3F + 0.7F * easeOutCubic(t)) * (1.0F - easeInCubic(fold));
                p.alpha = clamp(t * 2.5F) * alpha * (1.0F - fold);
                // Retracting sliders take no hits; live ones do once past 60%.
                p.interactive = !retracting && t > 0.6F;
                float hov = WhiteSpace.spring(id, partial);
                p.lift(0.05F * hov - push - press(id, now));
                out.add(p);
                // The danger card hangs under the power or width slider while it is hovered or held.
                boolean wide = sliders[s].equals("width:");
                if ((s == 0 || wide) && !retracting && (wide ? SkillTuning.warnsWidth(skill) : SkillTuning.warns(skill))) {
                    // Shows fully while the slider is being dragged even if the spring has not
                    // caught up.
                    float k = Math.max(hov, id.equals(WhiteSpace.dragging) ? 1.0F : 0.0F);
                    if (k > 0.01F) {
                        // Placed under the slider: half the slider's 11 height, a 3-unit gap, then
                        // half the card's 40.
                        WhiteSpaceView.Plate c = new WhiteSpaceView.Plate((wide ? "warncard.width:" : "warncard:")
                                + skill.id(), WhiteSpaceView.onSphere(86.0F, rowY - drop - 5.5F - 3.0F - 20.0F, 1.88F),
                                148, 40);
                        c.kind = WARN_CARD;
                        c.ref = skill;
                        c.sy = 0.6F + 0.4F * easeOutCubic(k);
                        c.alpha = clamp(k * 1.5F) * p.alpha;
                        c.lift(0.15F - push);
                        out.add(c);
                    }
                }
            }
        }
    }

    /** The scroll bar, cut into short pieces so it follows the curve of the sphere. */
    private static void scrollBar(List<WhiteSpaceView.Plate> out, Window win, float alpha) {
        // Thumb length is height squared over the full list length, at least 16: a 100-unit window
        // over a 250-unit list gives 40.
        float thumb = Math.max(16.0F, win.height * win.height / win.reach());
        // Maps scroll 0 to the window top and max scroll to the lowest thumb position. The caller
        // builds the bar only when max scroll is above 0, so this never divides by it as 0.
        float thumbTop = win.top - (win.height - thumb) * win.scroll / win.maxScroll();
        float thumbBottom = thumbTop - thumb;
        float bottom = win.top - win.height;
        // The bar is cut into 16-unit pieces; the last piece is shorter, though never under 1
        // unit.
        int pieces = (int) Math.ceil(win.height / 16.0F);
        // Moves the bar right when any row in the window has an addon mark, so the two do not
        // overlap.
        int x = win.list.stream().anyMatch(AddonSkills::unofficial) ? 184 : 167;
        for (int k = 0; k < pieces; k++) {
            float pieceTop = win.top - 16 * k;
            int h = Math.max(1, Math.round(Math.min(16.0F, pieceTop - bottom)));
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("scroll:" + k,
                    WhiteSpaceView.onSphere(x + 2.0F, pieceTop - h * 0.5F, 1.88F), 4, h);
            piece.kind = SCROLL;
            piece.index = win.item;
            piece.perspective = 1.0F;
            // Each piece carries its own span and the thumb's span; drawScrollPiece draws their
            // overlap.
            piece.ref = new float[]{pieceTop, pieceTop - h, thumbTop, thumbBottom};
            piece.alpha = alpha;
            out.add(piece);
        }
    }

    /** The info window, flying out from where it was opened, and its pills. */
    private static void info(List<WhiteSpaceView.Plate> out, Font font, WhiteSpace.Info inf, float now, float ga,
            float fold, float partial) {
        boolean opening = inf == WhiteSpace.info;
        // Opening runs over 8 units and closing over 5; the closing t runs backwards, so the same
        // path is retraced.
        float t = opening ? clamp((now - inf.openedAt) / 8.0F) : 1.0F - clamp((now - inf.closedAt) / 5.0F);
        t *= 1.0F - fold;
        // Measures the content first; the height sizes the plate and positions the pills.
        int h = infoBody(null, font, inf, 200, 1.0F, 0.0F, 0.0F);
        Vector3f anchor = WhiteSpaceView.onSphere(inf.x, inf.y, 1.62F);
        // Flies from the point it was opened from to its anchor on the 1.62 sphere, inside the
        // 1.88 one the rest uses, so it sits nearer the viewer.
        Vector3f centre = new Vector3f(inf.from).lerp(anchor, opening ? easeOutBack(t) : easeOutCubic(t));
        WhiteSpaceView.Plate w = new WhiteSpaceView.Plate(opening ? "info" : "info:closing", centre, 200, h);
        w.kind = INFO;
        w.ref = inf;
        float k = easeOutCubic(t);
        // Starts at the size of the plate it came from and grows to full size.
        w.sx = Mth.lerp(k, inf.fromW / 200.0F, 1.0F);
        w.sy = Mth.lerp(k, (float) inf.fromH / h, 1.0F);
        w.alpha = clamp(t * 3.0F) * ga;
        // Content appears 5 units after opening and fades in 2 on closing, faster than the window
        // itself.
        w.content = opening ? clamp((now - inf.openedAt - 5.0F) / 3.0F) : clamp(1.0F - (now - inf.closedAt) / 2.0F);
        w.content *= 1.0F - fold;
        // The window takes hits only once it has nearly arrived.
        w.interactive = opening && t > 0.9F;
        out.add(w);
        for (String id : pills(inf)) {
            int[] at = pill(inf, id, h);
            float hov = opening ? WhiteSpace.spring(id, partial) : 0.0F;
            WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(opening ? id : id + ":closing",
                    w.point(at[0] + 29.0F, at[1] + 8.0F), 58, 16);
            b.kind = PILL;
            b.ref = inf;
            b.alpha = w.alpha * w.content;
            b.interactive = w.interactive;
            float lift = 0.006F + 0.02F * hov - press(id, now);
            b.lift(lift);
            // Always sorted just in front of the window it sits on.
            b.sortDist = w.centre.distance(WhiteSpaceView.E0) - 0.005F - lift;
            out.add(b);
        }
    }

    private static float infoAmount(float now) {
        // An opening window drives the dim and push; a closing one winds them back; neither gives
        // 0.
        if (WhiteSpace.info != null) {
            return clamp((now - WhiteSpace.info.openedAt) / 8.0F);
        }
        if (WhiteSpace.closing != null) {
            return 1.0F - clamp((now - WhiteSpace.closing.closedAt) / 5.0F);
        }
        return 0.0F;
    }

    private static float goldness(int i, float now) {
        // The open item turns gold over 3 units after goldAt; the previous one loses it over 3
        // units after prevAt.
        if (i == WhiteSpace.open) {
            return clamp((now - WhiteSpace.goldAt) / 3.0F);
        }
        if (i == WhiteSpace.prev) {
            return 1.0F - clamp((now - WhiteSpace.prevAt) / 3.0F);
        }
        return 0.0F;
    }

    private static float press(String id, float now) {
        if (!id.equals(WhiteSpace.pressed)) {
            return 0.0F;
        }
        // A half sine over 4 units after the press, peaking at 0.04 at 2 units; callers subtract
        // it from lift, so the plate dips and returns.
        return 0.04F * Mth.sin(3.1415927F * clamp((now - WhiteSpace.pressedAt) / 4.0F));
    }

    /** The plate under the screen centre; while the info window is open only it and its pills take hits. */
    private static String hit(List<WhiteSpaceView.Plate> plates, float width, float height) {
        if (!WhiteSpace.capturesInput()) {
            return null;
        }
        List<WhiteSpaceView.Plate> order = new ArrayList<>(plates);
        // Nearest first, so the first plate that contains the centre is the one in front.
        order.sort(Comparator.comparingDouble(plate -> plate.dist));
        boolean modal = WhiteSpace.info != null;
        for (WhiteSpaceView.Plate p : order) {
            // Needs a projection, interactivity and alpha of at least 0.5; while modal only the
            // info window and its pills count.
            if (p.m != null && p.interactive && !(p.alpha < 0.5F) && (!modal || p.kind == INFO || p.kind == PILL)) {
                Vector2f local = p.local(width * 0.5F, height * 0.5F);
                if (!p.contains(local)) {
                    continue;
                }
                // Any info plate answers as "info", whatever its own id.
                return p.kind == INFO ? "info" : p.id;
            }
        }
        return null;
    }

    private static boolean carriedSkill(WhiteSpace.Info inf) {
        // Locked skills and item info windows get only the close pill.
        return inf.skill != null && !(inf.skill instanceof LockedSkill);
    }

    private static String[] pills(WhiteSpace.Info inf) {
        return carriedSkill(inf) ? new String[]{"info:setkey", "info:select", "info:close"} : new String[]{"info:close"};
    }

    private static int[] pill(WhiteSpace.Info inf, String id, int h) {
        // Pills sit 10 units above the window's bottom, matching the 16 + 10 that infoBody adds to
        // its height.
        int y = h - 16 - 10;
        if (!carriedSkill(inf)) {
            // A lone close pill is centred: (200 - 58) / 2 = 71.
            return id.equals("info:close") ? new int[]{71, y} : null;
        }
        return switch (id) {
            // Three 58-wide pills at 9, 71 and 133 leave 4-unit gaps and a 9-unit margin each side
            // of the 200-wide window.
            case "info:setkey" -> new int[]{9, y};
            case "info:select" -> new int[]{71, y};
            case "info:close" -> new int[]{133, y};
            default -> null;
        };
    }

    private static void backdrop(GuiGraphics g, int width, int height, float now, float partial) {
        float since = now - WhiteSpace.stateAt;
        switch (WhiteSpace.state) {
            case WARP_IN:
                // The warp-in wipe runs over 10 units with easing at both ends.
                SaoUi.wipe(g, width, height, easeInOutCubic(clamp(since / 10.0F)), 1.0F);
                break;
            case OPEN:
                // -1 is every ARGB bit set, an opaque white fill.
                g.fill(0, 0, width, height, -1);
                break;
            case WARP_OUT:
                // Warp-out holds the full fill for 3 units, then wipes back out over 5.
                if (since < 3.0F) {
                    g.fill(0, 0, width, height, -1);
                } else {
                    SaoUi.wipe(g, width, height, 1.0F - easeInOutCubic(clamp((since - 3.0F) / 5.0F)), 1.0F);
                }
                break;
            case SHATTER:
                drawShards(g, width, height, since);
                break;
            default:
                break;
        }
    }

    /**
     * One triangular piece of the cracked glass, with the state it falls with.
     */
    private static final class Shard {
        /**
         * Corner positions in screen pixels, fixed by shatter; the fall is applied at draw time.
         */
        final float[] x = new float[3];
        final float[] y = new float[3];
        /**
         * Centroid, the point each piece moves and rotates around.
         */
        float cx;
        float cy;
        /**
         * Velocity in pixels per time unit, away from the impact point.
         */
        float vx;
        float vy;
        /**
         * Spin in degrees per time unit; tilt and zoom are passed on to the mirrored draw.
         */
        float spin;
        float tilt;
        float zoom;
    }

    private static void drawShards(GuiGraphics g, int width, int height, float since) {
        // Planned lazily on the first shatter frame for the screen size then in use, and kept
        // until reset().
        if (shards == null) {
            shards = shatter(width, height);
        }
        boolean mirrors = SaoUi.shader != null;
        // Pieces fade out between 8 and 14 units.
        float alpha = 1.0F - clamp((since - 8.0F) / 6.0F);
        // Pieces hold still for 1 unit, then fly.
        float t = Math.max(0.0F, since - 1.0F);
        float gravity = height * 0.0025F;
        // Pieces shrink by up to 30% over 13 units of flight.
        float scale = 1.0F - 0.3F * clamp(t / 13.0F);
        int flags = since < 2.0F ? 1 : 0;
        float[] px = new float[3];
        float[] py = new float[3];
        for (Shard s : shards) {
            float cx = s.cx + s.vx * t;
            // Constant velocity plus a gravity term, so each piece falls in a parabola.
            float cy = s.cy + s.vy * t + 0.5F * gravity * t * t;
            float turn = (float) Math.toRadians(s.spin * t);
            float cos = Mth.cos(turn);
            float sin = Mth.sin(turn);
            for (int k = 0; k < 3; k++) {
                // Each corner is scaled and rotated around the moving centroid.
                float dx = (s.x[k] - s.cx) * scale;
                float dy = (s.y[k] - s.cy) * scale;
                px[k] = cx + dx * cos - dy * sin;
                py[k] = cy + dx * sin + dy * cos;
            }
            g.pose().pushPose();
            // Maps the 64x64 shard triangle onto this piece's three corners.
            g.pose().mulPose(SaoUi.matrix(new Matrix3x2f((px[1] - px[0]) / 64.0F, (py[1] - py[0]) / 64.0F,
                    (px[2] - px[0]) / 64.0F, (py[2] - py[0]) / 64.0F, px[0], py[0])));
            // The mirrored draw is used when a shader is available, otherwise a flat tinted
            // triangle.
            if (mirrors) {
                SaoUi.mirrorShard(g, cx / width, cy / height, s.tilt + turn * 0.8F, s.zoom, alpha, since < 2.0F);
            } else {
                SaoUi.shard(g, 15923455, alpha, flags);
            }
            g.pose().popPose();
        }
        // A white flash over everything fades from 75% over the first 2 units.
        if (since < 2.0F) {
            g.fill(0, 0, width, height, SaoUi.argb(0.75F * (1.0F - since / 2.0F), 16777215));
        }
    }

    /**
     * Plans the shatter: cut the screen along a jittered grid, triangulate each cell, and send the
     * pieces out from the impact point. Deterministic, so the fall never flickers mid-flight.
     */
    private static Shard[] shatter(int width, int height) {
        // A 9 by 6 grid of cells over the screen, with 10 by 7 joints.
        float cw = width / 9.0F;
        float ch = height / 6.0F;
        float[][] gx = new float[10][7];
        float[][] gy = new float[10][7];
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 6; j++) {
                // Joins on the screen edge stay put.
                boolean edgeX = i == 0 || i == 9;
                boolean edgeY = j == 0 || j == 6;
                // Interior joints are jittered by up to 35% of a cell each way.
                gx[i][j] = i * cw + (edgeX ? 0.0F : (hash(i, j, 1) - 0.5F) * 0.7F * cw);
                gy[i][j] = j * ch + (edgeY ? 0.0F : (hash(i, j, 2) - 0.5F) * 0.7F * ch);
            }
        }
        // Impact -1 puts it at the left edge, 0 in the middle and 1 at the right; it is always at
        // mid-height.
        float ix = width * (0.5F + WhiteSpace.impact * 0.5F);
        float iy = height * 0.5F;
        List<Shard> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 6; j++) {
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // The diagonal is flipped per cell, so the cracks do not read as a pattern.
                int[][][] tris = hash(i, j, 3) < 0.5F
                        ? new int[][][]{{corners[0], corners[1], corners[2]}, {corners[0], corners[2], corners[3]}}
                        : new int[][][]{{corners[0], corners[1], corners[3]}, {corners[1], corners[2], corners[3]}};
                // Two triangles per cell give 108 shards in all.
                for (int t = 0; t < 2; t++) {
                    Shard s = new Shard();
                    for (int k = 0; k < 3; k++) {
                        s.x[k] = gx[tris[t][k][0]][tris[t][k][1]];
                        s.y[k] = gy[tris[t][k][0]][tris[t][k][1]];
                    }
                    s.cx = (s.x[0] + s.x[1] + s.x[2]) / 3.0F;
                    s.cy = (s.y[0] + s.y[1] + s.y[2]) / 3.0F;
                    float dx = s.cx - ix;
                    float dy = s.cy - iy;
                    // At least 1, so a piece centred on the impact point does not divide by zero.
                    float len = Math.max(1.0F, Mth.sqrt(dx * dx + dy * dy));
                    // Each shard uses distinct salts in hash (t added to each base), so the two
                    // triangles of a cell, and each property, get different values.
                    float speed = height * (0.012F + 0.025F * hash(i, j, 4 + t));
                    s.vx = dx / len * speed;
                    // A small upward kick is subtracted, so pieces first rise a little before
                    // gravity wins.
                    s.vy = dy / len * speed - height * 0.004F;
                    // Spin between 4 and 18 degrees per unit, with the sign from another hash.
                    s.spin = (4.0F + 14.0F * hash(i, j, 6 + t)) * (hash(i, j, 8 + t) < 0.5F ? -1.0F : 1.0F);
                    // Tilt within ±0.875 radians, turned half around in about a third of the
                    // pieces.
                    s.tilt = (hash(i, j, 10 + t) - 0.5F) * 1.75F + (hash(i, j, 14 + t) < 0.34F ? 3.1415927F : 0.0F);
                    // Zoom between 0.82 and 1.27.
                    s.zoom = 0.82F + 0.45F * hash(i, j, 12 + t);
                    out.add(s);
                }
            }
        }
        return out.toArray(new Shard[0]);
    }

    /**
     * A hash that does not look like one, for shard jitter; returns a value in [0, 1).
     */
    private static float hash(int a, int b, int c) {
        // Int overflow wraps in Java, which this mixing relies on; the shifts and xors spread the
        // bits.
        int h = a * 374761393 + b * 668265263 + c * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1).
        return (h & 0xffffff) / 1.6777216E07F;
    }

    /**
     * The title, one letter at a time.
     */
    private static void drawGlyph(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        g.drawString(font, (Component) p.ref, 1, 9, SaoUi.argb(p.alpha, 3883080), false);
    }

    /**
     * One cell of the rule; the first and last cells fade out at their ends.
     */
    private static void drawRulePiece(GuiGraphics g, WhiteSpaceView.Plate p, float now) {
        // First and last pieces get their own fade codes; middle pieces pass 4.
        int fade = p.index == 0 ? 1 : p.index == 13 ? 2 : 4;
        SaoUi.ruleSegment(g, 0, 3, p.w, 9080985, p.content, p.alpha, fade);
    }

    private static void drawButton(GuiGraphics g, WhiteSpaceView.Plate p, float now, float partial) {
        int i = p.index;
        SkillSet set = WhiteSpace.set(i);
        float hov = WhiteSpace.spring(p.id, partial);
        float gold = goldness(i, now);
        float a = p.alpha;
        int accent = set.accent;
        // The hover glow is a 34-unit disc behind the 22-unit face.
        SaoUi.disc(g, -4, -4, 34, accent, 0.5F * hov * a, 2);
        SaoUi.shadow(g, 2, 4, 22, 22, 1712688, 0.18F * a, 3, false);
        int face = SaoUi.mix(16514044, 16037439, gold);
        SaoUi.disc(g, 2, 2, 22, face, a, 4);
        // Past half gold the ring switches to the bold white ring; otherwise it blends toward the
        // accent on hover.
        int ring = gold > 0.5F ? 16777215 : SaoUi.mix(13225686, accent, hov);
        SaoUi.disc(g, 2, 2, 22, ring, a, gold > 0.5F ? 3 : 1);
        // The item icon is drawn only while the button is more than half visible.
        if (a > 0.5F) {
            g.renderItem(WhiteSpace.STACKS.get(i), 5, 5);
            // An item that is not carried is veiled by the face colour.
            if (!WhiteSpace.carried[i]) {
                SaoUi.disc(g, 3, 3, 20, face, 0.55F * a, 0);
            }
        }
    }

    /**
     * The name label beside a button.
     */
    private static void drawLabel(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 1712688, 0.12F * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 16514044, a, 3, true);
        Component name = (Component) p.ref;
        if (a > 0.05F) {
            g.drawString(font, name, (p.w - font.width(name)) / 2, 4, SaoUi.argb(a, 3883080), false);
        }
    }

    /**
     * The item panel, with an accent strip along its top.
     */
    private static void drawPanel(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        float a = p.alpha;
        SkillSet set = WhiteSpace.set(p.index);
        // The panel's top strip inset 3 units at each side takes the item's accent.
        SaoUi.shadow(g, 0, 4, p.w, p.h, 1712688, 0.16F * a, 1, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 16514044, a, 1, true);
        SaoUi.plate(g, 3, 0, p.w - 6, 2, set.accent, a, 0, false);
        panelBody(g, font, p.index, a, p.content);
    }

    /**
     * The panel's content: name, item, lore, carried state and skill count. With a null graphics it
     * only measures, and returns the panel height.
     */
    private static int panelBody(GuiGraphics g, Font font, int item, float a, float content) {
        Item magic = WhiteSpace.ITEMS.get(item);
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];
        // Text alpha combines plate alpha with content progress; text draws only with a graphics
        // and above 0.02.
        float ta = a * content;
        boolean words = g != null && ta > 0.02F;
        // The layout runs top to bottom in y; with a 1-line name and 2 lore lines the height comes
        // to 128.
        int y = 9;
        String name = WhiteSpace.STACKS.get(item).getHoverName().getString();
        List<FormattedCharSequence> lines = spacedLines(font, name, 104);
        // Too long to space out: fall back to plain capitals.
        if (lines.size() > 3) {
            lines = font.split(SaoUi.text(name.toUpperCase(Locale.ROOT)), 104);
        }
        for (FormattedCharSequence line : lines) {
            if (words) {
                g.drawString(font, line, (120 - font.width(line)) / 2, y, SaoUi.argb(ta, 3883080), false);
            }
            // The y steps run whether or not anything is drawn, so the measuring and drawing
            // passes give the same height.
            y += 10;
        }
        y += 3;
        if (g != null) {
            SaoUi.rule(g, 12, y, 96, 13225686, 1.0F, ta);
        }
        y += 6;
        if (g != null) {
            SaoUi.shadow(g, 40, y + 2, 40, 40, 1712688, 0.12F * a, 3, false);
            SaoUi.disc(g, 40, y, 40, 16514044, a, 4);
            SaoUi.disc(g, 40, y, 40, 13225686, a, 1);
            // The icon waits until content is past half.
            if (content > 0.5F) {
                g.pose().pushPose();
                g.pose().translate(44.0F, y + 4.0F, 0.0F);
                g.pose().scale(2.0F, 2.0F, 1.0F);
                g.renderItem(WhiteSpace.STACKS.get(item), 0, 0);
                g.pose().popPose();
            }
        }
        y += 47;
        List<FormattedCharSequence> lore = font.split(SaoUi.caption(Component.translatable(magic.getDescriptionId()
                + ".lore")), 104);
        // At most 6 lore lines of 8 units each count toward the height.
        for (int l = 0; l < Math.min(6, lore.size()); l++) {
            if (words) {
                g.drawString(font, lore.get(l), (120 - font.width(lore.get(l))) / 2, y, SaoUi.argb(ta, 9080985), false);
            }
            y += 8;
        }
        y += 5;
        Component chip = SaoUi.caption(Component.translatable(have ? "gui.rimulib.void.carried"
                : "gui.rimulib.void.not_carried"));
        int cw = font.width(chip) + 12;
        if (g != null) {
            // The chip is centred in the 120-wide panel and sized from its text plus 12.
            SaoUi.plate(g, (120 - cw) / 2, y, cw, 12, have ? 15135979 : 15659251, a, 3, true);
            if (words) {
                g.drawString(font, chip, (120 - font.width(chip)) / 2, y + 3, SaoUi.argb(ta, have ? 3055195 : 9080985),
                        false);
            }
        }
        y += 16;
        int count = set.skills.size();
        Component skills = SaoUi.caption(count == 1 ? Component.translatable("gui.rimulib.void.skills_one")
                : Component.translatable("gui.rimulib.void.skills", count));
        if (words) {
            g.drawString(font, skills, (120 - font.width(skills)) / 2, y, SaoUi.argb(ta, 9080985), false);
        }
        y += 9;
        // 7 units of bottom padding.
        return y + 7;
    }

    /**
     * {@link SaoUi#spaced(String)} per word, word-wrapped to {@code max}.
     */
    private static List<FormattedCharSequence> spacedLines(Font font, String s, int max) {
        List<FormattedCharSequence> out = new ArrayList<>();
        String line = "";
        // Splits on runs of spaces and joins spaced words with three spaces; a single word wider
        // than max still gets a line of its own.
        for (String word : s.trim().split(" +")) {
            String spaced = SaoUi.spaced(word);
            String longer = line.isEmpty() ? spaced : line + "   " + spaced;
            // A line is flushed only if it already has text, so the first word of each line is
            // never moved on.
            if (!line.isEmpty() && font.width(SaoUi.text(longer)) > max) {
                out.add(SaoUi.text(line).getVisualOrderText());
                line = spaced;
            } else {
                line = longer;
            }
        }
        if (!line.isEmpty()) {
            out.add(SaoUi.text(line).getVisualOrderText());
        }
        return out;
    }

    /**
     * One piece of the scroll bar: the track, and the part of the thumb that falls on this piece.
     */
    private static void drawScrollPiece(GuiGraphics g, WhiteSpaceView.Plate p) {
        float[] at = (float[]) p.ref;
        float a = p.alpha;
        g.fill(1, 0, 3, p.h, SaoUi.argb(0.35F * a, 13225686));
        // hi and lo are the overlap of this piece's span and the thumb's span, in layout units
        // where up is larger.
        float hi = Math.min(at[0], at[2]);
        float lo = Math.max(at[1], at[3]);
        if (hi > lo) {
            // Converted to local y from the piece top: a piece 100 to 84 and a thumb 90 to 50 fill
            // local rows 10 to 16.
            g.fill(0, Math.round(at[0] - hi), 4, Math.round(at[0] - lo), SaoUi.argb(a, WhiteSpace.set(p.index).accent));
        }
    }

    /**
     * The small gold notch pointing from the open item to its panel.
     */
    private static void drawNotch(GuiGraphics g, WhiteSpaceView.Plate p) {
        g.pose().pushPose();
        // Maps the 64-unit shard triangle onto (6, 0), (0, 5) and (6, 10), a wedge pointing left
        // across the 6 by 10 notch plate.
        g.pose().mulPose(SaoUi.matrix(new Matrix3x2f(-0.09375F, 0.078125F, 0.0F, 0.15625F, 6.0F, 0.0F)));
        SaoUi.shard(g, 16037439, p.alpha, 2);
        g.pose().popPose();
    }

    /**
     * A skill that is not unlocked yet: dimmed art, and a lock with its label at the right.
     */
    private static void drawLockedRow(GuiGraphics g, Font font, WhiteSpaceView.Plate p, LockedSkill locked,
            float partial) {
        SkillSet set = WhiteSpace.set(p.index);
        float hov = WhiteSpace.spring(p.id, partial);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 1712688, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(16514044, 16777215, hov), a, 1, true);
        if (hov > 0.01F) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * hov, 0, false);
        }
        // The art is drawn at 55% of the row's alpha to dim it.
        SkillArt.card(g, set, locked, 6, 3, 32, 16, a * 0.55F);
        if (a > 0.02F) {
            Component label = SaoUi.caption(Component.translatable("gui.rimulib.void.locked"));
            int lockX = p.w - 12;
            // The label is right-aligned to the lock, 4 units to its left.
            int labelX = lockX - 4 - font.width(label);
            g.drawString(font, label, labelX, 8, SaoUi.argb(a, 9080985), false);
            padlock(g, lockX, 11, a);
            int right = labelX - 4;
            int dim = SaoUi.argb(a, 11909826);
            // Title and tier are cut to fit between x 44 and the label.
            g.drawString(font, fit(font, locked.title(), right - 44, false), 44, 4, dim, false);
            g.drawString(font, fit(font, locked.tier(), right - 44, true), 44, 12, dim, false);
        }
    }

    /**
     * A padlock, drawn in flat fills: a body, and a shackle of three bars.
     */
    private static void padlock(GuiGraphics g, int x, int y, float a) {
        int rgb = SaoUi.argb(a, 9080985);
        // A 7 by 5 body, a bar 3 above it and two 2-tall posts joining them.
        g.fill(x, y, x + 7, y + 5, rgb);
        g.fill(x + 1, y - 3, x + 6, y - 2, rgb);
        g.fill(x + 1, y - 2, x + 2, y, rgb);
        g.fill(x + 5, y - 2, x + 6, y, rgb);
    }

    /**
     * One skill row: art, title and tier, with the key cap and the recharge time at the right.
     */
    private static void drawRow(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        // Locked entries share the row kind but are drawn separately.
        if (p.ref instanceof LockedSkill locked) {
            drawLockedRow(g, font, p, locked, partial);
            return;
        }
        Skill skill = (Skill) p.ref;
        SkillSet set = WhiteSpace.set(p.index);
        boolean have = WhiteSpace.carried[p.index];
        float hov = WhiteSpace.spring(p.id, partial);
        float a = p.alpha;
        // Only a carried item has a selected skill.
        boolean selected = have && ClientSkills.selected(set) == skill;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 1712688, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(16514044, 16777215, hov), a, 1, true);
        // The left band: gold for the selected skill, the accent on hover.
        if (selected) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, 16037439, a, 0, false);
        } else if (hov > 0.01F) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * hov, 0, false);
        }
        int remaining = ClientSkills.remaining(skill);
        // tint is only compared below, to decide whether the art gets a veil.
        int tint = have && remaining > 0 ? 10132132 : 16777215;
        g.pose().pushPose();
        g.pose().translate(6.0F, 3.0F, 0.0F);
        // Art is drawn at half scale, so a 64 by 32 image fills the 32 by 16 slot at (6, 3).
        g.pose().scale(0.5F, 0.5F, 1.0F);
        SkillArt.art(g, set, skill, 0, 0);
        g.pose().popPose();
        // Art is veiled when recharging, and more so when the item is not carried.
        if (!have || tint != 16777215) {
            // Recharging art gets a light veil; an item that is not carried gets a heavier veil in
            // the plate colour.
            SaoUi.plate(g, 6, 3, 32, 16, have ? 9079444 : 16514044, (have ? 0.35F : 0.6F) * a, 0, false);
        }
        if (a > 0.02F) {
            String label = SkillKeys.label(skill);
            int capW = capWidth(font, label);
            // Laid out from the right: key cap, then the recharge seconds, then whatever width is
            // left goes to the title and tier.
            int right = p.w - 5;
            if (capW > 0) {
                keyCap(g, font, label, right, 6, !SkillKeys.clashes(skill).isEmpty(), a);
                right -= capW + 4;
            }
            if (have && remaining > 0) {
                // Rounds up by twentieths: 21 gives 2 and 20 gives 1.
                Component left = SaoUi.caption((remaining + 19) / 20 + "s");
                right -= font.width(left);
                g.drawString(font, left, right, 8, SaoUi.argb(a, 9080985), false);
                right -= 4;
                float done = 1.0F - ClientSkills.recharging(skill);
                g.fill(6, p.h - 2, p.w - 6, p.h - 1, SaoUi.argb(0.12F * a, 3883080));
                // The bar under the row fills from the left as recharge completes.
                g.fill(6, p.h - 2, 6 + Math.round((p.w - 12) * done), p.h - 1, SaoUi.argb(a, skill.color()));
            }
            g.drawString(font, fit(font, skill.title(), right - 44, false), 44, 4,
                    SaoUi.argb(a, have ? 3883080 : 11909826), false);
            g.drawString(font, fit(font, skill.tier(), right - 44, true), 44, 12,
                    SaoUi.argb(a, have ? 9080985 : 11909826), false);
        }
        // A chosen row glows gold and fades back to rest.
        if (p.id.equals(WhiteSpace.chosen)) {
            // The chosen glow fades over 6 units after chosenAt.
            float f = 1.0F - clamp((now - WhiteSpace.chosenAt) / 6.0F);
            SaoUi.plate(g, 0, 0, p.w, p.h, 16037439, 0.55F * f * a, 1, false);
        }
    }

    private static void drawSlider(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partial) {
        Skill skill = (Skill) p.ref;
        int kind = sliderKind(p.id);
        float hov = WhiteSpace.spring(p.id, partial);
        boolean held = p.id.equals(WhiteSpace.dragging);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 1, p.w, p.h, 1712688, 0.08F * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(16514044, 16777215, hov), a, 0, true);
        float along = position(skill, kind);
        // Knob on the 68-unit track starting at x 44: position 0.5 puts it at 78.
        int knob = 44 + Math.round(68.0F * along);
        // A tick marks the default setting.
        float first = kind == 0 ? skill.power().position(skill.power().initial())
                : kind == 2 ? Tuning.SPEED.position(Tuning.SPEED.initial())
                : kind == 3 && skill.width() != null ? skill.width().position(skill.width().initial()) : 1.0F;
        int home = 44 + Math.round(68.0F * first);
        SaoUi.plate(g, 44, 4, 68, 3, 15659251, a, 3, true);
        // The coloured fill is drawn only once it would be at least 2 units long.
        if (knob - 44 >= 2) {
            SaoUi.plate(g, 44, 4, knob - 44, 3, skill.color(), a, 3, false);
        }
        g.fill(home, 1, home + 1, 3, SaoUi.argb(0.7F * a, 9080985));
        SaoUi.disc(g, knob - 4, 1, 9, 16514044, a, 4);
        SaoUi.disc(g, knob - 4, 1, 9, held ? 16037439 : SaoUi.mix(13225686, skill.color(), hov), a, held ? 3 : 1);
        if (a > 0.02F) {
            // The power slider's label depends on the skill: length when it has a width, power for
            // factor powers, radius otherwise.
            String name = kind == 1 ? "damage"
                    : kind == 2 ? "speed"
                    : kind == 3 ? "width"
                    : skill.width() != null ? "length" : skill.power().factor() ? "power" : "radius";
            Component label = SaoUi.caption(worded(SkillSet.of(skill), "void." + name));
            g.drawString(font, label, 6, 2, SaoUi.argb(a, 9080985), false);
            // Infinite damage is shown as two linked rings.
            if (kind == 1 && SkillTuning.damage(skill) == Float.POSITIVE_INFINITY) {
                SaoUi.disc(g, p.w - 17, 3, 6, 3883080, a, 1);
                SaoUi.disc(g, p.w - 12, 3, 6, 3883080, a, 1);
            } else {
                Component value = SaoUi.caption(kind == 0 ? powerText(skill.power(), SkillTuning.power(skill))
                        : kind == 2 ? powerText(Tuning.SPEED, SkillTuning.speed(skill))
                        : kind == 3 ? powerText(skill.width(), SkillTuning.width(skill))
                        : damageText(SkillTuning.damage(skill)));
                g.drawString(font, value, p.w - 6 - font.width(value), 2, SaoUi.argb(a, 3883080), false);
            }
        }
    }

    private static void drawWarnCard(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 1712688, 0.18F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 16774131, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, 15026253, a, 0, false);
        if (a < 0.02F) {
            return;
        }
        warning(g, 12, 4, a);
        Component title = SaoUi.caption(Component.translatable("gui.rimulib.void.warn_title"));
        g.drawString(font, title, 20, 5, SaoUi.argb(a, 15026253), false);
        Component body = SaoUi.caption(Component.translatable("gui.rimulib.void.warn",
                powerText(skill.power(), skill.warnAbove())));
        int y = 16;
        // Lines stop once y passes 8 units above the card's bottom, so long text is cut instead of
        // spilling.
        for (FormattedCharSequence line : font.split(body, p.w - 16)) {
            if (y > p.h - 8) {
                break;
            }
            g.drawString(font, line, 8, y, SaoUi.argb(a, 9080985), false);
            y += 8;
        }
    }

    private static void drawAddonMark(GuiGraphics g, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 1712688, 0.1F * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(16774131, 16777215, hov), a, 0, true);
        if (hov > 0.01F) {
            SaoUi.plate(g, 0, p.h - 2, p.w, 2, 15026253, a * hov, 0, false);
        }
        // The triangle is centred across the mark and in its height.
        warning(g, p.w / 2, (p.h - 9) / 2, a);
    }

    private static void drawAddonCard(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 1712688, 0.18F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 16774131, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, 15026253, a, 0, false);
        if (a < 0.02F) {
            return;
        }
        warning(g, 12, 4, a);
        Component title = SaoUi.caption(Component.translatable("gui.rimulib.void.addon_title"));
        g.drawString(font, title, 20, 5, SaoUi.argb(a, 15026253), false);
        int y = 16;
        // Wraps at p.w - 16, which for the 156-wide card is the same 140 that addon() used to size
        // it.
        for (FormattedCharSequence line : font.split(addonText(skill), p.w - 16)) {
            if (y > p.h - 8) {
                break;
            }
            g.drawString(font, line, 8, y, SaoUi.argb(a, 9080985), false);
            y += 8;
        }
    }

    /** A warning triangle with an exclamation mark, drawn in flat fills. */
    private static void warning(GuiGraphics g, int cx, int top, float a) {
        for (int r = 0; r < 9; r++) {
            // Half-widths rise by one every two rows: widths 1, 3, 3, 5, 5, 7, 7, 9, 9.
            int half = (r + 1) / 2;
            g.fill(cx - half, top + r, cx + 1 + half, top + r + 1, SaoUi.argb(a, 15026253));
        }
        // Stem over rows 3 to 5, dot on row 7.
        g.fill(cx, top + 3, cx + 1, top + 6, SaoUi.argb(a, 16777215));
        g.fill(cx, top + 7, cx + 1, top + 8, SaoUi.argb(a, 16777215));
    }

    static String powerText(Power power, float v) {
        // Non-factor values are shown as rounded whole numbers with no sign.
        if (!power.factor()) {
            return Integer.toString(Math.round(v));
        }
        String s;
        if (v < 1.0F) {
            // Below 1, two decimals with a trailing zero dropped: 0.50 gives "0.5" and 0.25 stays
            // "0.25".
            s = String.format(Locale.ROOT, "%.2f", v);
            s = s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
        } else if (v < 10.0F) {
            s = String.format(Locale.ROOT, "%.1f", v);
        } else {
            // From 10 up, whole values drop the decimal: 12.0 gives "12" and 12.5 gives "12.5".
            s = v == Math.round(v) ? Integer.toString(Math.round(v))
                    : String.format(Locale.ROOT, "%.1f", v);
        }
        return s + "\u00d7";
    }

    static String damageText(float damage) {
        return damage == Float.POSITIVE_INFINITY ? "\u221e" : Integer.toString(Math.round(damage));
    }

    private static Component sliderHint(String id) {
        Skill skill = WhiteSpace.sliderSkill(id);
        // Ids that do not resolve to a skill with a power get an empty hint.
        if (skill != null && skill.power() != null) {
            Component what;
            if (id.startsWith("speed:")) {
                what = Component.translatable("gui.rimulib.tune.speed",
                        powerText(Tuning.SPEED, SkillTuning.speed(skill)));
            } else if (id.startsWith("power:")) {
                Power power = skill.power();
                float v = SkillTuning.power(skill);
                what = Component.translatable("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id(),
                        powerText(power, v),
                        String.format(Locale.ROOT, "%,d", Math.round(v * power.blocks())));
            } else if (id.startsWith("width:") && skill.width() != null) {
                Power width = skill.width();
                float v = SkillTuning.width(skill);
                what = Component.translatable("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id() + "_width",
                        powerText(width, v),
                        String.format(Locale.ROOT, "%,d", Math.round(v * width.blocks())));
            } else {
                float d = SkillTuning.damage(skill);
                // Hearts are half the damage, shown whole when exact: 8 gives "4" and 7 gives
                // "3.5".
                float hearts = d / 2.0F;
                what = d == Float.POSITIVE_INFINITY ? Component.translatable("gui.rimulib.tune.damage_infinite")
                        : Component.translatable("gui.rimulib.tune.damage",
                        damageText(d),
                        hearts == Math.round(hearts) ? Integer.toString(Math.round(hearts))
                        : String.format(Locale.ROOT, "%.1f", hearts));
            }
            return Component.literal(skill.title() + " \u00b7 ").append(what).append(" \u00b7 ")
                    .append(Component.translatable("gui.rimulib.tune.how"));
        }
        return Component.empty();
    }

    private static int capWidth(Font font, String label) {
        // An empty label gets no cap and width 0; otherwise 7 units of padding.
        return label.isEmpty() ? 0 : font.width(SaoUi.caption(label)) + 7;
    }

    private static void keyCap(GuiGraphics g, Font font, String label, int right, int y, boolean clash, float a) {
        int w = capWidth(font, label);
        // Right-aligned at right; a key clash switches to the warning colours.
        SaoUi.plate(g, right - w, y, w, 10, clash ? 16507875 : 16514044, a, 0, true);
        g.drawString(font, SaoUi.caption(label), right - w + 4, y + 2, SaoUi.argb(a, clash ? 14239816 : 9080985), false);
    }

    /** The text, cut short with an ellipsis until it fits {@code max}. */
    private static Component fit(Font font, String s, int max, boolean caption) {
        Component c = caption ? SaoUi.caption(s) : SaoUi.text(s);
        if (font.width(c) <= max) {
            return c;
        }
        String cut = s;
        // Drops one char at a time from the end, strips and adds an ellipsis; if even one char
        // plus the ellipsis is too wide, that last attempt is returned anyway.
        while (cut.length() > 1) {
            cut = cut.substring(0, cut.length() - 1);
            c = caption ? SaoUi.caption(cut.strip() + "\u2026") : SaoUi.text(cut.strip() + "\u2026");
            if (font.width(c) <= max) {
                return c;
            }
        }
        return c;
    }

    private static void drawInfo(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 6, p.w, p.h, 1712688, 0.22F * a, 2, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 16514044, a, 2, true);
        // A 22-unit header band, with a rule below it at y 23.
        SaoUi.plate(g, 1, 1, p.w - 2, 22, 15659251, a, 2, false);
        g.fill(1, 23, p.w - 1, 24, SaoUi.argb(a, 13225686));
        if (p.content > 0.01F) {
            infoBody(g, font, inf, p.w, a, p.content, partial);
        }
    }

    private static void drawTier(GuiGraphics g, Font font, String tier, int w, int y, float ta, boolean words) {
        Component line = SaoUi.caption(SaoUi.spaced(tier));
        // Too wide to space out: falls back to plain upper case.
        if (font.width(line) > 180) {
            line = SaoUi.caption(tier.toUpperCase(Locale.ROOT));
        }
        if (words) {
            g.drawString(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 9080985), false);
        }
    }

    /**
     * The info window's content, for a locked skill, a skill or an item. With a null graphics it only
     * measures, and returns the window height.
     */
    private static int infoBody(GuiGraphics g, Font font, WhiteSpace.Info inf, int w, float a, float content,
            float partial) {
        // The y steps here must match between measuring and drawing, since info() sizes the plate
        // and places the pills from the measured height.
        float ta = a * content;
        boolean words = g != null && ta > 0.02F;
        Skill skill = inf.skill;
        int item = inf.item;
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];
        String head = skill != null ? skill.title() : WhiteSpace.STACKS.get(item).getHoverName().getString();
        Component title = SaoUi.text(SaoUi.spaced(head));
        // A spaced title wider than the window less 16 falls back to upper case, cut with an
        // ellipsis.
        if (font.width(title) > w - 16) {
            title = fit(font, head.toUpperCase(Locale.ROOT), w - 16, false);
        }
        if (words) {
            g.drawString(font, title, (w - font.width(title)) / 2, 8, SaoUi.argb(ta, 3883080), false);
        }
        int y = 30;
        // Locked skills show dimmed card art, the tier, a locked label and where it unlocks.
        if (skill instanceof LockedSkill locked) {
            if (g != null) {
                SaoUi.shadow(g, 36, y + 2, 128, 64, 1712688, 0.16F * a, 0, false);
                if (content > 0.5F) {
                    g.pose().pushPose();
                    // The 64 by 32 art is drawn at double size in a 128 by 64 frame centred in the
                    // 200-wide window.
                    g.pose().translate(36.0F, y, 0.0F);
                    g.pose().scale(2.0F, 2.0F, 1.0F);
                    SkillArt.card(g, set, locked, 0, 0, 64, 32, a);
                    g.pose().popPose();
                }
                g.renderOutline(35, y - 1, 130, 66, SaoUi.argb(a, 13225686));
            }
            y += 71;
            drawTier(g, font, locked.tier(), w, y, ta, words);
            y += 12;
            Component label = SaoUi.caption(Component.translatable("gui.rimulib.void.locked"));
            if (words) {
                g.drawString(font, label, (w - font.width(label)) / 2, y, SaoUi.argb(ta, 9080985), false);
            }
            y += 12;
            Component handle = Component.literal(locked.where())
                    .withStyle(style -> style.withColor(16724808));
            Component unlocks = SaoUi.text(Component.translatable("gui.rimulib.void.unlocks_at",
                    locked.milestoneText(), handle));
            // Wrapped at 180, the window width less 10 each side.
            for (FormattedCharSequence line : font.split(unlocks, 180)) {
                if (words) {
                    g.drawString(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 3883080), false);
                }
                y += 10;
            }
        } else if (skill != null) {
            if (g != null) {
                SaoUi.shadow(g, 36, y + 2, 128, 64, 1712688, 0.16F * a, 0, false);
                if (content > 0.5F) {
                    g.pose().pushPose();
                    g.pose().translate(36.0F, y, 0.0F);
                    g.pose().scale(2.0F, 2.0F, 1.0F);
                    SkillArt.art(g, set, skill, 0, 0);
                    // Recharge state is drawn over the art.
                    SkillArt.recharge(g, font, skill, 0, 0);
                    g.pose().popPose();
                }
                g.renderOutline(35, y - 1, 130, 66, SaoUi.argb(a, skill.color()));
            }
            y += 71;
            drawTier(g, font, skill.tier(), w, y, ta, words);
            y += 12;
            for (FormattedCharSequence line : font.split(SaoUi.text(set.description(skill)), 180)) {
                if (words) {
                    g.drawString(font, line, 10, y, SaoUi.argb(ta, 3883080), false);
                }
                y += 10;
            }
            y += 4;
            if (g != null) {
                SaoUi.rule(g, 10, y, 180, 13225686, 1.0F, ta);
            }
            y += 6;
            int remaining = ClientSkills.remaining(skill);
            if (words) {
                Component recharge = SaoUi.caption(Component.translatable("gui.rimulib.skill.recharge",
                        (ClientSkills.rechargeTicks(skill) + 19) / 20));
                g.drawString(font, recharge, 10, y, SaoUi.argb(ta, 9080985), false);
                Component status = SaoUi.caption(remaining > 0
                        ? Component.translatable("gui.rimulib.skill.recharging", (remaining + 19) / 20)
                        : Component.translatable("gui.rimulib.skill.ready"));
                g.drawString(font, status, 190 - font.width(status), y,
                        SaoUi.argb(ta, remaining > 0 ? 3883080 : 3055195), false);
            }
            y += 9;
            // The bar shows only while recharging.
            if (g != null && remaining > 0) {
                int barW = Math.round(180.0F * (1.0F - ClientSkills.recharging(skill)));
                g.fill(10, y, 190, y + 1, SaoUi.argb(0.12F * ta, 3883080));
                g.fill(10, y, 10 + barW, y + 1, SaoUi.argb(ta, skill.color()));
            }
            y += 4;
            if (WhiteSpace.binding == skill) {
                // While binding, the prompt is at 55% alpha except when clock / 4 % 2 is zero.
                boolean blink = WhiteSpace.clock / 4 % 2 == 0;
                for (FormattedCharSequence line : font.split(SaoUi.caption(Component.translatable("gui.rimulib.menu.binding",
                        skill.title())), 180)) {
                    if (words) {
                        g.drawString(font, line, 10, y, SaoUi.argb(ta * (blink ? 1.0F : 0.55F), 13208082), false);
                    }
                    y += 9;
                }
            } else {
                KeyMapping key = SkillKeys.of(skill);
                Component keyLine = SaoUi.caption(key.isUnbound() ? Component.translatable("gui.rimulib.void.no_key")
                        : Component.translatable("gui.rimulib.skill.key", SkillKeys.name(key)));
                if (words) {
                    g.drawString(font, keyLine, 10, y, SaoUi.argb(ta, 9080985), false);
                }
                y += 9;
                // Only the first clashing mapping is named.
                List<KeyMapping> clashes = SkillKeys.clashes(skill);
                if (!clashes.isEmpty()) {
                    String also = Component.translatable("gui.rimulib.skill.clash",
                            Component.translatable(clashes.get(0).getName())).getString();
                    if (words) {
                        g.drawString(font, fit(font, also, 180, true), 10, y, SaoUi.argb(ta, 14239816), false);
                    }
                    y += 9;
                }
            }
            if (!have) {
                if (words) {
                    g.drawString(font, SaoUi.caption(Component.translatable("gui.rimulib.void.not_carried_hint")), 10,
                            y, SaoUi.argb(ta, 9080985), false);
                }
                y += 9;
            }
        } else {
            // Item windows show the item's icon in a ring with its accent, then lore, then carried
            // state and skill count.
            if (g != null) {
                SaoUi.shadow(g, (w - 48) / 2, y + 2, 48, 48, 1712688, 0.12F * a, 3, false);
                SaoUi.disc(g, (w - 48) / 2, y, 48, 16514044, a, 4);
                SaoUi.disc(g, (w - 48) / 2, y, 48, set.accent, a, 1);
                if (content > 0.5F) {
                    g.pose().pushPose();
                    g.pose().translate((w - 32) / 2.0F, y + 8.0F, 0.0F);
                    g.pose().scale(2.0F, 2.0F, 1.0F);
                    g.renderItem(WhiteSpace.STACKS.get(item), 0, 0);
                    g.pose().popPose();
                }
            }
            y += 56;
            Item magic = WhiteSpace.ITEMS.get(item);
            for (FormattedCharSequence line : font.split(SaoUi.text(Component.translatable(magic.getDescriptionId()
                    + ".lore")), 180)) {
                if (words) {
                    g.drawString(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, 3883080), false);
                }
                y += 10;
            }
            y += 4;
            if (g != null) {
                SaoUi.rule(g, 10, y, 180, 13225686, 1.0F, ta);
            }
            y += 6;
            int count = set.skills.size();
            Component line = SaoUi.caption(Component.translatable(have ? "gui.rimulib.void.carried"
                    : "gui.rimulib.void.not_carried").append(" \u00b7 ")
                    .append(count == 1 ? Component.translatable("gui.rimulib.void.skills_one")
                    : Component.translatable("gui.rimulib.void.skills", count)));
            if (words) {
                g.drawString(font, line, (w - font.width(line)) / 2, y, SaoUi.argb(ta, have ? 3055195 : 9080985), false);
            }
            y += 9;
            if (!have) {
                Component hint = SaoUi.caption(Component.translatable("gui.rimulib.void.not_carried_hint"));
                if (words) {
                    g.drawString(font, hint, (w - font.width(hint)) / 2, y, SaoUi.argb(ta, 9080985), false);
                }
                y += 9;
            }
        }
        y += 10;
        // Leaves 16 for the pill row and 10 below it, matching the y that pill() uses.
        return y + 16 + 10;
    }

    private static void drawPill(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partial) {
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        // Closing pills carry a ":closing" suffix (8 chars), removed so the same labels apply.
        String id = p.id.endsWith(":closing") ? p.id.substring(0, p.id.length() - 8) : p.id;
        float hov = WhiteSpace.spring(p.id, partial);
        Skill skill = inf.skill;
        Component label;
        // 0 plain, 1 disabled, 2 highlighted.
        int style;
        if (id.equals("info:setkey")) {
            label = Component.translatable("gui.rimulib.void.set_key");
            // Highlighted while a key is being bound for this very skill.
            style = WhiteSpace.binding != null && WhiteSpace.binding == skill ? 2 : 0;
        } else if (id.equals("info:select")) {
            SkillSet set = WhiteSpace.set(inf.item);
            boolean have = WhiteSpace.carried[inf.item];
            boolean selected = have && ClientSkills.selected(set) == skill;
            label = Component.translatable(selected ? "gui.rimulib.void.selected" : "gui.rimulib.void.select");
            // Disabled when the item is not carried, plain once selected, highlighted while still
            // selectable.
            style = !have ? 1 : selected ? 0 : 2;
        } else {
            label = Component.translatable("gui.rimulib.void.close");
            style = 0;
        }
        float a = p.alpha;
        int fill = style == 2 ? SaoUi.mix(16037439, 16765562, hov)
                : style == 1 ? 15659251 : SaoUi.mix(16514044, 16774364, hov);
        // Hover raises the shadow by up to 2 units and darkens it.
        SaoUi.shadow(g, 0, 1 + Math.round(2.0F * hov), p.w, p.h, 1712688, (0.1F + 0.12F * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, true);
        Component text = SaoUi.caption(label);
        if (a > 0.02F) {
            g.drawString(font, text, (p.w - font.width(text)) / 2, 5, SaoUi.argb(a, style == 1 ? 11909826 : 3883080),
                    false);
        }
    }

    private static void drawReticle(GuiGraphics g, int width, int height, float now, float partial) {
        float alpha = switch (WhiteSpace.state) {
            // Fades in from 4 to 8 units after warp-in starts and is hidden outside OPEN and
            // WARP_IN.
            case WARP_IN -> clamp((now - WhiteSpace.stateAt - 4.0F) / 4.0F);
            case OPEN -> 1.0F;
            default -> 0.0F;
        };
        if (alpha <= 0.0F) {
            return;
        }
        String on = WhiteSpace.hovered;
        float hov = on == null ? 0.0F : WhiteSpace.spring(on, partial);
        int accent = 16037439;
        // The accent follows what is hovered: the item's accent, the open item's accent for
        // skills, or the skill colour for sliders.
        if (on != null && on.startsWith("item:")) {
            int i = WhiteSpace.itemIndex(on.substring(5));
            accent = i >= 0 ? WhiteSpace.set(i).accent : accent;
        } else if (on != null && on.startsWith("skill:") && WhiteSpace.open >= 0) {
            accent = WhiteSpace.set(WhiteSpace.open).accent;
        } else if (WhiteSpace.isSlider(on) && WhiteSpace.sliderSkill(on) != null) {
            accent = WhiteSpace.sliderSkill(on).color();
        }
        g.pose().pushPose();
        g.pose().translate(width * 0.5F, height * 0.5F, 0.0F);
        SaoUi.reticle(g, 0, 0, SaoUi.mix(3883080, accent, hov), hov, alpha);
        // A ring pulses out from the reticle on each press.
        float pulse = (now - WhiteSpace.pressedAt) / 5.0F;
        if (pulse >= 0.0F && pulse < 1.0F) {
            int d = Math.round(10.0F + 18.0F * easeOutCubic(pulse));
            SaoUi.disc(g, -d / 2, -d / 2, d, accent, (1.0F - pulse) * alpha, 1);
        }
        g.pose().popPose();
    }

    /** The line of help at the foot of the screen, about whatever is under the reticle. */
    private static void drawHint(GuiGraphics g, Font font, int width, int height, float now) {
        if (!WhiteSpace.capturesInput()) {
            return;
        }
        // Locked rows are detected by looking up the id without its "skill:" prefix.
        boolean onSkill = WhiteSpace.info == null && WhiteSpace.hovered != null
                && WhiteSpace.hovered.startsWith("skill:");
        LockedSkill locked = onSkill ? LockedSkill.byId(WhiteSpace.hovered.substring(6)) : null;
        int color = 9080985;
        Component hint;
        float alpha;
        // Checks run in priority order: binding first, then slider, switch, locked row, and the
        // general hint last.
        if (WhiteSpace.binding != null) {
            hint = Component.translatable("gui.rimulib.menu.binding", WhiteSpace.binding.title());
            alpha = 1.0F;
            color = 13208082;
        } else if (WhiteSpace.isSlider(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = sliderHint(WhiteSpace.hovered);
            alpha = 1.0F;
            color = 3883080;
        } else if (WhiteSpace.hovered != null && WhiteSpace.hovered.startsWith("switch:") && WhiteSpace.info == null
                && !WhiteSpace.films(WhiteSpace.open)) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_unavailable");
            alpha = 1.0F;
            color = 9080985;
        } else if ("switch:cutscenes".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_hint",
                    Component.translatable(CutsceneDirector.enabled() ? "gui.rimulib.void.on"
                    : "gui.rimulib.void.off"), SkillKeys.name(CutsceneKeys.key()));
            alpha = 1.0F;
            color = 3883080;
        } else if ("switch:legacy".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_legacy_hint",
                    Component.translatable(CutsceneDirector.legacy() ? "gui.rimulib.void.on"
                    : "gui.rimulib.void.off"));
            alpha = 1.0F;
            color = 3883080;
        } else if ("switch:everyone".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.translatable("gui.rimulib.void.cutscenes_everyone_hint",
                    Component.translatable(CutsceneDirector.everyoneSet() ? "gui.rimulib.void.on"
                    : "gui.rimulib.void.off"));
            alpha = 1.0F;
            color = 3883080;
        } else if (locked != null) {
            hint = Component.translatable("gui.rimulib.void.locked_hint", locked.title());
            alpha = 1.0F;
            color = 3883080;
        } else {
            // The general hint fades in after opening and fades out again later.
            hint = Component.translatable("gui.rimulib.void.hint", SkillKeys.name(SkillKeys.menu));
            // The general hint fades in between 14 and 20 and out again between 120 and 140.
            alpha = clamp((now - 14.0F) / 6.0F) * (1.0F - clamp((now - 120.0F) / 20.0F));
        }
        // Nothing is drawn at or below 0.02 alpha.
        if (alpha <= 0.02F) {
            return;
        }
        // The hint is scaled by the GUI scale and centred 16 units above the bottom.
        Component text = SaoUi.screenCaption(hint, (float) Minecraft.getInstance().getWindow().getGuiScale());
        g.drawString(font, text, (width - font.width(text)) / 2, height - 16, SaoUi.argb(alpha, color), false);
    }

    static float clamp(float t) {
        // Clamps an animation fraction to [0, 1].
        return Mth.clamp(t, 0.0F, 1.0F);
    }

    static float easeOutCubic(float t) {
        float u = 1.0F - t;
        // Fast start, slow end: 0.5 gives 0.875.
        return 1.0F - u * u * u;
    }

    static float easeInCubic(float t) {
        return t * t * t;
    }

    static float easeInOutCubic(float t) {
        // Slow at both ends: 0.25 gives 0.0625 and 0.75 gives 0.9375.
        return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    static float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float u = t - 1.0F;
        // Overshoots 1 before settling: 0.5 gives about 1.088 and 1 gives exactly 1.
        return 1.0F + c3 * u * u * u + c1 * u * u;
    }
}
