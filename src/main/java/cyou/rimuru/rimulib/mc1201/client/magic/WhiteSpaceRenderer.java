/*
 * Builds and draws a menu in which every element is a flat plate placed on a sphere around the
 * viewer and projected through a WhiteSpaceView. Each frame, build turns the shared WhiteSpace
 * state and clock into a fresh list of plates. These are title glyphs, rule pieces, item buttons,
 * the open item's panel and switches, skill rows with sliders and cards, scroll pieces, the credit
 * line and the info windows, each carrying an id, a kind, alpha, scale and lift. render sorts that
 * list far to near and draws each plate with the method for its kind, then draws the reticle and
 * hint line in screen space. The same build feeds input: hit walks the plates nearest first and
 * returns the id under the screen centre, and along maps that centre onto a slider track while
 * dragging. State shared across calls is the band edges written by band, the scroll values clamped
 * back into WhiteSpace by scrolling, the last build kept for plate lookups, and the cached shatter
 * triangles cleared by reset.
 */
package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.client.CutsceneKeys;
import cyou.rimuru.rimulib.mc1201.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.mc1201.client.ui.SaoUi;
import cyou.rimuru.rimulib.mc1201.platform.Platform;
import cyou.rimuru.rimulib.mc1201.skill.Power;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;
import cyou.rimuru.rimulib.mc1201.skill.Tuning;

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
 * Draws the white-space magic menu. Every element is a plate placed on a sphere and projected through a
 * perspective view; the plates are rebuilt from the clock every frame, and the same build is used both for
 * drawing and for hit-testing the ray through the screen centre.
 */
final class WhiteSpaceRenderer {

    /**
     * Only static members; the class is never instantiated.
     */
    private WhiteSpaceRenderer() {}

    /** The plates of the most recent build, looked up by id. */
    private static List<WhiteSpaceView.Plate> last = List.of();

    // plate kinds
    static final int TITLE = 0, BUTTON = 1, LABEL = 2, PANEL = 3, NOTCH = 4, ROW = 5, INFO = 6,
            PILL = 7, RULE = 8, CREDIT = 9, SLIDER = 10, SWITCH = 11, SCROLL = 12,
            WARN_CARD = 13, ADDON = 14, ADDON_CARD = 15;

    /** Warning orange-red, used by the warn and addon cards. */
    private static final int WARN = 0xE5484D;

    /**
     * Column geometry in world-pixel units: PITCH is the step between button centres and COLUMN_Y
     * the height the column is centred on (see top()), TITLE_H is the height of a title glyph
     * plate, and the title rule spans RULE_PIECES × RULE_PIECE = 14 × 22 = 308 units.
     */
    private static final int TITLE_H = 30, RULE_PIECES = 14, RULE_PIECE = 22,
            COLUMN_X = -17, BUTTON_SIZE = 26, PITCH = 26, COLUMN_Y = -21;

    /** Colour of the handle inside the credit line and the unlock text. */
    private static final int HANDLE_RED = 0xFF3348;

    /** The skill list right of the column. */
    private static final int LIST_X = 4, ROW_W = 156, ROW_H = 22, ROW_PITCH = 26,
            TUNED_PITCH = 64, SCROLL_BAR = 167, SCROLL_W = 4, SCROLL_PIECE = 16;

    /** The addon mark right of a row's name. */
    private static final int ADDON_SIZE = 12, ADDON_GAP = 3, ADDON_ROOM = 17;

    /** The tuning sliders under a row. */
    private static final int SLIDER_X = 12, SLIDER_W = 148, SLIDER_H = 11,
            SLIDER_FIRST = 18, SLIDER_STEP = 12;

    /**
     * Slider id prefixes in top-to-bottom order; a slider's id is the prefix followed by the skill
     * id, and sliderKind reads the kind back from that id.
     */
    private static final String[] SLIDERS = {"power:", "damage:", "speed:"};
    /**
     * Variant for skills that have a width power: width sits second, so extraSliders is 1 for
     * these skills and every later slider drops one SLIDER_STEP further.
     */
    private static final String[] SLIDERS_WIDE = {"power:", "width:", "damage:", "speed:"};

    /**
     * SLIDER_TAIL reaches from a row's bottom edge to just below its third slider: the row centre
     * minus 42 (SLIDER_FIRST + 2 × SLIDER_STEP) minus half of SLIDER_H is 36.5 below the row's
     * bottom, about 37. CARD_H is the height of a warning card.
     */
    private static final int SLIDER_TAIL = 37, CARD_H = 40;

    /** How far a row may stand outside the scroll window before it has faded out. */
    private static final float GROUP_FADE = 12f;

    /** The slider track, in slider-local pixels. */
    private static final int TRACK_X = 44, TRACK_W = 68;

    /**
     * Horizontal centre and width of the item panel; the cutscene switch and its sub-switches
     * reuse both so they line up under the panel.
     */
    private static final int PANEL_CX = -99, PANEL_W = 120;

    /**
     * Height of each switch plate, and the gap between the panel's bottom and the first switch.
     */
    private static final int SWITCH_H = 16, SWITCH_GAP = 6;

    /**
     * Vertical gap between stacked sub-switches, added to SWITCH_H for each extra row.
     */
    private static final int SUB_GAP = 3;

    /**
     * Width of the info window; pill() places its three pills at x 9, 71 and 133, which leaves 9
     * units on each side only while this stays 200 and PILL_W stays 58.
     */
    private static final int INFO_W = 200;

    /** Sphere radius of the info window. */
    private static final float INFO_R = 1.62f;

    /**
     * Amounts passed to Plate.lift. Hover and being the open item add to the lift; a press and an
     * open info window subtract from it, with BACK_PUSH scaled by infoAmount.
     */
    private static final float HOVER_LIFT = 0.10f, PRESS_PUSH = 0.04f,
            OPEN_LIFT = 0.05f, BACK_PUSH = 0.10f;

    /**
     * Size of an info window action pill; pill() and infoBody reserve PILL_H plus 10 units at the
     * bottom of the window for the pill row.
     */
    private static final int PILL_W = 58, PILL_H = 16;

    /**
     * Wrap widths for text in the item panel and in the info window.
     */
    private static final int TEXT_W = 104, INFO_TEXT_W = 180;

    /** The shatter grid. */
    private static final int SHARD_COLS = 9, SHARD_ROWS = 6;

    /**
     * Upper limit for the height of the visible band. NaN means no limit; band() only ever trims
     * the band, and it takes the trim equally from the top and the bottom.
     */
    static float roomOverride = Float.NaN;

    /**
     * Forgets the last build and the shard triangles, so the next shatter is cut again from the
     * screen size and impact point current at that time.
     */
    static void reset() {
        last = List.of();
        shards = null;
    }

    /**
     * Per-frame entry point: builds the plates, updates drag and hover from that build when input
     * is captured, then draws backdrop, plates, reticle and hint in that order.
     */
    static void render(GuiGraphics g, float partialTick) {
        int width = g.m_280182_(), height = g.m_280206_();
        SaoUi.newLayer(g);

        // Animation time in ticks, with the partial tick added, so every fade and stagger below
        // moves smoothly between ticks.
        float now = WhiteSpace.clock + partialTick;
        // Hands SaoUi a scale taken from a window value and the ratio of two tangents; band() uses
        // the same 0.17 degree tangent for the hint height.
        SaoUi.resolution(Minecraft.m_91087_().m_91268_().m_85442_() * 0.5f
                * (float) (Math.tan(Math.toRadians(0.17f)) / Math.tan(Math.toRadians(35))));
        float[] v = WhiteSpace.view(partialTick);
        WhiteSpaceView view = new WhiteSpaceView(v[0], v[1], width, height);
        List<WhiteSpaceView.Plate> plates = build(view, now, partialTick);
        // Kept so that plate(id) returns what was drawn this frame, rather than a build made for
        // some other time.
        last = plates;

        // The slider drag goes first, so while a slider is held it stays the hovered id even when
        // the screen centre leaves its plate; otherwise hovered is whatever hit finds.
        if (WhiteSpace.capturesInput()) {
            if (WhiteSpace.dragging != null) WhiteSpace.drag(along(plates, WhiteSpace.dragging, width, height));
            WhiteSpace.hovered = WhiteSpace.dragging != null ? WhiteSpace.dragging
                    : hit(plates, width, height);
        }

        // The backdrop is drawn after hit-testing and before any plate, so every plate lands on
        // top of it.
        backdrop(g, width, height, now, partialTick);

        Font font = Minecraft.m_91087_().f_91062_;
        // back to front: the farthest plates are drawn first
        List<WhiteSpaceView.Plate> order = new ArrayList<>(plates);
        // Sorting far to near by dist gives painter's order, so nearer plates cover farther ones.
        order.sort(Comparator.comparingDouble((WhiteSpaceView.Plate p) -> p.dist).reversed());

        // Plates that did not project (m null) or are practically invisible are skipped. Each
        // drawn plate gets its own layer and its own pose, so the pose transform of one plate
        // never reaches the next.
        for (WhiteSpaceView.Plate p : order) {
            if (p.m == null || p.alpha <= 0.004f) continue;
            SaoUi.newLayer(g);
            g.m_280168_().m_85836_();
            // the drawn x,y are the plate's local pixels; the pose carries them into place
            g.m_280168_().m_252931_(SaoUi.matrix(p.m));
            // Every one of the sixteen kind constants has a case here; the default arm draws
            // nothing for any other value.
            switch (p.kind) {
                case TITLE -> drawGlyph(g, font, p);
                case BUTTON -> drawButton(g, p, now, partialTick);
                case LABEL -> drawLabel(g, font, p);
                case PANEL -> drawPanel(g, font, p);
                case NOTCH -> drawNotch(g, p);
                case ROW -> drawRow(g, font, p, now, partialTick);
                case SLIDER -> drawSlider(g, font, p, partialTick);
                case SWITCH -> drawSwitch(g, font, p, partialTick);
                case WARN_CARD -> drawWarnCard(g, font, p);
                case ADDON -> drawAddonMark(g, p, partialTick);
                case ADDON_CARD -> drawAddonCard(g, font, p);
                case INFO -> drawInfo(g, font, p, now, partialTick);
                case PILL -> drawPill(g, font, p, partialTick);
                case RULE -> drawRulePiece(g, p, now);
                case CREDIT -> drawCredit(g, font, p);
                case SCROLL -> drawScrollPiece(g, p);
                default -> {}
            }
            g.m_280168_().m_85849_();
        }

        // Reticle and hint are drawn last, in plain screen coordinates, so no plate can hide them.
        drawReticle(g, width, height, now, partialTick);
        drawHint(g, font, width, height, now);
    }

    /** The id under the screen centre, from a fresh build. */
    static String pick(int width, int height, float partialTick) {
        float[] v = WhiteSpace.view(partialTick);
        return hit(build(new WhiteSpaceView(v[0], v[1], width, height),
                WhiteSpace.clock + partialTick, partialTick), width, height);
    }

    /** The plate with this id in the last build, or null. */
    static WhiteSpaceView.Plate plate(String id) {
        // Linear scan that returns the first match. Ids can repeat: every button whose hover
        // spring is still above 0.02 adds a plate called "label".
        for (WhiteSpaceView.Plate p : last) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** Where the screen centre stands along a slider's track, 0..1; {@code NaN} when it misses. */
    static float sliderAt(String id, int width, int height, float partialTick) {
        // Like pick, but measures the screen centre against one slider's track in a fresh build.
        float[] v = WhiteSpace.view(partialTick);
        return along(build(new WhiteSpaceView(v[0], v[1], width, height),
                WhiteSpace.clock + partialTick, partialTick), id, width, height);
    }

    /**
     * Maps the screen centre into the plate's local pixels and normalises x over the track, so
     * local x 44 gives 0 and 112 gives 1. The result is not clamped: x 10 gives (10 − 44) / 68 =
     * −0.5. It is NaN when no plate has the id or when the centre cannot be mapped onto it.
     */
    private static float along(List<WhiteSpaceView.Plate> plates, String id, float width, float height) {
        for (WhiteSpaceView.Plate p : plates) {
            if (!p.id.equals(id)) continue;
            Vector2f local = p.local(width * 0.5f, height * 0.5f);
            return local == null ? Float.NaN : (local.x - TRACK_X) / TRACK_W;
        }
        return Float.NaN;
    }

    /** Where a slider's knob sits now. */
    static float sliderPosition(String id) {
        // Reports 0 when the slider's skill cannot be found or the skill has no power tuning.
        Skill skill = WhiteSpace.sliderSkill(id);
        if (skill == null || skill.power() == null) return 0f;
        return position(skill, sliderKind(id));
    }

    /** 0 power, 1 damage, 2 speed, 3 width. */
    private static int sliderKind(String id) {
        // "power:" is tested first and anything that matches none of the three names counts as
        // damage. Because contains is used, the "slider.prev:" copies resolve to the same kind.
        return id.contains("power:") ? 0 : id.contains("speed:") ? 2 : id.contains("width:") ? 3 : 1;
    }

    private static String[] slidersOf(Skill skill) {
        // Chooses the four-slider layout whenever the skill has a width power.
        return skill.width() != null ? SLIDERS_WIDE : SLIDERS;
    }

    private static int extraSliders(Skill skill) {
        // 1 for four-slider skills and 0 for the others; pitch() and tail() add one SLIDER_STEP
        // per extra slider.
        return slidersOf(skill).length - SLIDERS.length;
    }

    /** The slider's position on its track. */
    private static float position(Skill skill, int kind) {
        // Power, speed and width ask their tuning scale where the current value sits. Damage is
        // the index of the current damage step over the last index, so step 2 of 5 steps gives 2 /
        // 4 = 0.5. Width reports 0 for a skill without a width power.
        return switch (kind) {
            case 0 -> skill.power().position(SkillTuning.power(skill));
            case 2 -> Tuning.SPEED.position(SkillTuning.speed(skill));
            case 3 -> skill.width() == null ? 0f : skill.width().position(SkillTuning.width(skill));
            default -> (float) Tuning.damageStep(skill, SkillTuning.damage(skill))
                    / (Tuning.steps(skill).length - 1);
        };
    }

    /** A point on a slider's track, in world space. */
    static Vector3f sliderPoint(String id, float along) {
        // Uses the screen view with both view values zeroed and a build at the end of the current
        // tick (partial tick 1), so the point does not depend on where the view currently faces.
        // The point sits at mid-height of the track, at the given fraction along it.
        WhiteSpaceView view = screenView();
        for (WhiteSpaceView.Plate p : build(view, WhiteSpace.clock + 1f, 1f))
            if (p.id.equals(id)) return p.point(TRACK_X + along * TRACK_W, p.h * 0.5f);
        return null;
    }

    private static WhiteSpaceView screenView() {
        Minecraft minecraft = Minecraft.m_91087_();
        // A view with both view values zeroed, sized to the two window dimensions.
        return new WhiteSpaceView(0f, 0f, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
    }

    /** The centre of the plate with this id, in world space. */
    static Vector3f target(String id) {
        WhiteSpaceView view = screenView();
        // Returns a copy of the centre, so callers can change it without touching the plate; null
        // when no plate has the id.
        for (WhiteSpaceView.Plate p : build(view, WhiteSpace.clock + 1f, 1f))
            if (p.id.equals(id)) return new Vector3f(p.centre);
        return null;
    }

    /** All plates of the scene at the given time, projected through the view. */
    private static List<WhiteSpaceView.Plate> build(WhiteSpaceView view, float now, float partialTick) {
        // Order matters in this method: band must run before scrolling and before any Window is
        // made, because both read the band edges, and projection happens only after every plate
        // has been added.
        Font font = Minecraft.m_91087_().f_91062_;
        List<WhiteSpaceView.Plate> out = new ArrayList<>();
        WhiteSpace.State state = WhiteSpace.state;
        // Ticks since the state last changed. fold runs 0 to 1 over the first 4 ticks of WARP_OUT
        // and gone over the first 2 ticks of SHATTER; ga fades every plate as the shatter runs.
        float since = now - WhiteSpace.stateAt;
        float fold = state == WhiteSpace.State.WARP_OUT ? WhiteSpaceRenderer.clamp(since / 4f) : 0f;
        float gone = state == WhiteSpace.State.SHATTER ? WhiteSpaceRenderer.clamp(since / 2f) : 0f;
        float ga = (1f - gone);
        // an open info window dims and pushes back everything else
        float infoAmt = infoAmount(now);
        // With an info window fully open the rest of the scene keeps 1 − 0.45 = 0.55 of its alpha
        // and is pushed back by BACK_PUSH.
        float dim = (1f - 0.45f * infoAmt);
        float push = BACK_PUSH * infoAmt;
        // Sphere radius for the menu plates; panel, rows, sliders and switches pass the same 1.88
        // directly, while the info window uses INFO_R.
        float r = 1.88f;

        // Writes topEdge and bottomEdge for this view before scrolling and the Window constructor
        // read room().
        band(view);

        // Clamps the stored scroll against the open list before win is made from it; win stays
        // null when no item is open, which extent relies on.
        float scroll = scrolling(partialTick);
        Window win = WhiteSpace.open >= 0 ? new Window(WhiteSpace.open, scroll) : null;
        float[] extent = extent(font, win);

        // the title, one plate per glyph, appearing in turn
        float titleY = extent[0] + 22f, r0 = r;
        // Uses the title key of the credited namespace when there is one, else the library's own
        // key; the title plates sit 22 units above the highest point found by extent.
        String only = WhiteSpaceSource.titleNamespace();
        String s = SaoUi.spaced(Component.m_237115_(
                only != null ? "gui." + only + ".void.title" : "gui.rimulib.void.title").getString());
        // The start x centres the whole title string on x = 0; each glyph's plate is then centred
        // at x + gw / 2 and x advances by gw.
        float x = -font.m_92852_(SaoUi.title(s)) * 0.5f;
        int cp;
        // c is a char index that steps over whole code points, so plate ids and the 0.35-tick
        // stagger use char positions. The glyph at c = 4 starts fading in at tick 8.4 and is fully
        // shown at 11.4.
        for (int c = 0; c < s.length(); c += Character.charCount(cp)) {
            cp = s.codePointAt(c);
            Component glyph = SaoUi.title(new String(Character.toChars(cp)));
            int gw = font.m_92852_(glyph);
            // Spaces advance x but get no plate.
            if (cp != ' ') {
                WhiteSpaceView.Plate letter = new WhiteSpaceView.Plate("title:" + c,
                        WhiteSpaceView.onSphere(x + gw * 0.5f, titleY, r0), gw + 2, TITLE_H);
                letter.kind = TITLE;
                letter.ref = glyph;
                letter.alpha = WhiteSpaceRenderer.clamp((now - 7f - 0.35f * c) / 3f) * ga * dim
                        * (1f - fold);
                letter.lift(-push);
                out.add(letter);
            }
            x += gw;
        }

        // the rule under the title, drawn out piece by piece
        float drawn = WhiteSpaceRenderer.clamp((now - 6f) / 8f) * RULE_PIECES;
        // drawn runs from 0 to 14 pieces between ticks 6 and 14. At drawn = 7.4, pieces 0 to 6 are
        // full, piece 7 exists with content 0.4, and pieces 8 to 13 are not built yet.
        for (int k = 0; k < RULE_PIECES && drawn > k; k++) {
            // Centres the 14 pieces on x = 0: piece 0 sits at (0.5 − 7) × 22 = −143 and piece 13
            // at +143.
            float cx = (k + 0.5f - RULE_PIECES / 2f) * RULE_PIECE;
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("rule:" + k,
                    WhiteSpaceView.onSphere(cx, titleY - (TITLE_H - 21), r0), RULE_PIECE, 6);
            piece.kind = RULE;
            piece.perspective = 1f;
            piece.index = k;
            // How much of this one piece is drawn, 0..1, passed on to ruleSegment as its fraction.
            piece.content = WhiteSpaceRenderer.clamp(drawn - k);
            piece.alpha = 0.85f * ga * dim * (1f - fold);
            piece.lift(-push);
            out.add(piece);
        }

        // the column of item buttons
        int n = WhiteSpace.ITEMS.size();
        // Buttons appear 0.6 ticks apart starting at tick 8, each over 5 ticks; a button whose
        // appear is still 0 gets no plate at all, so it cannot be hovered or hit.
        for (int i = 0; i < n; i++) {
            float appear = WhiteSpaceRenderer.clamp((now - 8f - 0.6f * i) / 5f);
            if (appear <= 0f) continue;
            // The button id carries the set's resource-location path, so it stays the same when
            // the item order changes.
            String id = "item:" + WhiteSpace.set(i).id.m_135815_();
            // During WARP_OUT the button at index n − 1 starts shrinking at once and each one
            // above it 0.25 ticks later, so the column empties from the bottom up.
            float shrink = state == WhiteSpace.State.WARP_OUT
                    ? WhiteSpaceRenderer.clamp((since - (n - 1 - i) * 0.25f) / 2f) : 0f; // bottom first
            float hov = WhiteSpace.spring(id, partialTick);
            // Button centres step down by PITCH from top(), so button 0 is the topmost.
            WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(id,
                    WhiteSpaceView.onSphere(COLUMN_X, top() - PITCH * i, r), BUTTON_SIZE, BUTTON_SIZE);
            b.kind = BUTTON;
            b.index = i;
            b.round = true;
            // A button takes clicks only after 60% of its entrance, so a half-shown button cannot
            // be picked.
            b.interactive = appear > 0.6f;
            // The scale grows from 0.4 to 1 through easeOutBack, which overshoots 1 briefly, and
            // is then multiplied down to 0 by the WARP_OUT shrink.
            float scale = Mth.m_14179_(easeOutBack(appear), 0.4f, 1f)
                    * (1f - easeInCubic(shrink));
            b.sx = b.sy = scale;
            // Alpha is full once appear passes 1/3, well before the scale settles.
            b.alpha = WhiteSpaceRenderer.clamp(appear * 3f) * ga * dim * (1f - shrink);
            // A new button starts 0.25 sunk and rises as it appears; hover and the open item lift
            // it, while an open info window and a press push it back.
            b.lift(HOVER_LIFT * hov + OPEN_LIFT * WhiteSpaceRenderer.goldness(i, now)
                    - 0.25f * (1f - easeOutCubic(appear))
                    - push - press(id, now));
            out.add(b);

            // The name label is built for a hovered button unless that button's item is already
            // open, since the panel then shows the name.
            if (hov > 0.02f && i != WhiteSpace.open) {
                Component name = SaoUi.caption(WhiteSpace.STACKS.get(i).m_41786_());
                int lw = font.m_92852_(name) + 14;
                // The label's right edge sits at x = −36, left of the column, whatever the text
                // width; it adds 0.06 of lift and is not pushed back by an open info window.
                WhiteSpaceView.Plate label = new WhiteSpaceView.Plate("label",
                        WhiteSpaceView.onSphere(-36f - lw * 0.5f, top() - PITCH * i, r), lw, 14);
                label.kind = LABEL;
                label.ref = name;
                label.alpha = hov * ga;
                label.lift(HOVER_LIFT * hov + 0.06f);
                out.add(label);
            }
        }

        // the previously open panel retracts while the newly open one unfolds
        int open = WhiteSpace.open, prev = WhiteSpace.prev;
        // For 4 ticks after a switch of item, the previous item's panel and rows are still built
        // and shrink as k goes from 1 to 0.
        if (prev >= 0 && prev != open && now - WhiteSpace.prevAt < 4f) {
            float k = 1f - WhiteSpaceRenderer.clamp((now - WhiteSpace.prevAt) / 4f);
            panel(out, font, prev, k, k, ga * dim, push, fold, "panel:prev");
            // The retracting rows use a Window at scroll 0 and a null prefix, which gives them the
            // ".prev" ids and makes them ignore clicks.
            rows(out, new Window(prev, 0f), null, k, ga * dim, push, fold, now, partialTick);
        }
        if (open >= 0) {
            // The panel starts unfolding 1 tick after contentAt and takes 6 ticks; its content
            // fades in from tick 4 over 3 more.
            float u = WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 1f) / 6f);
            panel(out, font, open, u, WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 4f) / 3f),
                    ga * dim, push, fold, "panel");
            filmSwitch(out, font, open, now, ga * dim, push, fold, partialTick);
            // The notch sits at x = 0, between the column and the list, at the height of the open
            // button.
            WhiteSpaceView.Plate notch = new WhiteSpaceView.Plate("notch",
                    WhiteSpaceView.onSphere(0f, top() - PITCH * open, r), 6, 10);
            notch.kind = NOTCH;
            notch.alpha = WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 1f) / 3f) * ga * dim
                    * (1f - fold);
            notch.lift(-push);
            out.add(notch);
            // The open rows use the "skill:" prefix; the retract argument is ignored whenever a
            // prefix is given.
            rows(out, win, "skill:", -1f, ga * dim, push, fold, now, partialTick);
            // The scroll bar is built only when the list is longer than the band; scrollBar
            // divides by maxScroll, so this check also keeps it away from zero.
            if (WhiteSpace.maxScroll > 0f) {
                float appear = WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 2f) / 5f);
                scrollBar(out, win, WhiteSpaceRenderer.clamp(appear * 2.5f) * ga * dim * (1f - fold));
            }
        }

        // the credit line below everything
        Component notice = credit();
        // No credited source means no credit plate. The line sits 18 units below the lowest point
        // found by extent and fades in between ticks 19 and 25.
        WhiteSpaceView.Plate credit = notice == null ? null : new WhiteSpaceView.Plate("credit",
                WhiteSpaceView.onSphere(0f, extent[1] - 18f, r0), font.m_92852_(notice) + 16, 14);
        if (credit != null) {
            credit.kind = CREDIT;
            credit.ref = notice;
            credit.alpha = WhiteSpaceRenderer.clamp((now - 13f - 6f) / 6f) * ga * dim * (1f - fold);
            credit.lift(-push);
            out.add(credit);
        }

        // the closing info window and the opening one
        if (WhiteSpace.closing != null) info(out, font, WhiteSpace.closing, now, ga, fold, partialTick);
        // A closing window is added before the opening one, so during a swap both exist and each
        // runs its own animation.
        if (WhiteSpace.info != null) info(out, font, WhiteSpace.info, now, ga, fold, partialTick);

        // Projection happens only after every plate has been added.
        for (WhiteSpaceView.Plate p : out) view.project(p);
        return out;
    }

    /** Centre height of the topmost button; the column is centred on {@link #COLUMN_Y}. */
    private static float top() {
        // For 4 items this is −21 + 13 × 3 = 18, and the bottom button sits at 18 − 26 × 3 = −60,
        // so the column is centred on −21; 13 is half of PITCH.
        return COLUMN_Y + 13f * (WhiteSpace.ITEMS.size() - 1);
    }

    /** Highest and lowest world height of the column and the open panel, list and switches. */
    private static float[] extent(Font font, Window win) {
        // The column's reach includes half a button (13) above and below; with an item open the
        // reach also covers the scroll window and the panel together with its switches. win is
        // non-null exactly when an item is open, which is the only case that reads it.
        int n = WhiteSpace.ITEMS.size();
        float hi = top() + 13f;
        float lo = top() - PITCH * (n - 1) - 13f;
        int open = WhiteSpace.open;
        if (open >= 0) {
            int h = panelBody(null, font, open, 1f, 1f);
            float yc = panelY(top() - PITCH * open, h);
            hi = Math.max(hi, win.top);
            lo = Math.min(lo, win.top - win.height);
            hi = Math.max(hi, yc + h * 0.5f);
            lo = Math.min(lo, yc - h * 0.5f - switches());
        }
        return new float[]{hi, lo};
    }

    /** The panel's centre height, kept inside the room left by the switches below it. */
    private static float panelY(float yOpen, int h) {
        // Keeps the panel level with its button when there is room, otherwise clamps its centre so
        // the top stays at or under 133 and the switches stay above −175. With h = 200 the centre
        // may be at most 33.
        return Mth.m_14036_(yOpen, -175f + h * 0.5f + switches(), 133f - h * 0.5f);
    }

    /** Height taken below the panel by the cutscene switch and its open sub-switches. */
    private static float switches() {
        // Main switch plus, when open, one SWITCH_H + SUB_GAP row per sub-switch. With both
        // sub-switches fully open this is 6 + 16 + 2 × 19 = 60; the open amount comes from
        // everyoneOpen(1f), so the layout uses the value at the end of the tick.
        int rows = (WhiteSpace.everyone(WhiteSpace.open) ? 1 : 0) + (WhiteSpace.legacy(WhiteSpace.open) ? 1 : 0);
        float open = rows > 0 ? WhiteSpace.everyoneOpen(1f) : 0f;
        return SWITCH_GAP + SWITCH_H + open * rows * (SWITCH_H + SUB_GAP);
    }

    /** The cutscene switch below the panel, with its sub-switches. */
    private static void filmSwitch(List<WhiteSpaceView.Plate> out, Font font, int item, float now, float alpha,
                                   float push, float fold, float partialTick) {
        // The switch appears 6 ticks after contentAt over 4 ticks, and takes clicks after 60% of
        // that.
        float t = WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 6f) / 4f);
        if (t <= 0f) return;
        int h = panelBody(null, font, item, 1f, 1f);
        float yc = panelY(top() - PITCH * item, h);
        String id = "switch:cutscenes";
        // Centre placed half a switch below the panel's bottom plus the gap, that is yc − h / 2 −
        // 14.
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX, yc - h * 0.5f - SWITCH_GAP - SWITCH_H / 2f, 1.88f), PANEL_W, SWITCH_H);
        p.kind = SWITCH;
        // A pivot of 0 makes the switch grow from its top edge as sy rises, as the panel does.
        p.pivotY = 0f;
        p.sy = easeOutCubic(t) * (1f - easeInCubic(fold));
        p.alpha = WhiteSpaceRenderer.clamp(t * 2.5f) * alpha * (1f - fold);
        p.interactive = t > 0.6f;
        float hov = WhiteSpace.spring(id, partialTick);
        p.lift(0.05f * hov - push - press(id, now));
        out.add(p);
        boolean everyone = WhiteSpace.everyone(item);
        boolean legacy = WhiteSpace.legacy(item);
        // With no sub-switch for this item, open stays 0 and the method returns before adding any
        // sub-switch.
        float open = !everyone && !legacy ? 0f : WhiteSpace.everyoneOpen(partialTick);
        if (open <= 0.01f) return;
        // The everyone switch takes row 1 if present and legacy takes the next free row, so legacy
        // moves up to row 1 when everyone is absent.
        int row = 1;
        if (everyone) out.add(subSwitch("switch:everyone", row++, yc, h, t, open, alpha, push, fold, now, partialTick));
        if (legacy) out.add(subSwitch("switch:legacy", row, yc, h, t, open, alpha, push, fold, now, partialTick));
    }

    /**
     * A sub-switch sits row × (SWITCH_H + SUB_GAP) = row × 19 below the main switch. It only
     * starts to show once open passes 0.3 / 1.6 = 0.1875 (at open 0.5 its alpha factor is 0.5),
     * and it takes clicks once both its entrance and open pass 0.6.
     */
    private static WhiteSpaceView.Plate subSwitch(String id, int row, float yc, int h, float t, float open, float alpha,
                                                  float push, float fold, float now, float partialTick) {
        WhiteSpaceView.Plate e = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(PANEL_CX,
                        yc - h * 0.5f - SWITCH_GAP - SWITCH_H / 2f - row * (SWITCH_H + SUB_GAP), 1.88f),
                PANEL_W, SWITCH_H);
        e.kind = SWITCH;
        e.pivotY = 0f;
        e.sy = easeOutCubic(t) * easeOutCubic(open) * (1f - easeInCubic(fold));
        e.alpha = WhiteSpaceRenderer.clamp(t * 2.5f) * WhiteSpaceRenderer.clamp(open * 1.6f - 0.3f) * alpha
                * (1f - fold);
        e.interactive = t > 0.6f && open > 0.6f;
        float subHov = WhiteSpace.spring(id, partialTick);
        e.lift(0.05f * subHov - push - press(id, now));
        return e;
    }

    /**
     * Draws one of the three switches. Whether it reads as on comes from CutsceneDirector
     * according to which switch this is, and the knob follows the matching motion value. When the
     * open item has no cutscenes the plate becomes an inert notice and hover is ignored.
     */
    private static void drawSwitch(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partialTick) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partialTick);
        boolean everyone = p.id.equals("switch:everyone");
        boolean legacy = p.id.equals("switch:legacy");
        boolean films = WhiteSpace.films(WhiteSpace.open);
        boolean on = films && (legacy ? CutsceneDirector.legacy()
                : everyone ? CutsceneDirector.everyoneSet() : CutsceneDirector.enabled());
        float k = !films ? 0f
                : legacy ? WhiteSpace.legacyMotion(partialTick)
                : everyone ? WhiteSpace.everyoneMotion(partialTick) : WhiteSpace.switchMotion(partialTick);
        hov = films ? hov : 0f;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (!films) {
            // no cutscenes for this item: an inert plate saying so
            if (a > 0.02f) {
                // The notice joins the cutscenes and under-development texts with a middle dot,
                // cut with an ellipsis to the plate width minus 16.
                String line = Component.m_237115_("gui.rimulib.void.cutscenes").getString() + " \u00b7 "
                        + Component.m_237115_("gui.rimulib.void.under_development").getString();
                g.m_280614_(font, fit(font, line, p.w - 16, true), 8, 5, SaoUi.argb(a, 0x8A9099), false);
            }
            return;
        }
        // The 22-wide track starts 30 units from the right edge: x 90 on a 120 plate. The knob
        // moves 12 units, from 91 at motion 0 to 103 at 1, and being 8 wide it stays inside the
        // track.
        int trackX = p.w - 30;
        SaoUi.plate(g, trackX, 3, 22, 10, SaoUi.mix(0xEEF0F3, 0xF4B63F, k), a, 3, true);
        int knob = trackX + 1 + Math.round(12f * k);
        SaoUi.disc(g, knob, 4, 8, 0xFBFBFC, a, 4);
        SaoUi.disc(g, knob, 4, 8, SaoUi.mix(0xC9CED6, 0xF4B63F, hov), a, 1);
        if (a > 0.02f) {
            Component label = SaoUi.caption(Component.m_237115_(legacy ? "gui.rimulib.void.cutscenes_legacy"
                    : everyone ? "gui.rimulib.void.cutscenes_everyone" : "gui.rimulib.void.cutscenes"));
            g.m_280614_(font, label, 8, 5, SaoUi.argb(a, 0x3B4048), false);
            Component state = SaoUi.caption(Component.m_237115_(on ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            // The on/off word is right-aligned so it ends 4 units before the track, and it is
            // drawn in the lighter grey when off.
            g.m_280614_(font, state, trackX - 4 - font.m_92852_(state), 5,
                    SaoUi.argb(a, on ? 0x3B4048 : 0x8A9099), false);
        }
    }

    /** Distance from a row's top to the next row's top. */
    private static int pitch(Skill skill) {
        // A tuned row advances 64 units, plus 12 for a fourth slider, while a plain row advances
        // 26.
        return skill.power() != null ? TUNED_PITCH + extraSliders(skill) * SLIDER_STEP : ROW_PITCH;
    }

    /** Height the sliders add below a row. */
    private static float tail(Skill skill) {
        // Extra height below a row taken by its sliders, 0 for a row without tuning; the Window
        // adds it to ROW_H to get the row's bottom.
        return skill.power() != null ? SLIDER_TAIL + extraSliders(skill) * SLIDER_STEP : 0f;
    }

    /** The visible band's edges, in world units. */
    private static float topEdge, bottomEdge;

    /**
     * Height of the visible band; every fit test of the scroll window compares against this.
     */
    private static float room() { return topEdge - bottomEdge; }

    /** Sets the visible band, leaving room for the hint line at the bottom. */
    private static void band(WhiteSpaceView view) {
        // The top edge sits 41 units under a fixed half-height. The bottom rises by the 16-pixel
        // hint line, converted with the view's focal value and the same 0.17 degree tangent, plus
        // 28 units of margin.
        float half = 205.88235f;
        topEdge = half - 41f;
        float hint = 16f / (view.focal * (float) Math.tan(Math.toRadians(0.17f)));
        bottomEdge = -half + hint + 28f;
        // The override only trims the band, taking half of the excess from each side: with a room
        // of 300 and an override of 200, each edge moves in by 50.
        if (!Float.isNaN(WhiteSpaceRenderer.roomOverride)) {
            float trim = Math.max(0f, (topEdge - bottomEdge - WhiteSpaceRenderer.roomOverride) * 0.5f);
            topEdge -= trim;
            bottomEdge += trim;
        }
    }

    /** Clamps the list scroll to the open list and returns the interpolated scroll. */
    private static float scrolling(float partialTick) {
        // Measures the open list at scroll 0 to find its largest scroll, publishes that as
        // maxScroll, and clamps all three stored scroll values into range. This keeps a scroll
        // from an earlier, longer list from pointing past the end of the current one.
        Window at0 = WhiteSpace.open >= 0 ? new Window(WhiteSpace.open, 0f) : null;
        float most = at0 == null ? 0f : at0.maxScroll();
        WhiteSpace.maxScroll = most;
        WhiteSpace.listScroll = Mth.m_14036_(WhiteSpace.listScroll, 0f, most);
        WhiteSpace.listScrollO = Mth.m_14036_(WhiteSpace.listScrollO, 0f, most);
        WhiteSpace.listScrollTo = Mth.m_14036_(WhiteSpace.listScrollTo, 0f, most);
        // Reveal happens once per request and only when the list can scroll; the flag is cleared
        // before the jump.
        if (WhiteSpace.revealSelected && most > 0f) {
            WhiteSpace.revealSelected = false;
            reveal(at0);
        }
        // The returned scroll is interpolated between the previous and current tick values by the
        // partial tick.
        return Mth.m_14179_(partialTick, WhiteSpace.listScrollO, WhiteSpace.listScroll);
    }

    /** Scrolls so the selected skill is in view. */
    private static void reveal(Window win) {
        // The selected skill counts only when the item is carried. The method picks the first
        // scroll stop from which the band still reaches that row's bottom, and writes it to all
        // three scroll fields so the list jumps there without an animation.
        SkillSet set = WhiteSpace.set(win.item);
        Skill selected = WhiteSpace.carried[win.item] ? ClientSkills.selected(set) : null;
        int j = selected == null ? -1 : win.list.indexOf(selected);
        if (j < 0) return;
        // With plain rows (starts 0, 26, 52…) and a room of 100, row 5 ends at 152. Stop 0 misses
        // by 52 and stop 1 by 26, so k ends at 2 with 152 − 52 = 100; the scroll becomes 52.
        int k = 0;
        while (k < j && win.ends[j] - win.starts[k] > room()) k++;
        float f = win.starts[k];
        WhiteSpace.listScrollTo = f;
        WhiteSpace.listScrollO = f;
        WhiteSpace.listScroll = f;
    }

    /** The scroll window over one item's skill list. */
    private static final class Window {
        /**
         * Everything here is computed once in the constructor from the item's rows and the current
         * band. A Window has to be rebuilt after band() changes or after the list changes.
         */
        final int item;
        final List<Skill> list;
        final float[] starts, ends;   // top and bottom of each row, unscrolled
        final int last;               // last valid scroll stop
        final float scroll;           // the scroll, clamped into range
        final float top, height;      // the window's top and height at that scroll

        /**
         * Rows come from LockedSkill.rows, so locked entries take up rows like real skills.
         */
        Window(int item, float scroll) {
            this.item = item;
            list = LockedSkill.rows(WhiteSpace.set(item));
            int n = list.size();
            starts = new float[n];
            ends = new float[n];
            for (int k = 0; k < n; k++) {
                // Each row starts where the previous row's pitch ends. A tuned row at 0 ends at 0
                // + 22 + 37 = 59, and the next row starts at 64.
                starts[k] = k == 0 ? 0f : starts[k - 1] + pitch(list.get(k - 1));
                ends[k] = starts[k] + ROW_H + tail(list.get(k));
            }
            // the last stop keeps the bottom row inside the band
            int k = 0;
            while (k < n - 1 && ends[n - 1] - starts[k] > room()) k++;
            // last is the first stop from which the final row fits in the band, so no scroll can
            // go past the point where the list ends at the bottom of the band.
            last = k;
            // The scroll may only be 0 up to the start of the last stop.
            this.scroll = Mth.m_14036_(scroll, 0f, starts[last]);

            // between two stops the window height blends from one to the other
            int at = at(this.scroll);
            // Between stop at and stop at + 1 the height is blended by the fraction of the way
            // travelled, so the window grows or shrinks smoothly while scrolling. At the last stop
            // no next stop exists, and the height is taken as is.
            height = at == last ? windowAt(at) : Mth.m_14179_((this.scroll - starts[at]) / (starts[at + 1] - starts[at]),
                    windowAt(at), windowAt(at + 1));
            // The window is centred on the open button's height, then clamped so its bottom stays
            // above bottomEdge and its top under topEdge.
            top = Mth.m_14036_(WhiteSpaceRenderer.top() - PITCH * item + height * 0.5f,
                    WhiteSpaceRenderer.bottomEdge + height, WhiteSpaceRenderer.topEdge);
        }

        /**
         * Scroll at the last stop; 0 when the whole list fits.
         */
        float maxScroll() { return starts[last]; }

        /**
         * Unscrolled bottom of the final row, the total length used for the thumb size.
         */
        float reach() { return ends[ends.length - 1]; }

        /** Where row ``j``'s top lands at the current scroll. */
        float groupTop(int j) { return top - (starts[j] - scroll); }

        /** How far row ``j`` stands inside the window: 1 inside, fading to 0 outside. */
        float fade(int j) {
            // out adds the distance the row's top rises above the window's top to the distance its
            // bottom falls under the window's bottom. A row sticking out 6 units gets 1 − 6 / 12 =
            // 0.5.
            float gt = groupTop(j);
            float gb = gt - (ends[j] - starts[j]);
            float out = Math.max(0f, gt - top) + Math.max(0f, top - height - gb);
            return WhiteSpaceRenderer.clamp(1f - out / GROUP_FADE);
        }

        /** The window height when row ``k`` is at the top: every following row that fits. */
        private float windowAt(int k) {
            // Starts with row k's own height, even when that alone exceeds the room, then extends
            // it over every following row whose bottom still fits.
            float h = ends[k] - starts[k];
            for (int j = k + 1; j < ends.length && ends[j] - starts[k] <= room(); j++)
                h = ends[j] - starts[k];
            return h;
        }

        /**
         * Index of the last stop at or before s, never beyond last.
         */
        private int at(float s) {
            int k = 0;
            while (k < last && starts[k + 1] <= s) k++;
            // For scroll 30 with starts 0, 26, 52 this returns 1.
            return k;
        }
    }

    /** The scroll stop ``groups`` rows after the one at ``from``. */
    static float scrollTo(float from, int groups) {
        // Moves groups stops from the one holding from, clamped to 0..last, and returns that
        // stop's scroll; 0 when no item is open.
        if (WhiteSpace.open < 0) return 0f;
        Window win = new Window(WhiteSpace.open, from);
        return win.starts[Mth.m_14045_(win.at(from) + groups, 0, win.last)];
    }

    /** How many rows fit at once with the one at ``from`` at the top. */
    static int pageGroups(float from) {
        // At least 1 is returned, even when the first row is taller than the room.
        if (WhiteSpace.open < 0) return 1;
        // The Window is made at from so that the stops and the room match the current band.
        Window win = new Window(WhiteSpace.open, from);
        int k = win.at(from);
        int count = 1;
        while (k + count < win.ends.length && win.ends[k + count] - win.starts[k] <= room()) count++;
        // With plain rows and a room of 100 starting at row 0, rows 1 to 3 end at 48, 74 and 100
        // and fit, row 4 ends at 126 and does not, so 4 is returned.
        return count;
    }

    /** The credit line, with the handle in red. */
    private static Component credit() {
        // Null when no source is credited. When the handle is missing or not found in the notice,
        // the whole notice is one caption; otherwise the text is split around the first occurrence
        // and only that part is drawn in HANDLE_RED.
        WhiteSpaceSource source = WhiteSpaceSource.credited();
        if (source == null) return null;
        String notice = source.notice, handle = source.handle;
        int at = handle == null ? -1 : notice.indexOf(handle);
        if (at < 0) return SaoUi.caption(notice);
        return SaoUi.caption(Component.m_237113_(notice.substring(0, at))
                .m_7220_(Component.m_237113_(handle).m_130938_(style -> style.m_178520_(HANDLE_RED)))
                .m_7220_(Component.m_237113_(notice.substring(at + handle.length()))));
    }

    /**
     * A rule 8 units in from each side along the top, and the centred text 4 units below.
     */
    private static void drawCredit(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        Component text = (Component) p.ref;
        if (p.alpha > 0.02f) {
            SaoUi.ruleSegment(g, 8, 0, p.w - 16, 0xC9CED6, 1f, p.alpha, 0);
            g.m_280614_(font, text, (p.w - font.m_92852_(text)) / 2, 4, SaoUi.argb(p.alpha, 0x8A9099), false);
        }
    }

    /** The item panel left of the column. */
    private static void panel(List<WhiteSpaceView.Plate> out, Font font, int item, float unfold, float content, float alpha,
                              float push, float fold, String id) {
        // The height is measured at full alpha and content, so the plate keeps its final size and
        // only sy animates, growing from the top edge.
        if (unfold <= 0f) return;
        int h = panelBody(null, font, item, 1f, 1f);
        float yOpen = top() - PITCH * item;
        float yc = panelY(yOpen, h);
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(PANEL_CX, yc, 1.88f), PANEL_W, h);
        p.kind = PANEL;
        p.index = item;
        p.pivotY = 0f; // unfolds from its top edge
        p.sy = WhiteSpaceRenderer.easeOutCubic(unfold) * (1f - WhiteSpaceRenderer.easeInCubic(fold));
        p.alpha = WhiteSpaceRenderer.clamp(unfold * 3f) * alpha * (1f - fold);
        p.content = content * (1f - fold);
        p.lift(-push);
        out.add(p);
    }

    /**
     * The skill rows of a window with their sliders. A null prefix builds the retracting rows of the
     * previously open item, which follow ``retract`` and take no clicks.
     */
    private static void rows(List<WhiteSpaceView.Plate> out, Window win, String prefix, float retract, float alpha,
                             float push, float fold, float now, float partialTick) {
        // Sliders are built for every row before its own entrance check, because their timing runs
        // on its own; both the row and its sliders are multiplied by the row's fade in the scroll
        // window.
        for (int j = 0; j < win.list.size(); j++) {
            Skill skill = win.list.get(j);
            float rowY = win.groupTop(j) - ROW_H / 2f;
            float fade = win.fade(j);
            sliders(out, win.item, skill, j, rowY, prefix == null, retract, alpha * fade, push, fold, now, partialTick);
            // Open rows come in 0.8 ticks apart from 2 ticks after contentAt, each over 5 ticks;
            // retracting rows all share the retract value.
            float t = prefix == null ? retract
                    : WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 2f - 0.8f * j) / 5f);
            if (t <= 0f) continue;
            // Retracting rows get "skill.prev:" ids so their hover springs and ids never mix with
            // those of the open list.
            String id = (prefix == null ? "skill.prev:" : prefix) + skill.id();
            WhiteSpaceView.Plate row = new WhiteSpaceView.Plate(id,
                    WhiteSpaceView.onSphere(LIST_X + ROW_W / 2f, rowY, 1.88f),
                    ROW_W, ROW_H);
            row.kind = ROW;
            row.index = win.item;
            row.ref = skill;
            row.pivotX = 0f; // grows out of its left edge
            // Rows grow from 30% width out of their left edge, then collapse to 0 during WARP_OUT.
            row.sx = (0.3f + 0.7f * WhiteSpaceRenderer.easeOutCubic(t)) * (1f - WhiteSpaceRenderer.easeInCubic(fold));
            row.alpha = WhiteSpaceRenderer.clamp(t * 2.5f) * alpha * (1f - fold) * fade;
            row.interactive = prefix != null && t > 0.6f;
            float hov = WhiteSpace.spring(id, partialTick);
            row.lift(HOVER_LIFT * hov - push - press(id, now));
            // A refused row shakes with an amplitude of 3 that shrinks linearly to 0 over 6 ticks
            // after deniedAt.
            if (id.equals(WhiteSpace.denied)) {
                float d = now - WhiteSpace.deniedAt;
                if (d < 6f) row.shake = Mth.m_14031_(d * 2.6f) * 3f * (1f - d / 6f);
            }
            out.add(row);
            // Only rows whose skill AddonSkills reports as unofficial get a mark and a hover card.
            if (AddonSkills.unofficial(skill)) addon(out, win.item, skill, rowY, prefix == null, row, partialTick);
        }
    }

    /** The addon mark right of a row, and its card while hovered. */
    private static void addon(List<WhiteSpaceView.Plate> out, int item, Skill skill, float rowY, boolean retracting,
                              WhiteSpaceView.Plate row, float partialTick) {
        // The mark starts at the row's right edge plus ADDON_GAP and follows the row through on,
        // onX and onY. It copies the row's alpha and clickability, and takes no hover while
        // retracting.
        String id = (retracting ? "addon.prev:" : "addon:") + skill.id();
        WhiteSpaceView.Plate mark = new WhiteSpaceView.Plate(id,
                row.point(ROW_W + ADDON_GAP + ADDON_SIZE / 2f, ROW_H / 2f), ADDON_SIZE, ADDON_SIZE);
        mark.kind = ADDON;
        mark.index = item;
        mark.ref = skill;
        mark.on = row; // follows the row's motion
        mark.onX = ROW_W + ADDON_GAP;
        mark.onY = 5f;
        mark.alpha = row.alpha;
        mark.interactive = row.interactive;
        float hov = retracting ? 0f : WhiteSpace.spring(id, partialTick);
        mark.lift(0.02f + HOVER_LIFT * hov);
        mark.sx = mark.sy = 1f + 0.2f * hov;
        out.add(mark);
        if (hov <= 0.01f) return;

        Font font = Minecraft.m_91087_().f_91062_;
        // The card height fits its wrapped text: 18 for the title, 8 per line and 4 of padding, so
        // 2 lines give 38.
        int lines = font.m_92923_(addonText(skill), ROW_W - 16).size();
        int h = 18 + 8 * lines + 4;
        // the card hangs below the row
        float top = rowY - ROW_H / 2f - ADDON_GAP;
        // The card hangs ADDON_GAP below the row's bottom edge and, lifted 0.15, sorts in front of
        // the rows under it.
        WhiteSpaceView.Plate card = new WhiteSpaceView.Plate("addoncard:" + skill.id(),
                WhiteSpaceView.onSphere(LIST_X + ROW_W / 2f, top - h * 0.5f, 1.88f),
                ROW_W, h);
        card.kind = ADDON_CARD;
        card.ref = skill;
        card.sy = 0.6f + 0.4f * WhiteSpaceRenderer.easeOutCubic(hov);
        card.alpha = WhiteSpaceRenderer.clamp(hov * 1.5f) * row.alpha;
        card.lift(0.15f);
        out.add(card);
    }

    /** The addon card's text: which mod adds the skill to which owner. */
    private static Component addonText(Skill skill) {
        // Names the adding mod when AddonSkills knows it, otherwise uses the unknown-addon text;
        // both include the owning mod's name.
        String addon = AddonSkills.addon(skill);
        return SaoUi.caption(addon != null
                ? Component.m_237110_("gui.rimulib.void.addon", addon, ownerName(skill))
                : Component.m_237110_("gui.rimulib.void.addon_unknown", ownerName(skill)));
    }

    /** The set's own translation of ``key`` if it has one, else the library's. */
    static Component worded(SkillSet set, String key) {
        // For a set with namespace ns and key "void.power", "gui.ns.void.power" is used when the
        // language has it, else "gui.rimulib.void.power"; a null set goes straight to the library
        // key.
        if (set != null) {
            String own = "gui." + set.namespace() + "." + key;
            if (Language.m_128107_().m_6722_(own)) return Component.m_237115_(own);
        }
        return Component.m_237115_("gui.rimulib." + key);
    }

    /**
     * Falls back to "rimulib" when the skill belongs to no set, and to the raw namespace when the
     * platform has no mod name for it.
     */
    private static String ownerName(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        String id = set == null ? "rimulib" : set.namespace();
        return Platform.get().modName(id).orElse(id);
    }

    /** The tuning sliders under a row, and the warning card of the power or width slider while hovered or held. */
    private static void sliders(List<WhiteSpaceView.Plate> out, int item, Skill skill, int j, float rowY,
                                boolean retracting, float retract, float alpha, float push, float fold, float now,
                                float partialTick) {
        // Untuned skills have no sliders. Each slider enters 0.6 ticks after the one above and 1
        // tick after its row, sitting 18, 30, 42 and, on wide skills, 54 units below the row's
        // centre.
        if (skill.power() == null) return;
        String[] sliders = slidersOf(skill);
        for (int s = 0; s < sliders.length; s++) {
            float t = retracting ? retract
                    : WhiteSpaceRenderer.clamp((now - WhiteSpace.contentAt - 3f - 0.8f * j - 0.6f * s) / 5f);
            if (t <= 0f) continue;
            String id = (retracting ? "slider.prev:" : "") + sliders[s] + skill.id();
            float drop = SLIDER_FIRST + SLIDER_STEP * s;
            WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id,
                    WhiteSpaceView.onSphere(SLIDER_X + SLIDER_W / 2f, rowY - drop, 1.88f), SLIDER_W, SLIDER_H);
            p.kind = SLIDER;
            p.index = item;
            p.ref = skill;
            p.pivotX = 0f;
            p.sx = (0.3f + 0.7f * WhiteSpaceRenderer.easeOutCubic(t)) * (1f - WhiteSpaceRenderer.easeInCubic(fold));
            p.alpha = WhiteSpaceRenderer.clamp(t * 2.5f) * alpha * (1f - fold);
            p.interactive = !retracting && t > 0.6f;
            float hov = WhiteSpace.spring(id, partialTick);
            p.lift(0.05f * hov - push - press(id, now));
            out.add(p);
            // A warning card can appear only under the first slider (power) or under the width
            // slider, and only when SkillTuning reports that that value warns.
            boolean wide = sliders[s].equals("width:");
            if ((s == 0 || wide) && !retracting && (wide ? SkillTuning.warnsWidth(skill) : SkillTuning.warns(skill))) {
                // stays open while the slider is dragged
                float k = Math.max(hov, id.equals(WhiteSpace.dragging) ? 1f : 0f);
                // The card sits 3 units under its slider. Its sy opens from 0.6 to 1 and its alpha
                // follows the slider's alpha.
                if (k > 0.01f) {
                    WhiteSpaceView.Plate c = new WhiteSpaceView.Plate(
                            (wide ? "warncard.width:" : "warncard:") + skill.id(),
                            WhiteSpaceView.onSphere(SLIDER_X + SLIDER_W / 2f,
                                    rowY - drop - SLIDER_H / 2f - 3f - CARD_H / 2f,
                                    1.88f), SLIDER_W, CARD_H);
                    c.kind = WARN_CARD;
                    c.ref = skill;
                    c.sy = 0.6f + 0.4f * WhiteSpaceRenderer.easeOutCubic(k);
                    c.alpha = WhiteSpaceRenderer.clamp(k * 1.5f) * p.alpha;
                    c.lift(0.15f - push);
                    out.add(c);
                }
            }
        }
    }

    /** The scroll bar right of the list, in pieces so it follows the sphere. */
    private static void scrollBar(List<WhiteSpaceView.Plate> out, Window win, float alpha) {
        // The thumb's length is the window's share of the whole list, never under 16: a window of
        // 150 over a list of 300 gives 75. Its top slides from the window's top at scroll 0 down
        // by height − thumb at maxScroll.
        float thumb = Math.max(SCROLL_PIECE, win.height * win.height / win.reach());
        float thumbTop = win.top - (win.height - thumb) * win.scroll / win.maxScroll();
        float thumbBottom = thumbTop - thumb;
        float bottom = win.top - win.height;
        int pieces = (int) Math.ceil(win.height / SCROLL_PIECE);
        // addon marks push the bar further right
        int x = win.list.stream().anyMatch(AddonSkills::unofficial) ? SCROLL_BAR + ADDON_ROOM : SCROLL_BAR;
        // The bar is cut into ceil(height / 16) pieces, each placed on the sphere on its own, so
        // the bar bends with the sphere. The last piece is cut to what remains, but never to less
        // than 1 unit.
        for (int k = 0; k < pieces; k++) {
            float pieceTop = win.top - SCROLL_PIECE * k;
            int h = Math.max(1, Math.round(Math.min(SCROLL_PIECE, pieceTop - bottom)));
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("scroll:" + k,
                    WhiteSpaceView.onSphere(x + SCROLL_W / 2f, pieceTop - h * 0.5f, 1.88f), SCROLL_W, h);
            piece.kind = SCROLL;
            piece.index = win.item;
            piece.perspective = 1f;
            // Each piece carries its own span and the thumb's span, in world heights, for
            // drawScrollPiece.
            piece.ref = new float[]{pieceTop, pieceTop - h, thumbTop, thumbBottom};
            piece.alpha = alpha;
            out.add(piece);
        }
    }

    /**
     * An info window: flies from where it was clicked to its anchor while growing from the clicked plate's
     * size, then shows its content and pills; closing runs the same way back.
     */
    private static void info(List<WhiteSpaceView.Plate> out, Font font, WhiteSpace.Info inf, float now, float ga, float fold,
                             float partialTick) {
        // An opening window reaches t = 1 over 8 ticks; a closing one falls from 1 to 0 over 5. A
        // warp-out scales t down further.
        boolean opening = inf == WhiteSpace.info;
        float t = opening
                ? WhiteSpaceRenderer.clamp((now - inf.openedAt) / 8f) : 1f - WhiteSpaceRenderer.clamp((now - inf.closedAt) / 5f);
        t *= 1f - fold;

        // The height is measured with no graphics and depends on what the window shows, so
        // different skills give windows of different heights.
        int h = infoBody(null, font, inf, INFO_W, 1f, 0f, 0f);
        Vector3f anchor = WhiteSpaceView.onSphere(inf.x, inf.y, INFO_R);
        // The centre travels from the clicked spot to the anchor on the inner sphere; opening uses
        // easeOutBack, so it overshoots the anchor a little before settling.
        Vector3f centre = new Vector3f(inf.from).lerp(anchor, opening ? easeOutBack(t) : easeOutCubic(t));

        WhiteSpaceView.Plate w = new WhiteSpaceView.Plate(opening ? "info" : "info:closing", centre, INFO_W, h);
        w.kind = INFO;
        w.ref = inf;
        float k = easeOutCubic(t);
        // The window starts at the clicked plate's size and grows to its own: a 26-wide button
        // starts at 26 / 200 = 0.13 of the width.
        w.sx = Mth.m_14179_(k, inf.fromW / (float) INFO_W, 1f);
        w.sy = Mth.m_14179_(k, inf.fromH / (float) h, 1f);
        w.alpha = WhiteSpaceRenderer.clamp(t * 3f) * ga;
        // Opening shows the content from 5 ticks after openedAt over 3 ticks; closing fades it
        // over the first 2 ticks.
        w.content = opening ? WhiteSpaceRenderer.clamp((now - inf.openedAt - 5f) / 3f) : WhiteSpaceRenderer.clamp(1f - (now - inf.closedAt) / 2f);
        w.content *= 1f - fold;
        // Only the opening window takes clicks, and only when it is nearly in place.
        w.interactive = opening && t > 0.9f;
        out.add(w);

        // the action pills, a hair in front of the window
        for (String id : pills(inf)) {
            // Pill corners come from pill() in window-local pixels, turned into a world point
            // through the window plate.
            int[] at = pill(inf, id, h);
            float hov = opening ? WhiteSpace.spring(id, partialTick) : 0f;
            WhiteSpaceView.Plate b = new WhiteSpaceView.Plate(opening ? id : id + ":closing",
                    w.point(at[0] + PILL_W / 2f, at[1] + PILL_H / 2f), PILL_W, PILL_H);
            b.kind = PILL;
            b.ref = inf;
            b.alpha = w.alpha * w.content;
            b.interactive = w.interactive;
            float lift = 0.006f + 0.02f * hov - press(id, now);
            b.lift(lift);
            // always sorted in front of its window
            b.sortDist = w.centre.distance(WhiteSpaceView.E0) - 0.005f - lift;
            // sortDist is forced a little nearer than the window and reduced by the lift, so the
            // pill is always drawn over its window even while both are moving.
            out.add(b);
        }
    }

    /** How far the info window is open, 0..1. */
    private static float infoAmount(float now) {
        // An opening window takes priority over a closing one for the dimming.
        if (WhiteSpace.info != null)
            return WhiteSpaceRenderer.clamp((now - WhiteSpace.info.openedAt) / 8f);
        if (WhiteSpace.closing != null)
            return 1f - WhiteSpaceRenderer.clamp((now - WhiteSpace.closing.closedAt) / 5f);
        return 0f;
    }

    /** How gold a button is: rising for the open item, falling for the previous one. */
    private static float goldness(int item, float now) {
        // The open item's button turns gold over 3 ticks from goldAt; the previous item's button
        // loses its gold over 3 ticks from prevAt.
        if (item == WhiteSpace.open) return WhiteSpaceRenderer.clamp((now - WhiteSpace.goldAt) / 3f);
        if (item == WhiteSpace.prev) return 1f - WhiteSpaceRenderer.clamp((now - WhiteSpace.prevAt) / 3f);
        return 0f;
    }

    /** The push-in of a pressed plate, 0 for any other. */
    private static float press(String id, float now) {
        // Only the plate whose id was pressed is pushed; the push depends on how much of the 4
        // ticks after pressedAt have passed and is at most PRESS_PUSH.
        if (!id.equals(WhiteSpace.pressed)) return 0f;
        return PRESS_PUSH * Mth.m_14031_(3.1415927f * WhiteSpaceRenderer.clamp((now - WhiteSpace.pressedAt) / 4f));
    }

    /** The nearest clickable plate under the screen centre; an open info window only lets its own plates through. */
    private static String hit(List<WhiteSpaceView.Plate> plates, float width, float height) {
        // Plates are tried nearest first, so the first match is the one in front. A plate must be
        // projected, interactive and at least half visible. While an info window is open only info
        // and pill plates count, so nothing behind the window can be picked.
        if (!WhiteSpace.capturesInput()) return null;
        List<WhiteSpaceView.Plate> order = new ArrayList<>(plates);
        order.sort(Comparator.comparingDouble(p -> p.dist));
        boolean modal = WhiteSpace.info != null;
        for (WhiteSpaceView.Plate p : order) {
            if (p.m == null || !p.interactive || p.alpha < 0.5f) continue;
            if (modal && p.kind != INFO && p.kind != PILL) continue;
            Vector2f local = p.local(width * 0.5f, height * 0.5f);
            if (!p.contains(local)) continue;
            return p.kind == INFO ? "info" : p.id;
        }
        return null;
    }

    /** Whether the info window shows a real, unlocked skill. */
    private static boolean carriedSkill(WhiteSpace.Info inf) {
        // True for a real skill; false for an item window (skill null) and for a locked skill.
        return inf.skill != null && !(inf.skill instanceof LockedSkill);
    }

    /** The pill ids of a window, left to right. */
    private static String[] pills(WhiteSpace.Info inf) {
        // Item windows and locked skills get only the close pill.
        return carriedSkill(inf) ? new String[]{"info:setkey", "info:select", "info:close"}
                : new String[]{"info:close"};
    }

    /** Top-left of a pill in a window of height {@code h}. */
    private static int[] pill(WhiteSpace.Info inf, String id, int h) {
        // The pill row sits 10 units above the window's bottom. With three pills they start at x
        // 9, 71 and 133; with only close, it is centred at 71. Any other id gives null.
        int y = h - PILL_H - 10;
        if (!carriedSkill(inf)) {
            return id.equals("info:close") ? new int[]{INFO_W / 2 - PILL_W / 2, y} : null;
        }
        return switch (id) {
            case "info:setkey" -> new int[]{9, y};
            case "info:select" -> new int[]{INFO_W / 2 - PILL_W / 2, y};
            case "info:close" -> new int[]{133, y};
            default -> null;
        };
    }

    /** The white backdrop: wiped in, held, wiped out, or shattered. */
    private static void backdrop(GuiGraphics g, int width, int height, float now, float partialTick) {
        // WARP_IN wipes the white in over 10 ticks. OPEN fills the screen. WARP_OUT holds white
        // for 3 ticks and then wipes it out over 5. SHATTER replaces the fill with flying shards.
        float since = now - WhiteSpace.stateAt;
        switch (WhiteSpace.state) {
            case WARP_IN -> SaoUi.wipe(g, width, height,
                    WhiteSpaceRenderer.easeInOutCubic(WhiteSpaceRenderer.clamp(since / 10f)), 1f);
            case OPEN -> g.m_280509_(0, 0, width, height, 0xFFFFFFFF);
            case WARP_OUT -> {
                if (since < 3f) {
                    g.m_280509_(0, 0, width, height, 0xFFFFFFFF);
                } else {
                    SaoUi.wipe(g, width, height,
                            1f - WhiteSpaceRenderer.easeInOutCubic(WhiteSpaceRenderer.clamp((since - 3f) / 5f)), 1f);
                }
            }
            case SHATTER -> drawShards(g, width, height, since);
            default -> {}
        }
    }

    /** One triangle of the shattered backdrop. */
    private static final class Shard {
        /**
         * Vertex coordinates in screen pixels at the moment of impact, with the centroid, a
         * velocity in pixels per tick, a spin in degrees per tick, and the tilt and zoom passed to
         * the mirror shader.
         */
        final float[] x = new float[3], y = new float[3];
        float cx, cy, vx, vy, spin, tilt, zoom;
    }

    /**
     * Cut on the first shatter frame and kept until reset().
     */
    private static Shard[] shards;

    /** The shards flying out from the impact, turning, falling and fading. */
    private static void drawShards(GuiGraphics g, int width, int height, float since) {
        // The triangles are cut from the screen size at the first shatter frame; a later resize
        // does not reach them until reset.
        if (shards == null) shards = shatter(width, height);
        boolean mirrors = SaoUi.shader != null;
        // Shards stay fully visible until tick 8 and fade out by tick 14. Motion starts 1 tick
        // after the impact, and each shard shrinks by up to 30% over the following 13 ticks.
        float alpha = 1f - WhiteSpaceRenderer.clamp((since - 8f) / 6f);
        float t = Math.max(0f, since - 1f);
        float gravity = height * 0.0025f;
        float scale = 1f - 0.3f * WhiteSpaceRenderer.clamp(t / 13f);

        int flags = since < 2f ? 1 : 0;
        float[] px = new float[3], py = new float[3];
        for (Shard s : shards) {
            // Straight flight plus constant gravity: position = start + v·t + ½·g·t², where g is
            // 0.25% of the screen height per tick squared.
            float cx = s.cx + s.vx * t;
            float cy = s.cy + s.vy * t + 0.5f * gravity * t * t;
            // Each shard turns about its own centroid, by spin degrees per tick.
            float turn = (float) Math.toRadians(s.spin * t);
            float cos = Mth.m_14089_(turn), sin = Mth.m_14031_(turn);
            for (int k = 0; k < 3; k++) {
                // Corner offsets from the centroid are scaled and then rotated, so a shard keeps
                // its shape while it turns.
                float dx = (s.x[k] - s.cx) * scale, dy = (s.y[k] - s.cy) * scale;
                px[k] = cx + dx * cos - dy * sin;
                py[k] = cy + dx * sin + dy * cos;
            }
            g.m_280168_().m_85836_();
            // The affine map sends local (0,0) to vertex 0, (64,0) to vertex 1 and (0,64) to
            // vertex 2, so a triangle drawn with those corners lands on the shard.
            g.m_280168_().m_252931_(SaoUi.matrix(new Matrix3x2f(
                    (px[1] - px[0]) / 64f, (py[1] - py[0]) / 64f,
                    (px[2] - px[0]) / 64f, (py[2] - py[0]) / 64f,
                    px[0], py[0])));
            // With the shader loaded, each shard shows a mirrored piece of the screen with its own
            // tilt and zoom; otherwise it is drawn as a flat pale triangle.
            if (mirrors) SaoUi.mirrorShard(g, cx / width, cy / height,
                    s.tilt + turn * 0.8f, s.zoom, alpha, since < 2f);
            else SaoUi.shard(g, 0xF2F8FF, alpha, flags);
            g.m_280168_().m_85849_();
        }
        // white flash at the start
        if (since < 2f) g.m_280509_(0, 0, width, height,
                SaoUi.argb(0.75f * (1f - since / 2f), 0xFFFFFF));
    }

    /** The screen cut into {@code SHARD_COLS × SHARD_ROWS} jittered cells, each split into two triangles. */
    private static Shard[] shatter(int width, int height) {
        // The grid nodes are moved by up to ±35% of a cell, except on the screen border, so the
        // outer cells still meet the screen edges.
        float cw = width / (float) SHARD_COLS, ch = height / (float) SHARD_ROWS;
        // grid nodes, jittered; the outer rim stays straight
        float[][] gx = new float[SHARD_COLS + 1][SHARD_ROWS + 1], gy = new float[SHARD_COLS + 1][SHARD_ROWS + 1];
        // The jitter comes from hash, so the same grid and screen size always give the same cut.
        for (int i = 0; i <= SHARD_COLS; i++)
            for (int j = 0; j <= SHARD_ROWS; j++) {
                boolean edgeX = i == 0 || i == SHARD_COLS, edgeY = j == 0 || j == SHARD_ROWS;
                gx[i][j] = i * cw + (edgeX ? 0f : (hash(i, j, 1) - 0.5f) * 0.7f * cw);
                gy[i][j] = j * ch + (edgeY ? 0f : (hash(i, j, 2) - 0.5f) * 0.7f * ch);
            }
        // the point the shards fly away from
        float ix = width * (0.5f + WhiteSpace.impact * 0.5f), iy = height * 0.5f;
        // The impact point sits at mid-height; its x moves by half the width times
        // WhiteSpace.impact, so 0 is the centre and 0.5 is three quarters across.
        List<Shard> out = new ArrayList<>();
        for (int i = 0; i < SHARD_COLS; i++)
            for (int j = 0; j < SHARD_ROWS; j++) {
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                // which diagonal splits the cell
                int[][][] tris = hash(i, j, 3) < 0.5f
                        ? new int[][][]{{corners[0], corners[1], corners[2]}, {corners[0], corners[2], corners[3]}}
                        : new int[][][]{{corners[0], corners[1], corners[3]}, {corners[1], corners[2], corners[3]}};
                // 9 × 6 cells, two triangles each, make 108 shards.
                for (int t = 0; t < 2; t++) {
                    Shard s = new Shard();
                    for (int k = 0; k < 3; k++) {
                        s.x[k] = gx[tris[t][k][0]][tris[t][k][1]];
                        s.y[k] = gy[tris[t][k][0]][tris[t][k][1]];
                    }
                    // The centroid is the pivot for spin and scaling in drawShards.
                    s.cx = (s.x[0] + s.x[1] + s.x[2]) / 3f;
                    s.cy = (s.y[0] + s.y[1] + s.y[2]) / 3f;
                    float dx = s.cx - ix, dy = s.cy - iy;
                    // The distance is kept at least 1, so a shard centred on the impact point does
                    // not divide by zero.
                    float len = Math.max(1f, Mth.m_14116_(dx * dx + dy * dy));
                    // Speed runs from 1.2% to 3.7% of the screen height per tick, pointing away
                    // from the impact point.
                    float speed = height * (0.012f + 0.025f * hash(i, j, 4 + t));
                    s.vx = dx / len * speed;
                    s.vy = dy / len * speed - height * 0.004f; // a slight upward kick
                    // The spin magnitude is 4 to 18 degrees per tick, and its direction is chosen
                    // per shard by another hash.
                    s.spin = (4f + 14f * hash(i, j, 6 + t))
                            * (hash(i, j, 8 + t) < 0.5f ? -1f : 1f);
                    // The tilt is within ±0.875 radians, and about a third of the shards are also
                    // turned by π.
                    s.tilt = (hash(i, j, 10 + t) - 0.5f) * 1.75f
                            + (hash(i, j, 14 + t) < 0.34f ? 3.1415927f : 0f);
                    // The mirror zoom runs from 0.82 to 1.27.
                    s.zoom = 0.82f + 0.45f * hash(i, j, 12 + t);
                    out.add(s);
                }
            }
        return out.toArray(new Shard[0]);
    }

    /** Integer hash of (i, j, salt) into [0, 1). */
    private static float hash(int i, int j, int salt) {
        // Each salt gives an independent value for the same cell. Java int multiplication wraps,
        // and the low 24 bits divided by 2^24 land in [0, 1).
        int h = i * 374761393 + j * 668265263 + salt * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    private static void drawGlyph(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        // The glyph is drawn 1 unit in from the left and 9 down inside its plate, which is 2 units
        // wider than the glyph.
        g.m_280614_(font, (Component) p.ref, 1, 9, SaoUi.argb(p.alpha, 0x3B4048), false);
    }

    /** One piece of the title rule; the end pieces fade out. */
    private static void drawRulePiece(GuiGraphics g, WhiteSpaceView.Plate p, float now) {
        // The first and last pieces pass their own fade values so the rule tapers at both ends;
        // every inner piece passes 4.
        int fade = p.index == 0 ? 1 : p.index == RULE_PIECES - 1 ? 2 : 4;
        SaoUi.ruleSegment(g, 0, 3, p.w, 0x8A9099, p.content, p.alpha, fade);
    }

    /** One round item button of the column: accent glow on hover, gold face while open, dimmed when not carried. */
    private static void drawButton(GuiGraphics g, WhiteSpaceView.Plate p, float now, float partialTick) {
        // Layers from back to front: the hover glow, 8 units wider than the button; the shadow;
        // the face, mixed toward gold; the ring, white when more than half gold; then the icon,
        // with a veil when the item is not carried.
        int i = p.index;
        SkillSet set = WhiteSpace.set(i);
        float hov = WhiteSpace.spring(p.id, partialTick);
        float gold = WhiteSpaceRenderer.goldness(i, now);
        float a = p.alpha;
        int accent = set.accent;
        SaoUi.disc(g, -4, -4, BUTTON_SIZE + 8, accent, 0.5f * hov * a, 2);
        SaoUi.shadow(g, 2, 4, 22, 22, 0x1A2230, 0.18f * a, 3, false);
        int face = SaoUi.mix(0xFBFBFC, 0xF4B63F, gold);
        SaoUi.disc(g, 2, 2, 22, face, a, 4);
        int ring = gold > 0.5f ? 0xFFFFFF : SaoUi.mix(0xC9CED6, accent, hov);
        SaoUi.disc(g, 2, 2, 22, ring, a, gold > 0.5f ? 3 : 1);
        // The icon and the veil are drawn only when the button is more than half visible.
        if (a > 0.5f) {
            g.m_280480_(WhiteSpace.STACKS.get(i), 5, 5); // item icon
            if (!WhiteSpace.carried[i]) {
                SaoUi.disc(g, 3, 3, 20, face, 0.55f * a, 0);
            }
        }
    }

    /** The name label beside a hovered button. */
    private static void drawLabel(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        // The text is centred and drawn only once the label is more than 5% visible.
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 3, true);
        Component name = (Component) p.ref;
        if (a > 0.05f)
            g.m_280614_(font, name, (p.w - font.m_92852_(name)) / 2, 4, SaoUi.argb(a, 0x3B4048), false);
    }

    /** The item panel: white plate with an accent strip along the top, and its content. */
    private static void drawPanel(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        // The panel is drawn at its full measured height; the plate's sy does the unfolding.
        float a = p.alpha;
        SkillSet set = WhiteSpace.set(p.index);
        SaoUi.shadow(g, 0, 4, p.w, p.h, 0x1A2230, 0.16f * a, 1, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 1, true);
        SaoUi.plate(g, 3, 0, p.w - 2 * 3, 2, set.accent, a, 0, false);
        panelBody(g, font, p.index, a, p.content);
    }

    /**
     * The panel's content: spaced item name, rule, large item icon, lore, carried chip and skill count.
     * With {@code g == null} it only measures and returns the height.
     */
    private static int panelBody(GuiGraphics g, Font font, int item, float a, float content) {
        // Measures and draws along one path. Every y step sits outside the g checks, so the
        // measured height used by build and the drawn layout cannot drift apart; a change to
        // either must be made in both modes. Shapes follow a, while words follow a × content.
        Item magic = WhiteSpace.ITEMS.get(item);
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];
        float ta = a * content;
        boolean words = g != null && ta > 0.02f;
        int y = 9;
        String name = WhiteSpace.STACKS.get(item).m_41786_().getString();
        List<FormattedCharSequence> lines = spacedLines(font, name, TEXT_W);
        // When the letter-spaced name needs more than 3 lines, it is wrapped again as plain
        // uppercase text.
        if (lines.size() > 3) lines = font.m_92923_(SaoUi.text(name.toUpperCase(Locale.ROOT)), TEXT_W);
        for (FormattedCharSequence line : lines) {
            if (words) g.m_280649_(font, line, (PANEL_W - font.m_92724_(line)) / 2, y, SaoUi.argb(ta, 0x3B4048), false);
            y += 10;
        }
        // Worked height for a one-line name and two lore lines: 9 → 19 → 22 → 28 → 75 → 91 → 96 →
        // 112 → 121, returned as 128.
        y += 3;
        if (g != null) SaoUi.rule(g, 12, y, PANEL_W - 24, 0xC9CED6, 1f, ta);
        y += 6;
        // the item at twice its size on a disc
        if (g != null) {
            SaoUi.shadow(g, 40, y + 2, 40, 40, 0x1A2230, 0.12f * a, 3, false);
            SaoUi.disc(g, 40, y, 40, 0xFBFBFC, a, 4);
            SaoUi.disc(g, 40, y, 40, 0xC9CED6, a, 1);
            // The enlarged icon appears only after half the content has faded in.
            if (content > 0.5f) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(44f, y + 4f, 0);
                g.m_280168_().m_85841_(2f, 2f, 1f);
                g.m_280480_(WhiteSpace.STACKS.get(item), 0, 0);
                g.m_280168_().m_85849_();
            }
        }
        // 47 covers the 40-unit disc and its shadow.
        y += 47;
        List<FormattedCharSequence> lore = font.m_92923_(SaoUi.caption(Component.m_237115_(magic.m_5524_() + ".lore")), TEXT_W);
        // At most 6 lore lines are shown, and at most 6 are counted in the height.
        for (int l = 0; l < Math.min(6, lore.size()); l++) {
            if (words) g.m_280649_(font, lore.get(l), (PANEL_W - font.m_92724_(lore.get(l))) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
            y += 8;
        }
        y += 5;
        Component chip = SaoUi.caption(Component.m_237115_(have ? "gui.rimulib.void.carried" : "gui.rimulib.void.not_carried"));
        int cw = font.m_92852_(chip) + 12;
        if (g != null) {
            SaoUi.plate(g, (PANEL_W - cw) / 2, y, cw, 12, have ? 0xE6F4EB : 0xEEF0F3, a, 3, true);
            if (words) g.m_280614_(font, chip, (PANEL_W - font.m_92852_(chip)) / 2, y + 3, SaoUi.argb(ta, have ? 0x2E9E5B : 0x8A9099), false);
        }
        y += 16;
        int count = set.skills.size();
        Component skills = SaoUi.caption(count == 1 ? Component.m_237115_("gui.rimulib.void.skills_one")
                : Component.m_237110_("gui.rimulib.void.skills", count));
        if (words) g.m_280614_(font, skills, (PANEL_W - font.m_92852_(skills)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
        y += 9;
        return y + 7;
    }

    /** Letter-spaced lines, broken between words so that each fits {@code max}. */
    private static List<FormattedCharSequence> spacedLines(Font font, String s, int max) {
        // Words are joined with three spaces after letter-spacing. A line breaks only between
        // words, so a single word wider than max stays on a line of its own.
        List<FormattedCharSequence> out = new ArrayList<>();
        String line = "";
        for (String word : s.trim().split(" +")) {
            String spaced = SaoUi.spaced(word);
            String longer = line.isEmpty() ? spaced : line + "   " + spaced;
            // The first word on a line is always accepted; only a word added to a line that is not
            // empty can start a new line.
            if (!line.isEmpty() && font.m_92852_(SaoUi.text(longer)) > max) {
                out.add(SaoUi.text(line).m_7532_());
                line = spaced;
            } else line = longer;
        }
        if (!line.isEmpty()) out.add(SaoUi.text(line).m_7532_());
        return out;
    }

    /** A piece of the scroll bar: the track, and the part of the thumb that overlaps this piece. */
    private static void drawScrollPiece(GuiGraphics g, WhiteSpaceView.Plate p) {
        // The track is drawn across the whole piece. The thumb is drawn only where its span
        // overlaps this piece, turned into piece-local y: a piece spanning 100..84 with a thumb at
        // 90..60 fills local 10..16.
        float[] at = (float[]) p.ref; // {pieceTop, pieceBottom, thumbTop, thumbBottom}
        float a = p.alpha;
        g.m_280509_(1, 0, SCROLL_W - 1, p.h, SaoUi.argb(0.35f * a, 0xC9CED6));
        float hi = Math.min(at[0], at[2]);
        float lo = Math.max(at[1], at[3]);
        if (hi > lo) g.m_280509_(0, Math.round(at[0] - hi), SCROLL_W,
                Math.round(at[0] - lo), SaoUi.argb(a, WhiteSpace.set(p.index).accent));
    }

    /** The small gold triangle pointing from the open button to its panel. */
    private static void drawNotch(GuiGraphics g, WhiteSpaceView.Plate p) {
        g.m_280168_().m_85836_();
        // Maps the unit triangle to (6,0), (0,5) and (6,10) inside the 6 × 10 plate, so the notch
        // points left toward the panel.
        g.m_280168_().m_252931_(SaoUi.matrix(new Matrix3x2f(-0.09375f, 0.078125f, 0f, 0.15625f, 6f, 0f)));
        SaoUi.shard(g, 0xF4B63F, p.alpha, 2);
        g.m_280168_().m_85849_();
    }

    /** A locked skill's row: dimmed art, grey title and tier, and a padlock with its label. */
    private static void drawLockedRow(GuiGraphics g, Font font, WhiteSpaceView.Plate p, LockedSkill locked, float partial) {
        // Same frame as a skill row, but the art is drawn at 55% alpha and the text in a grey that
        // does not change. The label and padlock are placed from the right, and the title and tier
        // are cut to fit the room left of them.
        SkillSet set = WhiteSpace.set(p.index);
        float hov = WhiteSpace.spring(p.id, partial);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01f) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * hov, 0, false);
        }
        SkillArt.card(g, set, locked, 6, 3, 32, ROW_H - 6, a * 0.55f);
        if (a > 0.02f) {
            Component label = SaoUi.caption(Component.m_237115_("gui.rimulib.void.locked"));
            int lockX = p.w - 12;
            int labelX = lockX - 4 - font.m_92852_(label);
            g.m_280614_(font, label, labelX, 8, SaoUi.argb(a, 0x8A9099), false);
            WhiteSpaceRenderer.padlock(g, lockX, 11, a);
            int right = labelX - 4;
            int dim = SaoUi.argb(a, 0xB5BAC2);
            g.m_280614_(font, fit(font, locked.title(), right - 44, false), 44, 4, dim, false);
            g.m_280614_(font, fit(font, locked.tier(), right - 44, true), 44, 12, dim, false);
        }
    }

    /** A small padlock drawn from rectangles. */
    private static void padlock(GuiGraphics g, int x, int y, float a) {
        // All four rectangles share one colour; y is the top of the body and the shackle rises 3
        // units above it.
        int rgb = SaoUi.argb(a, 0x8A9099);
        g.m_280509_(x, y, x + 7, y + 5, rgb); // body
        g.m_280509_(x + 1, y - 3, x + 6, y - 2, rgb); // top of the shackle
        g.m_280509_(x + 1, y - 2, x + 2, y, rgb);     // left leg
        g.m_280509_(x + 5, y - 2, x + 6, y, rgb);     // right leg
    }

    /**
     * One skill row: art, title and tier, key cap, recharge time and bar; a gold strip marks the selected
     * skill and a gold flash the one just chosen.
     */
    private static void drawRow(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float now, float partialTick) {
        // Locked entries take their own path and return before any recharge or key cap logic runs.
        if (p.ref instanceof LockedSkill locked) {
            drawLockedRow(g, font, p, locked, partialTick);
            return;
        }
        Skill skill = (Skill) p.ref;
        SkillSet set = WhiteSpace.set(p.index);
        boolean have = WhiteSpace.carried[p.index];
        float hov = WhiteSpace.spring(p.id, partialTick);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        // The gold strip for the selected skill wins over the accent strip for hover; only a
        // carried item can have a selected skill.
        boolean selected = have && ClientSkills.selected(set) == skill;
        if (selected) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a, 0, false);
        } else if (hov > 0.01f) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, set.accent, a * hov, 0, false);
        }
        int remaining = ClientSkills.remaining(skill);
        // A tint other than white marks a recharging skill and brings in the darker veil; an
        // uncarried item brings in the pale veil instead.
        int tint = have && remaining > 0 ? 0x9A9AA4 : 0xFFFFFF;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(6f, 3f, 0);
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        SkillArt.art(g, set, skill, 0, 0);
        g.m_280168_().m_85849_();
        // veil over the art while recharging or when the item is not carried
        if (!have || tint != 0xFFFFFF) SaoUi.plate(g, 6, 3, 32, 16, have ? 0x8A8A94 : 0xFBFBFC, (have ? 0.35f : 0.6f) * a, 0, false);
        // Items are laid out from the right edge leftward: the key cap, then the recharge seconds,
        // and the title and tier get what is left from x 44.
        if (a > 0.02f) {
            String label = SkillKeys.label(skill);
            int capW = capWidth(font, label);
            int right = p.w - 5;
            if (capW > 0) {
                keyCap(g, font, label, right, 6, !SkillKeys.clashes(skill).isEmpty(), a);
                right -= capW + 4;
            }
            if (have && remaining > 0) {
                // Ticks are turned into whole seconds rounded up: 21 ticks show as 2s.
                Component left = SaoUi.caption((remaining + 19) / 20 + "s");
                right -= font.m_92852_(left);
                g.m_280614_(font, left, right, 8, SaoUi.argb(a, 0x8A9099), false);
                right -= 4;
                // The bar along the bottom fills with the skill's colour as the recharge runs
                // down.
                float done = 1f - ClientSkills.recharging(skill);
                g.m_280509_(6, p.h - 2, p.w - 6, p.h - 1, SaoUi.argb(0.12f * a, 0x3B4048));
                g.m_280509_(6, p.h - 2, 6 + Math.round((p.w - 12) * done), p.h - 1, SaoUi.argb(a, skill.color()));
            }
            g.m_280614_(font, fit(font, skill.title(), right - 44, false), 44, 4, SaoUi.argb(a, have ? 0x3B4048 : 0xB5BAC2), false);
            g.m_280614_(font, fit(font, skill.tier(), right - 44, true), 44, 12, SaoUi.argb(a, have ? 0x8A9099 : 0xB5BAC2), false);
        }
        // The row just chosen is flashed gold, fading over 6 ticks from chosenAt.
        if (p.id.equals(WhiteSpace.chosen)) {
            float f = 1f - WhiteSpaceRenderer.clamp((now - WhiteSpace.chosenAt) / 6f);
            SaoUi.plate(g, 0, 0, p.w, p.h, 0xF4B63F, 0.55f * f * a, 1, false);
        }
    }

    /** A tuning slider: name, track filled in the skill's colour up to the knob, a mark at the initial value, and the value. */
    private static void drawSlider(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partialTick) {
        // The knob and the fill come from the current position. The grey mark sits at the initial
        // value; for damage that is always the end of the track.
        Skill skill = (Skill) p.ref;
        int kind = sliderKind(p.id);
        float hov = WhiteSpace.spring(p.id, partialTick);
        boolean held = p.id.equals(WhiteSpace.dragging);
        float a = p.alpha;
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.08f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 0, true);
        float along = position(skill, kind);
        // A position of 0.5 puts the knob at 44 + 34 = 78.
        int knob = TRACK_X + Math.round(TRACK_W * along);
        float first = kind == 0 ? skill.power().position(skill.power().initial())
                : kind == 2 ? Tuning.SPEED.position(Tuning.SPEED.initial())
                : kind == 3 && skill.width() != null ? skill.width().position(skill.width().initial())
                : 1f;
        int home = TRACK_X + Math.round(TRACK_W * first);
        SaoUi.plate(g, TRACK_X, 4, TRACK_W, 3, 0xEEF0F3, a, 3, true);
        // The coloured fill is drawn only once it would be at least 2 units long.
        if (knob - TRACK_X >= 2) SaoUi.plate(g, TRACK_X, 4, knob - TRACK_X, 3, skill.color(), a, 3, false);
        // mark at the initial value
        g.m_280509_(home, 1, home + 1, 3, SaoUi.argb(0.7f * a, 0x8A9099));
        // A held knob gets the gold ring drawn at a different width.
        SaoUi.disc(g, knob - 4, 1, 9, 0xFBFBFC, a, 4);
        SaoUi.disc(g, knob - 4, 1, 9, held ? 0xF4B63F : SaoUi.mix(0xC9CED6, skill.color(), hov), a, held ? 3 : 1);
        if (a > 0.02f) {
            // The power slider is called "length" on skills that also have a width, "power" when
            // the power is a factor, and "radius" otherwise.
            String name = kind == 1 ? "damage" : kind == 2 ? "speed" : kind == 3 ? "width"
                    : skill.width() != null ? "length" : skill.power().factor() ? "power" : "radius";
            Component label = SaoUi.caption(worded(SkillSet.of(skill), "void." + name));
            g.m_280614_(font, label, 6, 2, SaoUi.argb(a, 0x8A9099), false);
            // Infinite damage draws two rings in place of a number.
            if (kind == 1 && SkillTuning.damage(skill) == Float.POSITIVE_INFINITY) {
                // infinite damage: two linked rings
                SaoUi.disc(g, p.w - 17, 3, 6, 0x3B4048, a, 1);
                SaoUi.disc(g, p.w - 12, 3, 6, 0x3B4048, a, 1);
            } else {
                Component value = SaoUi.caption(kind == 0 ? powerText(skill.power(), SkillTuning.power(skill))
                        : kind == 2 ? powerText(Tuning.SPEED, SkillTuning.speed(skill))
                        : kind == 3 ? powerText(skill.width(), SkillTuning.width(skill))
                        : damageText(SkillTuning.damage(skill)));
                g.m_280614_(font, value, p.w - 6 - font.m_92852_(value), 2, SaoUi.argb(a, 0x3B4048), false);
            }
        }
    }

    /** The warning card under a slider set past its warning threshold. */
    private static void drawWarnCard(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        // Text lines stop once the next one would start within 8 units of the bottom, so long
        // translations are cut rather than drawn outside the card.
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.18f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a < 0.02f) return;
        WhiteSpaceRenderer.warning(g, 12, 4, a);
        Component title = SaoUi.caption(Component.m_237115_("gui.rimulib.void.warn_title"));
        g.m_280614_(font, title, 12 + 8, 5, SaoUi.argb(a, WARN), false);
        Component body = SaoUi.caption(Component.m_237110_("gui.rimulib.void.warn",
                powerText(skill.power(), skill.warnAbove())));
        // The body text starts just under the title row.
        int y = 4 + 12;
        for (FormattedCharSequence line : font.m_92923_(body, p.w - 16)) {
            if (y > p.h - 8) break;
            g.m_280649_(font, line, 8, y, SaoUi.argb(a, 0x8A9099), false);
            y += 8;
        }
    }

    /** The small warning mark right of an addon skill's row. */
    private static void drawAddonMark(GuiGraphics g, WhiteSpaceView.Plate p, float partialTick) {
        // A hover draws a WARN strip along the mark's bottom and brightens its fill.
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partialTick);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, 0.10f * a, 0, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFFF3F3, 0xFFFFFF, hov), a, 0, true);
        if (hov > 0.01f) SaoUi.plate(g, 0, p.h - 2, p.w, 2, WARN, a * hov, 0, false);
        // The triangle is centred on the plate.
        warning(g, p.w / 2, (p.h - 9) / 2, a);
    }

    /** The card explaining where an addon skill comes from. */
    private static void drawAddonCard(GuiGraphics g, Font font, WhiteSpaceView.Plate p) {
        // Uses the same text as addon(), so the card is as tall as the text measured there.
        Skill skill = (Skill) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.18f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a < 0.02f) return;
        WhiteSpaceRenderer.warning(g, 12, 4, a);
        Component title = SaoUi.caption(Component.m_237115_("gui.rimulib.void.addon_title"));
        g.m_280614_(font, title, 12 + 8, 5, SaoUi.argb(a, WARN), false);
        int y = 4 + 12;
        for (FormattedCharSequence line : font.m_92923_(WhiteSpaceRenderer.addonText(skill), p.w - 16)) {
            if (y > p.h - 8) break;
            g.m_280649_(font, line, 8, y, SaoUi.argb(a, 0x8A9099), false);
            y += 8;
        }
    }

    /** A small warning triangle with an exclamation mark, centred on {@code cx}. */
    private static void warning(GuiGraphics g, int cx, int top, float a) {
        // Nine rows whose half-width is (r + 1) / 2: one unit wide at the top, nine at the bottom.
        for (int r = 0; r < 9; r++) {
            int half = (r + 1) / 2;
            g.m_280509_(cx - half, top + r, cx + 1 + half, top + r + 1, SaoUi.argb(a, WARN));
        }
        // A white stroke and a dot inside the triangle form the exclamation mark.
        g.m_280509_(cx, top + 3, cx + 1, top + 6, SaoUi.argb(a, 0xFFFFFF));
        g.m_280509_(cx, top + 7, cx + 1, top + 8, SaoUi.argb(a, 0xFFFFFF));
    }

    /** A power value: a plain number, or a factor with up to two decimals and a × sign. */
    static String powerText(Power power, float v) {
        // A power that is not a factor is shown as a rounded integer.
        if (!power.factor()) return Integer.toString(Math.round(v));
        String s;
        // Below 1, two decimals with one trailing zero dropped: 0.50 gives "0.5×" and 0.25 stays
        // "0.25×". From 1 to 10 one decimal is shown, such as 2.5×; from 10, whole values drop the
        // decimal, so 12 gives "12×" and 12.5 gives "12.5×".
        if (v < 1f) {
            s = String.format(Locale.ROOT, "%.2f", v);
            s = s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
        } else if (v < 10f) s = String.format(Locale.ROOT, "%.1f", v);
        else s = v == Math.round(v) ? Integer.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
        return s + "\u00d7";
    }

    static String damageText(float damage) {
        // Infinite damage is shown as the infinity sign; anything else as a rounded integer.
        return damage == Float.POSITIVE_INFINITY ? "\u221e" : Integer.toString(Math.round(damage));
    }

    /** The hint line for a hovered slider: skill, current value and how to use it. */
    private static Component sliderHint(String id) {
        // The branch is chosen by the start of the id. Power and width read their text from the
        // skill's own key and add the value times the power's block count with grouping, so 1234
        // shows as "1,234". Damage also gives hearts: 7 damage shows 3.5 and 8 shows 4.
        Skill skill = WhiteSpace.sliderSkill(id);
        if (skill == null || skill.power() == null) return Component.m_237119_();
        Component what;
        if (id.startsWith("speed:")) {
            what = Component.m_237110_("gui.rimulib.tune.speed", powerText(Tuning.SPEED, SkillTuning.speed(skill)));
        } else if (id.startsWith("power:")) {
            Power power = skill.power();
            float v = SkillTuning.power(skill);
            what = Component.m_237110_("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id(), powerText(power, v),
                    String.format(Locale.ROOT, "%,d", Math.round(v * power.blocks())));
        } else if (id.startsWith("width:") && skill.width() != null) {
            Power width = skill.width();
            float v = SkillTuning.width(skill);
            what = Component.m_237110_("gui." + SkillSet.of(skill).namespace() + ".tune." + skill.id() + "_width",
                    powerText(width, v), String.format(Locale.ROOT, "%,d", Math.round(v * width.blocks())));
        } else {
            float d = SkillTuning.damage(skill);
            float hearts = d / 2f;
            what = d == Float.POSITIVE_INFINITY
                    ? Component.m_237115_("gui.rimulib.tune.damage_infinite")
                    : Component.m_237110_("gui.rimulib.tune.damage", damageText(d),
                    hearts == Math.round(hearts) ? Integer.toString(Math.round(hearts)) : String.format(Locale.ROOT, "%.1f", hearts));
        }
        return Component.m_237113_(skill.title() + " \u00b7 ").m_7220_(what)
                .m_130946_(" \u00b7 ").m_7220_(Component.m_237115_("gui.rimulib.tune.how"));
    }

    /** Width of a key cap with its padding, 0 for an empty label. */
    private static int capWidth(Font f, String label) {
        // The 7 extra units hold the 4-unit left inset and the margin on the right.
        return label.isEmpty() ? 0 : f.m_92852_(SaoUi.caption(label)) + 7;
    }

    /** A key cap ending at {@code right}; red when the key clashes with another binding. */
    private static void keyCap(GuiGraphics g, Font font, String label, int right, int y, boolean clash, float a) {
        // The cap ends at right and starts at right − w; a clashing binding turns both the fill
        // and the text red.
        int w = capWidth(font, label);
        SaoUi.plate(g, right - w, y, w, 10, clash ? 0xFBE3E3 : 0xFBFBFC, a, 0, true);
        g.m_280614_(font, SaoUi.caption(label), right - w + 4, y + 2, SaoUi.argb(a, clash ? 0xD94848 : 0x8A9099), false);
    }

    /** The text, shortened with an ellipsis until it fits {@code max}. */
    private static Component fit(Font font, String s, int max, boolean caption) {
        // Characters are removed from the end one at a time, with trailing whitespace stripped
        // before the ellipsis is added. If even one character plus the ellipsis is too wide, that
        // last try is returned anyway.
        Component c = caption ? SaoUi.caption(s) : SaoUi.text(s);
        if (font.m_92852_(c) <= max) return c;
        for (String cut = s; cut.length() > 1; ) {
            cut = cut.substring(0, cut.length() - 1);
            c = caption ? SaoUi.caption(cut.strip() + "\u2026") : SaoUi.text(cut.strip() + "\u2026");
            if (font.m_92852_(c) <= max) return c;
        }
        return c;
    }

    /** The info window: white plate with a grey header band, and its content. */
    private static void drawInfo(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float now, float partialTick) {
        // The grey header band is 22 units tall with a line under it at y 23; infoBody puts the
        // title at y 8 inside it.
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 6, p.w, p.h, 0x1A2230, 0.22f * a, 2, true);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 2, true);
        SaoUi.plate(g, 1, 1, p.w - 2, 22, 0xEEF0F3, a, 2, false);
        g.m_280509_(1, 23, p.w - 1, 24, SaoUi.argb(a, 0xC9CED6));
        // The content is drawn only after it has started to fade in.
        if (p.content > 0.01f) {
            infoBody(g, font, inf, p.w, a, p.content, partialTick);
        }
    }

    /** The centred tier line, letter-spaced when it fits. */
    private static void drawTier(GuiGraphics g, Font font, String tier, int w, int y, float ta, boolean words) {
        Component line = SaoUi.caption(SaoUi.spaced(tier));
        // When the letter-spaced tier is wider than the text area, it falls back to plain
        // uppercase.
        if (font.m_92852_(line) > INFO_TEXT_W) line = SaoUi.caption(tier.toUpperCase(Locale.ROOT));
        if (words) g.m_280614_(font, line, (w - font.m_92852_(line)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
    }

    /**
     * The info window's content for a locked skill, a skill or an item. With {@code g == null} it only
     * measures and returns the height, pill row included.
     */
    private static int infoBody(GuiGraphics g, Font font, WhiteSpace.Info inf, int w, float a, float content, float partialTick) {
        // Measures and draws along one path, like panelBody: every y step is taken in both modes,
        // so the height build gives the window matches what is drawn.
        float ta = a * content;
        boolean words = g != null && ta > 0.02f;
        Skill skill = inf.skill;
        int item = inf.item;
        SkillSet set = WhiteSpace.set(item);
        boolean have = WhiteSpace.carried[item];

        // The title is the skill's title for skill windows and the item name for item windows;
        // when letter-spaced it would be too wide, so it is cut to fit as uppercase.
        String head = skill != null ? skill.title() : WhiteSpace.STACKS.get(item).m_41786_().getString();
        Component title = SaoUi.text(SaoUi.spaced(head));
        if (font.m_92852_(title) > w - 16) title = fit(font, head.toUpperCase(Locale.ROOT), w - 16, false);
        if (words) g.m_280614_(font, title, (w - font.m_92852_(title)) / 2, 8, SaoUi.argb(ta, 0x3B4048), false);

        // The content starts under the header band.
        int y = 30;
        // Three layouts: a locked skill shows its card and where it unlocks; a skill shows art,
        // description, recharge, key and state; an item window (skill null) shows the item, its
        // lore and the carried line.
        if (skill instanceof LockedSkill locked) {
            if (g != null) {
                SaoUi.shadow(g, INFO_W / 2 - 64, y + 2, 128, 64, 0x1A2230, 0.16f * a, 0, false);
                if (content > 0.5f) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(INFO_W / 2f - 64f, y, 0);
                    g.m_280168_().m_85841_(2f, 2f, 1f);
                    SkillArt.card(g, set, locked, 0, 0, 64, 32, a);
                    g.m_280168_().m_85849_();
                }
                g.m_280637_(INFO_W / 2 - 64 - 1, y - 1, 130, 66, SaoUi.argb(a, 0xC9CED6));
            }
            // 71 covers the 64-unit art, its frame and a small gap.
            y += 71;
            drawTier(g, font, locked.tier(), w, y, ta, words);
            y += 12;
            Component label = SaoUi.caption(Component.m_237115_("gui.rimulib.void.locked"));
            if (words) g.m_280614_(font, label, (w - font.m_92852_(label)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
            y += 12;
            // where it unlocks, with the place in red
            Component handle = Component.m_237113_(locked.where())
                    .m_130938_(style -> style.m_178520_(HANDLE_RED));
            // The unlock text wraps at the text width and shows the place in HANDLE_RED.
            Component unlocks = SaoUi.text(Component.m_237110_("gui.rimulib.void.unlocks_at",
                    locked.milestoneText(), handle));
            for (FormattedCharSequence line : font.m_92923_(unlocks, INFO_TEXT_W)) {
                if (words) g.m_280649_(font, line, (w - font.m_92724_(line)) / 2, y, SaoUi.argb(ta, 0x3B4048), false);
                y += 10;
            }
        } else if (skill != null) {
            // the skill's art at twice its size, framed in its colour
            if (g != null) {
                // The art is drawn at double size into a 128 × 64 frame outlined in the skill's
                // colour; the recharge overlay is drawn at the same scale.
                SaoUi.shadow(g, INFO_W / 2 - 64, y + 2, 128, 64, 0x1A2230, 0.16f * a, 0, false);
                if (content > 0.5f) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(INFO_W / 2f - 64f, y, 0);
                    g.m_280168_().m_85841_(2f, 2f, 1f);
                    SkillArt.art(g, set, skill, 0, 0);
                    SkillArt.recharge(g, font, skill, 0, 0);
                    g.m_280168_().m_85849_();
                }
                g.m_280637_(INFO_W / 2 - 64 - 1, y - 1, 130, 66, SaoUi.argb(a, skill.color()));
            }
            y += 71;
            drawTier(g, font, skill.tier(), w, y, ta, words);
            y += 12;
            // The description is left-aligned at x 10, one line per 10 units.
            for (FormattedCharSequence line : font.m_92923_(SaoUi.text(set.description(skill)), INFO_TEXT_W)) {
                if (words) g.m_280649_(font, line, 10, y, SaoUi.argb(ta, 0x3B4048), false);
                y += 10;
            }
            y += 4;
            if (g != null) SaoUi.rule(g, 10, y, INFO_TEXT_W, 0xC9CED6, 1f, ta);
            y += 6;
            // recharge time on the left, current state on the right
            int remaining = ClientSkills.remaining(skill);
            // Total recharge on the left and the current state on the right, both in seconds
            // rounded up from ticks.
            if (words) {
                Component recharge = SaoUi.caption(Component.m_237110_("gui.rimulib.skill.recharge",
                        (ClientSkills.rechargeTicks(skill) + 19) / 20));
                g.m_280614_(font, recharge, 10, y, SaoUi.argb(ta, 0x8A9099), false);
                Component status = SaoUi.caption(remaining > 0
                        ? Component.m_237110_("gui.rimulib.skill.recharging", (remaining + 19) / 20)
                        : Component.m_237115_("gui.rimulib.skill.ready"));
                g.m_280614_(font, status, 10 + INFO_TEXT_W - font.m_92852_(status), y,
                        SaoUi.argb(ta, remaining > 0 ? 0x3B4048 : 0x2E9E5B), false);
            }
            y += 9;
            // The progress bar appears only while the skill is recharging, but its 4 units are
            // kept in the height either way.
            if (g != null && remaining > 0) {
                int barW = Math.round(INFO_TEXT_W * (1f - ClientSkills.recharging(skill)));
                g.m_280509_(10, y, 10 + INFO_TEXT_W, y + 1, SaoUi.argb(0.12f * ta, 0x3B4048));
                g.m_280509_(10, y, 10 + barW, y + 1, SaoUi.argb(ta, skill.color()));
            }
            y += 4;
            // the blinking binding prompt, or the bound key and any clash
            if (WhiteSpace.binding == skill) {
                // The binding prompt switches between full and 0.55 alpha as the clock advances.
                boolean blink = (WhiteSpace.clock / 4) % 2 == 0;
                for (FormattedCharSequence line : font.m_92923_(SaoUi.caption(Component.m_237110_("gui.rimulib.menu.binding", skill.title())), INFO_TEXT_W)) {
                    if (words) g.m_280649_(font, line, 10, y, SaoUi.argb(ta * (blink ? 1f : 0.55f), 0xC98A12), false);
                    y += 9;
                }
            } else {
                // An unbound key shows the no-key text; otherwise the key's name. Only the first
                // clashing binding is named.
                KeyMapping key = SkillKeys.of(skill);
                Component keyLine = SaoUi.caption(key.m_90862_()
                        ? Component.m_237115_("gui.rimulib.void.no_key")
                        : Component.m_237110_("gui.rimulib.skill.key", SkillKeys.name(key)));
                if (words) g.m_280614_(font, keyLine, 10, y, SaoUi.argb(ta, 0x8A9099), false);
                y += 9;
                List<KeyMapping> clashes = SkillKeys.clashes(skill);
                if (!clashes.isEmpty()) {
                    String also = Component.m_237110_("gui.rimulib.skill.clash",
                            Component.m_237115_(clashes.get(0).m_90860_())).getString();
                    if (words) g.m_280614_(font, fit(font, also, INFO_TEXT_W, true), 10, y, SaoUi.argb(ta, 0xD94848), false);
                    y += 9;
                }
            }
            // The hint line is added only when the item is not carried, and its height is counted
            // only then.
            if (!have) {
                if (words) g.m_280614_(font, SaoUi.caption(Component.m_237115_("gui.rimulib.void.not_carried_hint")), 10, y, SaoUi.argb(ta, 0x8A9099), false);
                y += 9;
            }
        } else {
            // the item itself
            int count = set.skills.size();
            // The item is drawn at double size inside a 48-unit disc ringed in the set's accent.
            if (g != null) {
                SaoUi.shadow(g, (w - 48) / 2, y + 2, 48, 48, 0x1A2230, 0.12f * a, 3, false);
                SaoUi.disc(g, (w - 48) / 2, y, 48, 0xFBFBFC, a, 4);
                SaoUi.disc(g, (w - 48) / 2, y, 48, set.accent, a, 1);
                if (content > 0.5f) {
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_((w - 32) / 2f, y + 8f, 0);
                    g.m_280168_().m_85841_(2f, 2f, 1f);
                    g.m_280480_(WhiteSpace.STACKS.get(item), 0, 0);
                    g.m_280168_().m_85849_();
                }
            }
            // 56 covers the disc and its shadow.
            y += 56;
            Item magic = WhiteSpace.ITEMS.get(item);
            for (FormattedCharSequence line : font.m_92923_(SaoUi.text(Component.m_237115_(magic.m_5524_() + ".lore")), INFO_TEXT_W)) {
                if (words) g.m_280649_(font, line, (w - font.m_92724_(line)) / 2, y, SaoUi.argb(ta, 0x3B4048), false);
                y += 10;
            }
            y += 4;
            if (g != null) SaoUi.rule(g, 10, y, INFO_TEXT_W, 0xC9CED6, 1f, ta);
            y += 6;
            Component line = SaoUi.caption(Component.m_237115_(have ? "gui.rimulib.void.carried"
                            : "gui.rimulib.void.not_carried").m_130946_(" \u00b7 ")
                    .m_7220_(count == 1 ? Component.m_237115_("gui.rimulib.void.skills_one")
                            : Component.m_237110_("gui.rimulib.void.skills", count)));
            if (words) g.m_280614_(font, line, (w - font.m_92852_(line)) / 2, y, SaoUi.argb(ta, have ? 0x2E9E5B : 0x8A9099), false);
            y += 9;
            if (!have) {
                Component hint = SaoUi.caption(Component.m_237115_("gui.rimulib.void.not_carried_hint"));
                if (words) g.m_280614_(font, hint, (w - font.m_92852_(hint)) / 2, y, SaoUi.argb(ta, 0x8A9099), false);
                y += 9;
            }
        }

        // room for the pill row
        y += 10;
        // 10 units of space, then the pill row and 10 more units; pill() puts the pills at h − 26,
        // which is just after that space.
        return y + PILL_H + 10;
    }

    /** One action pill of the info window: gold for the main action, grey when unavailable. */
    private static void drawPill(GuiGraphics g, Font font, WhiteSpaceView.Plate p, float partialTick) {
        // A closing window's pills carry a ":closing" suffix (8 characters), which is removed to
        // find the action.
        WhiteSpace.Info inf = (WhiteSpace.Info) p.ref;
        String id = p.id.endsWith(":closing") ? p.id.substring(0, p.id.length() - 8) : p.id;
        float hov = WhiteSpace.spring(p.id, partialTick);
        Skill skill = inf.skill;

        Component label;
        int style;
        if (id.equals("info:setkey")) {
            label = Component.m_237115_("gui.rimulib.void.set_key");
            // Set key turns gold while this window's skill is the one being bound.
            style = WhiteSpace.binding != null && WhiteSpace.binding == skill ? 2 : 0; // gold while binding
        } else if (id.equals("info:select")) {
            SkillSet set = WhiteSpace.set(inf.item);
            boolean have = WhiteSpace.carried[inf.item];
            boolean selected = have && ClientSkills.selected(set) == skill;
            label = Component.m_237115_(selected ? "gui.rimulib.void.selected" : "gui.rimulib.void.select");
            // Select is grey and unavailable when the item is not carried, gold while the skill
            // can still be chosen, and plain once it is the selected skill.
            style = !have ? 1 : selected ? 0 : 2;
        } else {
            label = Component.m_237115_("gui.rimulib.void.close");
            style = 0;
        }

        float a = p.alpha;
        // Style 2 is gold, style 1 grey, and style 0 plain; hover brightens styles 0 and 2 and
        // lifts the shadow by up to 2 units.
        int fill = style == 2 ? SaoUi.mix(0xF4B63F, 0xFFD27A, hov) : style == 1 ? 0xEEF0F3 : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1 + Math.round(2f * hov), p.w, p.h, 0x1A2230, (0.10f + 0.12f * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, true);
        Component text = SaoUi.caption(label);
        if (a > 0.02f) g.m_280614_(font, text, (p.w - font.m_92852_(text)) / 2, 5,
                SaoUi.argb(a, style == 1 ? 0xB5BAC2 : 0x3B4048), false);
    }

    /** The reticle at the screen centre, tinted by what it aims at, with a ring pulse on click. */
    private static void drawReticle(GuiGraphics g, int width, int height, float now, float partialTick) {
        // The reticle fades in between ticks 4 and 8 of WARP_IN, is fully shown while OPEN, and is
        // hidden in every other state.
        float warpIn = WhiteSpace.state == WhiteSpace.State.WARP_IN ? WhiteSpaceRenderer.clamp((now - WhiteSpace.stateAt - 4f) / 4f)
                : WhiteSpace.state == WhiteSpace.State.OPEN ? 1f : 0f;
        float alpha = warpIn;
        if (alpha <= 0f) return;
        String on = WhiteSpace.hovered;
        float hov = on == null ? 0f : WhiteSpace.spring(on, partialTick);
        // Gold unless the hovered plate gives a colour: an item button gives its set's accent, a
        // skill row the open set's accent, and a slider its skill's colour.
        int accent = 0xF4B63F;
        if (on != null && on.startsWith("item:")) {
            int i = WhiteSpace.itemIndex(on.substring(5));
            accent = i >= 0 ? WhiteSpace.set(i).accent : accent;
        } else if (on != null && on.startsWith("skill:") && WhiteSpace.open >= 0) {
            accent = WhiteSpace.set(WhiteSpace.open).accent;
        } else if (WhiteSpace.isSlider(on) && WhiteSpace.sliderSkill(on) != null) {
            accent = WhiteSpace.sliderSkill(on).color();
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width * 0.5f, height * 0.5f, 0);
        SaoUi.reticle(g, 0, 0, SaoUi.mix(0x3B4048, accent, hov), hov, alpha);
        // After a press a ring grows from 10 to 28 units over 5 ticks and fades out as it grows.
        float pulse = (now - WhiteSpace.pressedAt) / 5f;
        if (pulse >= 0f && pulse < 1f) {
            int d = Math.round(10f + 18f * easeOutCubic(pulse));
            SaoUi.disc(g, -d / 2, -d / 2, d, accent, (1f - pulse) * alpha, 1);
        }
        g.m_280168_().m_85849_();
    }

    /** The hint line at the bottom of the screen, for what is hovered or bound, else the general hint. */
    private static void drawHint(GuiGraphics g, Font font, int width, int height, float now) {
        // Only one hint shows at a time, in this order: binding prompt, slider details, cutscenes
        // not available, each switch's state, locked skill, then the general hint. Every
        // hovered-item case except binding is blocked while an info window is open.
        if (!WhiteSpace.capturesInput()) return;
        boolean onSkill = WhiteSpace.info == null && WhiteSpace.hovered != null
                && WhiteSpace.hovered.startsWith("skill:");
        // A hovered row id is looked up as a locked entry, so only locked rows give the locked
        // hint.
        LockedSkill locked = onSkill ? LockedSkill.byId(WhiteSpace.hovered.substring("skill:".length())) : null;
        Component hint;
        float alpha;
        int color = 0x8A9099;
        if (WhiteSpace.binding != null) {
            hint = Component.m_237110_("gui.rimulib.menu.binding", WhiteSpace.binding.title());
            alpha = 1f;
            color = 0xC98A12;
        } else if (WhiteSpace.isSlider(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = sliderHint(WhiteSpace.hovered);
            alpha = 1f;
            color = 0x3B4048;
        } else if (WhiteSpace.hovered != null && WhiteSpace.hovered.startsWith("switch:") && WhiteSpace.info == null
                && !WhiteSpace.films(WhiteSpace.open)) {
            hint = Component.m_237115_("gui.rimulib.void.cutscenes_unavailable");
            alpha = 1f;
            color = 0x8A9099;
        } else if ("switch:cutscenes".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.m_237110_("gui.rimulib.void.cutscenes_hint",
                    Component.m_237115_(CutsceneDirector.enabled() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"),
                    SkillKeys.name(CutsceneKeys.key()));
            alpha = 1f;
            color = 0x3B4048;
        } else if ("switch:legacy".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.m_237110_("gui.rimulib.void.cutscenes_legacy_hint",
                    Component.m_237115_(CutsceneDirector.legacy() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            alpha = 1f;
            color = 0x3B4048;
        } else if ("switch:everyone".equals(WhiteSpace.hovered) && WhiteSpace.info == null) {
            hint = Component.m_237110_("gui.rimulib.void.cutscenes_everyone_hint",
                    Component.m_237115_(CutsceneDirector.everyoneSet() ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
            alpha = 1f;
            color = 0x3B4048;
        } else if (locked != null) {
            hint = Component.m_237110_("gui.rimulib.void.locked_hint", locked.title());
            alpha = 1f;
            color = 0x3B4048;
        } else {
            // the general hint fades in after a while and out again later
            hint = Component.m_237110_("gui.rimulib.void.hint", SkillKeys.name(SkillKeys.menu));
            // The general hint fades in between ticks 14 and 20 and out between ticks 120 and 140;
            // the other hints are shown at full alpha right away.
            alpha = WhiteSpaceRenderer.clamp((now - 14f) / 6f) * (1f - WhiteSpaceRenderer.clamp((now - 120f) / 20f));
        }
        // A hint too faint to see is not drawn.
        if (alpha <= 0.02f) return;
        hint = SaoUi.screenCaption(hint, (float) Minecraft.m_91087_().m_91268_().m_85449_());
        g.m_280614_(font, hint, (width - font.m_92852_(hint)) / 2, height - 16,
                SaoUi.argb(alpha, color), false);
    }

    /**
     * Clamps into 0..1; every fade and stagger in this class goes through it.
     */
    static float clamp(float t) {
        return Mth.m_14036_(t, 0f, 1f);
    }

    /**
     * Fast start, soft finish: 0.5 gives 0.875.
     */
    static float easeOutCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /**
     * Slow start: 0.5 gives 0.125.
     */
    static float easeInCubic(float t) {
        return t * t * t;
    }

    /**
     * Slow at both ends: 0.25 gives 0.0625 and 0.75 gives 0.9375.
     */
    static float easeInOutCubic(float t) {
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /** Overshoots past 1 before settling. */
    static float easeOutBack(float t) {
        // 0 at t = 0 and 1 at t = 1, rising above 1 before then: t = 0.8 gives 1 − 0.0216 + 0.0681
        // ≈ 1.047.
        float c1 = 1.70158f, c3 = c1 + 1f, u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }
}
