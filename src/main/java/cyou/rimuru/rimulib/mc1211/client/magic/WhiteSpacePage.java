/*
 * Builds and paints a configuration page on the sphere's inner shell, and turns clicks and
 * keystrokes on its cells into changes to the open ConfigPage. build() adds plates for the title
 * letters, the rule under it, the head, one tab per section, the back button, the section heading,
 * each row and the control cells of each row; draw() then sends each plate by kind to a painter
 * that works in the plate's own panel coordinates. Input arrives as plate ids, and each id prefix
 * says what to do: switch section, open a box for typing, flip a switch, pick an option or press a
 * button. Typing edits a draft in WhiteSpace.DRAFTS under the id held in WhiteSpace.typing until
 * commit() or cancelBox() ends it. Switch knobs ease in KNOBS: tick() moves them, the drawing
 * reads them, and reset() forgets them.
 */
package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.RimuSounds;
import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpaceView.Plate;
import cyou.rimuru.rimulib.mc1211.client.ui.SaoUi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The configuration page on the sphere's inner shell: a head, a column of
 * tabs and a list of rows per section, built as cells and drawn here.
 *
 * <p>Positions are on the shell, x to the right and y up; each cell is drawn
 * in its own panel coordinates, 0,0 at its top-left.
 */
final class WhiteSpacePage {
    /**
     * Only static members; no instances.
     */
    private WhiteSpacePage() {}

    /** The first cell kind of this page. */
    static final int FIRST = 30;
    /**
     * Kinds run from FIRST to FIRST + 8. The title letters, rule pieces and credit are built with
     * kinds 0, 8 and 9, which draw() below leaves to its empty default.
     */
    private static final int HEAD = 30, TAB = 31, BACK = 32, HEADING = 33,
            ROW = 34, BOX = 35, OPTION = 36, BUTTON = 37, NOTE = 38;

    /**
     * Each id carries data after its prefix: a section id for tabs, a row index for plain rows, a
     * key for boxes, switches and buttons, and "key=value" for options. Every prefix starts with
     * "cfg.", which hint() relies on.
     */
    private static final String TAB_ID = "cfg.tab:", BACK_ID = "cfg.back",
            ROW_ID = "cfg.row:", BOX_ID = "cfg.box:", SWITCH_ID = "cfg.switch:",
            OPTION_ID = "cfg.option:", BUTTON_ID = "cfg.button:";

    // Lanes on the shell, x to the right, y up.
    private static final int NAV_X = -183, NAV_W = 104, BODY_X = -67, BODY_W = 250;
    /**
     * Top of both lanes. Y grows upward, so each following cell is placed lower by subtracting
     * from a running y.
     */
    private static final int TOP = 116;
    /**
     * Above TOP, so the title sits over the head and the heading.
     */
    static final int TITLE_Y = 148;
    /**
     * Tabs step 23 but are 20 high, which leaves a 3-unit gap between them.
     */
    private static final int HEAD_H = 36, TAB_H = 20, TAB_PITCH = 23,
            HEADING_H = 14, ROW_H = 24, ROW_PITCH = 28, NOTE_H = 34;
    /**
     * CELL_H is the height of a control cell inside a row. RIGHT is the margin kept clear at the
     * row's right edge.
     */
    private static final int CELL_H = 14, CELL_GAP = 5, RIGHT = 8;
    /**
     * Field widths of number and word boxes, and the space between a box's label and its field.
     */
    private static final int NUMBER_W = 44, WORDS_W = 124, LABEL_GAP = 4;
    /**
     * Below the centre of the shell, where the credit line is placed.
     */
    private static final int CREDIT_Y = -134;

    /** Red of a button waiting for its second press, of refused notes and of note rows. */
    private static final int WARN = 0xE5484D;
    /** How long a page note stays in the foot line. */
    private static final long NOTE_MS = 3000;

    // The knobs: each switch's travel, 0 to 1.
    private static final Map<String, float[]> KNOBS = new HashMap<>();

    /**
     * After clearing, knob() seeds each switch from its stored value, so no knob slides in from an
     * old position.
     */
    static void reset() {
        KNOBS.clear();
    }

    /** Draw layer of a cell kind: the heading first, then the navigation, then the body. */
    static int layer(int kind) {
        // HEADING goes to 0 and HEAD, TAB and BACK go to 1. Every other kind, including rows and
        // their cells, goes to 2.
        return kind == HEADING ? 0 : kind == HEAD || kind == TAB || kind == BACK ? 1 : 2;
    }

    /**
     * Needs a non-null page. The section index is clamped, so an index of 5 with three sections
     * gives the last one. Returns null only when the page has no sections.
     */
    private static ConfigPage.Section current() {
        List<ConfigPage.Section> all = WhiteSpace.page.sections();
        return all.isEmpty() ? null : all.get(Mth.clamp(WhiteSpace.section, 0, all.size() - 1));
    }

    static boolean isBox(String id) {
        return id != null && id.startsWith(BOX_ID);
    }

    /**
     * Searches only the current section. The first box whose key matches wins. Returns null when
     * there is no page, the id has no box prefix, there is no section or nothing matches.
     */
    private static ConfigPage.Box box(String id) {
        ConfigPage.Section section = WhiteSpace.page == null || !isBox(id) ? null : current();
        if (section == null) return null;
        String key = id.substring(BOX_ID.length());
        for (ConfigPage.Row row : section.rows())
            for (ConfigPage.Box box : row.boxes())
                if (box.key().equals(key)) return box;
        return null;
    }

    static boolean hasBox(String id) {
        return box(id) != null;
    }

    /**
     * Only the exact string "true" counts as on; null or any other value is off.
     */
    private static boolean on(String key) {
        return "true".equals(WhiteSpace.page.value(key));
    }

    // ── Motion and input ──────────────────────────────────────────────────────

    static void tick() {
        // For each switch row of the current section, v[0] keeps last tick's position and v[1]
        // moves 60% of the way toward the stored state. Going from 0 to 1 this gives 0.6, then
        // 0.84, then 0.936.
        ConfigPage.Section section = WhiteSpace.page == null ? null : current();
        if (section == null) return;
        for (ConfigPage.Row row : section.rows()) {
            if (row.kind() != ConfigPage.Kind.SWITCH) continue;
            float[] v = knob(row.key());
            // Keeping the previous value lets drawRow interpolate between ticks using partial.
            v[0] = v[1];
            v[1] += ((on(row.key()) ? 1f : 0f) - v[1]) * 0.6f;
        }
    }

    /**
     * A switch seen for the first time starts at rest at its stored state, so it appears without
     * sliding.
     */
    private static float[] knob(String key) {
        return KNOBS.computeIfAbsent(key, k -> {
            float start = on(k) ? 1f : 0f;
            return new float[] {start, start};
        });
    }

    /**
     * BACK_ID is matched exactly before the prefix checks. Every other branch decodes the part of
     * the id after its prefix.
     */
    static void click(String id) {
        if (id == null) return;
        ConfigPage page = WhiteSpace.page;
        if (id.equals(BACK_ID)) {
            WhiteSpace.closePage();
        } else if (id.startsWith(TAB_ID)) {
            int i = indexOf(id.substring(TAB_ID.length()));
            // Clicking the tab already shown does nothing. Setting sectionAt restarts the
            // staggered unfold of the rows in build().
            if (i >= 0 && i != WhiteSpace.section) {
                WhiteSpace.section = i;
                WhiteSpace.sectionAt = WhiteSpace.clock;
                WhiteSpace.armed = null; // a held "Again?" belongs to the section it was asked in
                WhiteSpace.play(RimuSounds.WS_OPEN, 1.2f, 0.3f);
            }
        } else if (isBox(id)) {
            // Already being typed into: leave it alone.
            if (!id.equals(WhiteSpace.typing)) {
                // The draft starts as the stored value, with null taken as empty. typedFresh makes
                // the first keystroke replace it instead of adding to it.
                String now = page.value(id.substring(BOX_ID.length()));
                WhiteSpace.DRAFTS.put(id, now == null ? "" : now);
                WhiteSpace.typing = id;
                WhiteSpace.typedFresh = true;
                WhiteSpace.play(RimuSounds.WS_BIND, 1.3f, 0.3f);
            }
        } else if (id.startsWith(SWITCH_ID)) {
            String key = id.substring(SWITCH_ID.length());
            // A switch whose key has no stored value is left alone.
            if (page.value(key) == null) return;
            boolean to = !on(key);
            page.change(key, Boolean.toString(to));
            // Turning on plays a different sound at a higher pitch than turning off.
            WhiteSpace.play(to ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, to ? 1.2f : 0.9f, 0.4f);
        } else if (id.startsWith(OPTION_ID)) {
            String rest = id.substring(OPTION_ID.length());
            // The split is at the last '=', so "cfg.option:mode=fast" gives key "mode" and value
            // "fast". A key may contain '=', but a value may not.
            int at = rest.lastIndexOf('=');
            String key = rest.substring(0, at), value = rest.substring(at + 1);
            // Picking the value that is already stored changes nothing and plays no sound.
            if (value.equals(page.value(key))) return;
            page.change(key, value);
            WhiteSpace.play(RimuSounds.WS_BOUND, 1.1f, 0.4f);
        } else if (id.startsWith(BUTTON_ID)) {
            press(id);
        }
    }

    /** A careful button asks for a second press before it acts. */
    private static void press(String id) {
        // Whether a button is careful comes from the Row held in the rendered plate with this id,
        // not from the id itself.
        Plate plate = WhiteSpaceRenderer.plate(id);
        boolean careful = plate != null && plate.ref instanceof ConfigPage.Row row && row.careful();
        // The first press only arms the button; a second press on the same id acts. Pressing
        // another careful button moves the arming to it.
        if (careful && !id.equals(WhiteSpace.armed)) {
            WhiteSpace.armed = id;
            WhiteSpace.armedAt = WhiteSpace.clock;
            WhiteSpace.play(RimuSounds.WS_DENY, 1f, 0.35f);
            return;
        }
        WhiteSpace.armed = null;
        // A button acts by changing its key to the empty string.
        WhiteSpace.page.change(id.substring(BUTTON_ID.length()), "");
        WhiteSpace.play(RimuSounds.WS_BOUND, 1f, 0.4f);
    }

    /**
     * Linear search by section id; -1 when no section matches.
     */
    private static int indexOf(String section) {
        List<ConfigPage.Section> all = WhiteSpace.page.sections();
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(section)) return i;
        return -1;
    }

    // ── The line being written ────────────────────────────────────────────────

    /** A number takes digits and one decimal point, a comma standing in for
     *  it. Words also take letters, {@code _}, {@code -} and {@code *}. */
    static void type(int c) {
        // Typing does nothing unless the id being typed into names a box in the current section.
        ConfigPage.Box box = box(WhiteSpace.typing);
        if (box == null) return;
        // Only number boxes turn a comma into a decimal point; word boxes keep commas, which the
        // next check then rejects.
        if (!box.words() && c == ',') c = '.';

        // && binds tighter than ||, so digits and '.' are accepted in every box, and letters, '_',
        // '-' and '*' only in word boxes.
        boolean ok = c >= '0' && c <= '9' || c == '.'
                || box.words() && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '*');
        // While typedFresh is set, the typed character starts an empty draft, replacing the old
        // value.
        String draft = WhiteSpace.typedFresh ? "" : WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        // Drafts are capped at 64 characters in word boxes and 10 in number boxes; further strokes
        // are dropped.
        if (!ok || draft.length() >= (box.words() ? 64 : 10)) return;
        // A number may hold only one point; a second '.' is ignored.
        if (!box.words() && c == '.' && draft.contains(".")) return;

        // typedFresh clears only once a character is accepted, so a rejected key keeps the old
        // value ready to be replaced.
        WhiteSpace.typedFresh = false;
        WhiteSpace.DRAFTS.put(WhiteSpace.typing, draft + Character.toString(c));
        WhiteSpace.typed();
    }

    /** First stroke after opening a box clears the old value, like selecting a
     *  search box's text. {@code all} always clears. */
    static void rubOut(boolean all) {
        // Uses the draft of whatever box is being typed into, or an empty string if there is none.
        String draft = WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        boolean whole = all || WhiteSpace.typedFresh;
        WhiteSpace.typedFresh = false;
        // typedFresh is cleared even when the draft is already empty.
        if (draft.isEmpty()) return;
        // Deletes either the whole draft or its last character, so "12.5" becomes "12.".
        WhiteSpace.DRAFTS.put(WhiteSpace.typing, whole ? "" : draft.substring(0, draft.length() - 1));
        WhiteSpace.typed();
    }

    static void commit() {
        String id = WhiteSpace.typing;
        // Focus is dropped first, so the box closes even when nothing ends up saved.
        WhiteSpace.typing = null;
        String draft = WhiteSpace.DRAFTS.remove(id);
        if (draft == null || WhiteSpace.page == null) return;
        String key = id.substring(BOX_ID.length()), was = WhiteSpace.page.value(key);
        // Both sides are compared after trimming, so " 5 " against a stored "5" writes nothing and
        // plays no sound.
        if (draft.trim().equals(was == null ? "" : was)) return;
        WhiteSpace.page.change(key, draft.trim());
        WhiteSpace.play(RimuSounds.WS_BOUND, 1.2f, 0.4f);
    }

    /**
     * Discards the draft and closes the box; the stored value is untouched.
     */
    static void cancelBox() {
        WhiteSpace.DRAFTS.remove(WhiteSpace.typing);
        WhiteSpace.typing = null;
        WhiteSpace.play(RimuSounds.WS_BIND, 0.9f, 0.3f);
    }

    // ── Cell building and drawing ─────────────────────────────────────────────

    static void build(List<Plate> out, Font font, float show, float alpha, float fold, float now,
            float partial) {
        // Needs a non-null page. With no sections, no plates are added at all, not even the title.
        ConfigPage page = WhiteSpace.page;
        List<ConfigPage.Section> sections = page.sections();
        if (sections.isEmpty()) return;
        // Combined fade: show 1, alpha 0.8 and fold 0.25 give a = 0.6.
        float a = show * alpha * (1f - fold);
        // Cells take input only once show is past 0.9, not while the page is still appearing.
        boolean live = show > 0.9f;
        // Radius of the shell the page sits on.
        float r = 1.88f;

        title(out, font, a, now);

        // Centred in the nav lane at x = -183 + 52 = -131 and y = 116 - 18 = 98, and placed on the
        // shell of radius r.
        Plate head = new Plate("cfg.head", WhiteSpaceView.onSphere(NAV_X + NAV_W / 2f, TOP - HEAD_H / 2f, r),
                NAV_W, HEAD_H);
        head.kind = HEAD;
        // drawHead uses this index to look up the opened item's stack and accent colour.
        head.index = WhiteSpace.open;
        head.alpha = a;
        out.add(head);

        // Tabs start 6 below the head, at y = 74, so the first tab's centre is 64 and each
        // following one is 23 lower.
        float y = TOP - HEAD_H - 6;
        for (int i = 0; i < sections.size(); i++) {
            String id = TAB_ID + sections.get(i).id();
            Plate tab = new Plate(id, WhiteSpaceView.onSphere(NAV_X + NAV_W / 2f, y - TAB_H / 2f, r),
                    NAV_W, TAB_H);
            tab.kind = TAB;
            tab.index = i;
            tab.ref = sections.get(i);
            tab.alpha = a;
            tab.interactive = live;
            // The hover spring, scaled by 0.05, raises the tab; the renderer's press amount pushes
            // it back down.
            tab.lift(0.05f * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
            out.add(tab);
            y -= TAB_PITCH;
        }

        // The back button sits 3 below the point where another tab would have started.
        Plate back = new Plate(BACK_ID, WhiteSpaceView.onSphere(NAV_X + NAV_W / 2f,
                y - 3 - TAB_H / 2f, r), NAV_W, TAB_H);
        back.kind = BACK;
        back.alpha = a;
        back.interactive = live;
        back.lift(0.05f * WhiteSpace.spring(BACK_ID, partial) - WhiteSpaceRenderer.press(BACK_ID, now));
        out.add(back);

        // Same clamp as current(), so an out-of-range section index still shows a valid section.
        ConfigPage.Section section = sections.get(Mth.clamp(WhiteSpace.section, 0, sections.size() - 1));
        // Spans the body lane, centred at x = -67 + 125 = 58.
        Plate heading = new Plate("cfg.heading",
                WhiteSpaceView.onSphere(BODY_X + BODY_W / 2f, TOP - HEADING_H / 2f, r), BODY_W, HEADING_H);
        heading.kind = HEADING;
        heading.ref = section;
        heading.alpha = a;
        out.add(heading);

        // Rows start at y = 116 - 14 - 4 = 98 and step down by each row's height plus 4.
        float rowTop = TOP - HEADING_H - 4;
        List<ConfigPage.Row> rows = section.rows();
        for (int j = 0; j < rows.size(); j++) {
            ConfigPage.Row row = rows.get(j);
            int h = row.kind() == ConfigPage.Kind.NOTE ? NOTE_H : ROW_H;
            // Row j starts 0.6 time units after the row before it and takes 4 units to finish.
            // With now - sectionAt = 3, row 2 gets (3 - 1.2) / 4 = 0.45.
            float t = WhiteSpaceRenderer.clamp((now - WhiteSpace.sectionAt - 0.6f * j) / 4f);
            // A row takes input only once its unfold is past 0.6.
            row(out, font, row, j, rowTop - h / 2f, h, t, a, live && t > 0.6f, now, partial);
            rowTop -= h + 4;
        }

        Component notice = WhiteSpaceRenderer.credit();
        if (notice != null) {
            // Centred at x 0 and as wide as the notice text plus 16.
            Plate credit = new Plate("cfg.credit", WhiteSpaceView.onSphere(0, CREDIT_Y, r),
                    font.width(notice) + 16, HEADING_H);
            credit.kind = 9;
            credit.ref = notice;
            credit.alpha = a;
            out.add(credit);
        }
    }

    private static void title(List<Plate> out, Font font, float a, float now) {
        float r = 1.88f;
        // One cell per letter, so the title follows the curve of the shell.
        String s = SaoUi.spaced(Component.translatable("gui.rimulib.void.configuration").getString());
        // x starts half the styled title's width left of centre, so the letters placed one after
        // another end up centred.
        float x = -font.width(SaoUi.title(s)) / 2f;
        // Steps by code point, so a surrogate pair stays one glyph. The plate id uses the char
        // index c, which keeps ids unique.
        for (int c = 0; c < s.length(); ) {
            int cp = s.codePointAt(c);
            Component glyph = SaoUi.title(new String(Character.toChars(cp)));
            int gw = font.width(glyph);
            // A space moves x forward but gets no plate.
            if (cp != ' ') {
                Plate letter = new Plate("cfg.title:" + c, WhiteSpaceView.onSphere(x + gw / 2f, TITLE_Y, r),
                        gw + 2, HEAD_H - 6);
                letter.kind = 0;
                letter.ref = glyph;
                letter.alpha = a;
                out.add(letter);
            }
            x += gw;
            c += Character.charCount(cp);
        }
        // The rule under the title, in short pieces that follow the curve.
        int pieces = 14;
        for (int k = 0; k < pieces; k++) {
            // Fourteen 22-wide pieces centred on 0: k = 0 sits at -143 and k = 13 at 143, so the
            // rule spans -154 to 154.
            float cx = (k + 0.5f - pieces / 2f) * 22f;
            Plate piece = new Plate("cfg.rule:" + k, WhiteSpaceView.onSphere(cx, TITLE_Y - 9, r), 22, 6);
            piece.kind = 8;
            piece.index = k;
            piece.content = 1f;
            piece.alpha = 0.85f * a;
            out.add(piece);
        }
    }

    private static void row(List<Plate> out, Font font, ConfigPage.Row row, int j, float y, int h,
            float t, float a, boolean live, float now, float partial) {
        // A row whose unfold has not begun adds nothing, not even its control cells.
        if (t <= 0f) return;
        // Switch rows use the switch id, so clicking anywhere on the row flips it. Other rows are
        // keyed by their index.
        String id = row.kind() == ConfigPage.Kind.SWITCH ? SWITCH_ID + row.key() : ROW_ID + j;
        Plate p = new Plate(id, WhiteSpaceView.onSphere(BODY_X + BODY_W / 2f, y, 1.88f),
                BODY_W, h);
        p.kind = row.kind() == ConfigPage.Kind.NOTE ? NOTE : ROW;
        p.ref = row;
        p.pivotX = 0; // the list unfolds from its left edge, like a column opening
        // The row widens from 30% to full width as t goes from 0 to 1.
        p.sx = 0.3f + 0.7f * WhiteSpaceRenderer.easeOutCubic(t);
        // Reaches full opacity at t = 0.4, before the unfold finishes.
        p.alpha = WhiteSpaceRenderer.clamp(t * 2.5f) * a;
        p.interactive = live && row.kind() != ConfigPage.Kind.NOTE;
        p.lift(0.05f * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
        out.add(p);

        int right = BODY_W - RIGHT; // panel coords, measured from the row's left edge
        if (row.kind() == ConfigPage.Kind.BOXES) {
            // First listed is leftmost.
            for (int b = row.boxes().size() - 1; b >= 0; b--) {
                ConfigPage.Box box = row.boxes().get(b);
                int w = boxWidth(font, box);
                right -= w;
                cell(out, BOX_ID + box.key(), BOX, box, p, right, w, live, partial);
                // Boxes are 8 apart, the same step that controls() adds for each box.
                right -= CELL_GAP + 3;
            }
        } else if (row.kind() == ConfigPage.Kind.CHOICE) {
            for (int o = row.options().size() - 1; o >= 0; o--) {
                ConfigPage.Option option = row.options().get(o);
                // Each option is its caption width plus 16, followed by a gap of 3. That makes 19
                // per option, matching controls().
                int w = font.width(SaoUi.caption(option.name())) + 16;
                right -= w;
                Plate cell = cell(out, OPTION_ID + row.key() + "=" + option.value(), OPTION, option, p,
                        right, w, live, partial);
                // The option cell's index records the row it belongs to.
                cell.index = j;
                right -= CELL_GAP - 2;
            }
        } else if (row.kind() == ConfigPage.Kind.BUTTON) {
            Component label = SaoUi.caption(Component.translatable("gui.rimulib.void.config_again"));
            // Wide enough for both its own label and the "again" label, so the button keeps its
            // size when armed.
            int w = Math.max(font.width(SaoUi.caption(row.options().get(0).name())),
                    font.width(label)) + 20;
            right -= w;
            cell(out, BUTTON_ID + row.key(), BUTTON, row, p, right, w, live, partial);
        }
    }

    /** A box cell carries its label to the left of the field. */
    private static int boxWidth(Font font, ConfigPage.Box box) {
        // A box with an empty name gets no label space.
        int label = box.name().getString().isEmpty() ? 0 : font.width(SaoUi.caption(box.name())) + LABEL_GAP;
        return label + (box.words() ? WORDS_W : NUMBER_W);
    }

    private static Plate cell(List<Plate> out, String id, int kind, Object ref, Plate row, int x,
            int w, boolean live, float partial) {
        // Centred vertically: in a 24-high row, the 14-high cell starts at y = 5.
        int y = (row.h - CELL_H) / 2;
        // Placed through the row's point() at the cell's centre, given in the row's panel
        // coordinates.
        Plate p = new Plate(id, row.point(x + w / 2f, y + CELL_H / 2f), w, CELL_H);
        p.kind = kind;
        p.ref = ref;
        // The link to the parent row lets hint() find the row's help from a hovered cell.
        p.on = row;
        p.onX = x;
        p.onY = y;
        // Shares the row's alpha, so it fades with its row.
        p.alpha = row.alpha;
        p.interactive = live;
        float lift = 0.02f + 0.02f * WhiteSpace.spring(id, partial);
        p.lift(lift);
        // Sorted just in front of its row, so the two never swap places from
        // frame to frame.
        p.sortDist = row.centre.distance(WhiteSpaceView.E0) - 0.005f - lift;
        out.add(p);
        return p;
    }

    // ── Cell painters ─────────────────────────────────────────────────────────

    static void draw(GuiGraphics g, Font font, Plate p, float now, float partial) {
        // Kinds outside this page's nine fall through and draw nothing.
        switch (p.kind) {
            case HEAD -> drawHead(g, font, p);
            case TAB -> drawTab(g, font, p, partial);
            case BACK -> drawBack(g, font, p, partial);
            case HEADING -> drawHeading(g, font, p);
            case ROW -> drawRow(g, font, p, partial);
            case BOX -> drawBox(g, font, p, now, partial);
            case OPTION -> drawOption(g, font, p, partial);
            case BUTTON -> drawButton(g, font, p, partial);
            case NOTE -> drawNote(g, font, p);
            default -> { }
        }
    }

    /** Which item's page this is: its icon and name. */
    private static void drawHead(GuiGraphics g, Font font, Plate p) {
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 1, true);
        // The strip along the top uses the accent of the opened item's set.
        SaoUi.plate(g, 3, 0, p.w - 6, 2, WhiteSpace.set(p.index).accent, a, 0, false);
        SaoUi.disc(g, 6, 6, 24, 0xFBFBFC, a, 4);
        SaoUi.disc(g, 6, 6, 24, 0xC9CED6, a, 1);
        // The item icon is drawn only once the head is more than half faded in.
        if (a > 0.5f) g.renderItem(WhiteSpace.STACKS.get(p.index), 10, 10);
        if (a > 0.02f) {
            // The name gets the width left after the icon disc and its margin.
            Component name = WhiteSpaceRenderer.fit(font, WhiteSpace.STACKS.get(p.index)
                    .getHoverName().getString(), p.w - 42, false);
            g.drawString(font, name, 36, 14, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawTab(GuiGraphics g, Font font, Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        boolean picked = p.index == WhiteSpace.section;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        // Hover mixes the fill toward white, starting from cream when the tab is picked.
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(picked ? 0xFFF4DC : 0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        // A bar at the left edge marks the picked tab and follows the hover.
        if (picked) SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a, 0, false);
        else if (hov > 0.01f) SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);
        if (a > 0.02f) {
            String name = ((ConfigPage.Section) p.ref).name().getString();
            g.drawString(font, WhiteSpaceRenderer.fit(font, name, p.w - 18, false),
                    10, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawBack(GuiGraphics g, Font font, Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 1, true);
        if (a > 0.02f) {
            chevron(g, 11, p.h / 2, -1, SaoUi.argb(a, 0x8A9099));
            Component word = SaoUi.text(Component.translatable("gui.rimulib.void.config_back"));
            g.drawString(font, word, 20, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    /** Built from pixels rather than a glyph. {@code dir} -1 points left. */
    static void chevron(GuiGraphics g, int x, int y, int dir, int argb) {
        // Draws two 4-pixel arms meeting at (x, y). With dir -1 each arm steps right as it moves
        // away from y, so the tip points left.
        for (int i = 0; i < 4; i++) {
            int cx = x - dir * i;
            g.fill(cx, y - i - 1, cx + 1, y - i, argb);
            g.fill(cx, y + i, cx + 1, y + i + 1, argb);
        }
    }

    /** The section name, spaced and heavy like the page title, over a thin line. */
    private static void drawHeading(GuiGraphics g, Font font, Plate p) {
        if (p.alpha > 0.02f) {
            // Drawn at 56% so the spaced name fits the cell.
            Component name = SaoUi.title(SaoUi.spaced(((ConfigPage.Section) p.ref).name().getString()));
            // Push and pop keep the scale from leaking into the line drawn after it.
            g.pose().pushPose();
            g.pose().translate(2f, -2f, 0f);
            g.pose().scale(0.56f, 0.56f, 1f);
            WhiteSpaceRenderer.heavy(g, font, name, 0, 9, SaoUi.argb(p.alpha, 0xFFFFFF), 0.5f);
            g.pose().popPose();
            // A one-pixel line on the cell's bottom row.
            SaoUi.line(g, 0, p.h - 1, p.w, 0xDDE2EA, p.alpha, 0);
        }
    }

    private static void drawRow(GuiGraphics g, Font font, Plate p, float partial) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01f) SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);

        // Text is kept left of the controls, RIGHT and a further 6.
        int right = p.w - RIGHT - controls(font, row) - 6;
        if (a > 0.02f) {
            g.drawString(font, WhiteSpaceRenderer.fit(font, row.name().getString(), right - 9, false),
                    9, 5, SaoUi.argb(a, 0x3B4048), false);
            g.drawString(font, WhiteSpaceRenderer.fit(font, row.hint().getString(), right - 9, true),
                    9, 14, SaoUi.argb(a, 0x8A9099), false);
        }
        if (row.kind() == ConfigPage.Kind.SWITCH) {
            float[] v = knob(row.key());
            // Interpolates the knob between its last two tick positions for smooth motion within a
            // tick.
            float k = Mth.lerp(partial, v[0], v[1]);
            // A 22 by 10 track against the right margin, centred: in a 24-high row trackY is 7.
            int trackX = p.w - RIGHT - 22, trackY = (p.h - 10) / 2;
            SaoUi.plate(g, trackX, trackY, 22, 10, SaoUi.mix(0xEEF0F3, 0xF4B63F, k), a, 3, true);
            // The 8-wide knob travels 12 pixels, from trackX + 1 when off to trackX + 13 when on.
            int knobX = trackX + 1 + Math.round(12 * k);
            SaoUi.disc(g, knobX, trackY + 1, 8, 0xFBFBFC, a, 4);
            SaoUi.disc(g, knobX, trackY + 1, 8, SaoUi.mix(0xC9CED6, 0xF4B63F, hov), a, 1);
            if (a > 0.02f) {
                // The label reads the stored value, so the text flips at once while the knob is
                // still sliding.
                boolean set = on(row.key());
                Component state = SaoUi.caption(Component.translatable(
                        set ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
                g.drawString(font, state, trackX - 4 - font.width(state), trackY + 1,
                        SaoUi.argb(a, set ? 0x3B4048 : 0x8A9099), false);
            }
        }
    }

    /** Width a row's controls take on its right, kept clear of the name and hint. */
    private static int controls(Font font, ConfigPage.Row row) {
        int w = 0;
        switch (row.kind()) {
            // A fixed 44 for the track and its on/off label.
            case SWITCH -> w = 44;
            case BOXES -> {
                for (ConfigPage.Box box : row.boxes()) w += boxWidth(font, box) + CELL_GAP + 3;
            }
            case CHOICE -> {
                for (ConfigPage.Option option : row.options()) w += font.width(SaoUi.caption(option.name())) + 19;
            }
            case BUTTON -> w = Math.max(
                    font.width(SaoUi.caption(row.options().get(0).name())),
                    font.width(SaoUi.caption(Component.translatable("gui.rimulib.void.config_again")))) + 20;
            default -> { }
        }
        return w;
    }

    private static void drawBox(GuiGraphics g, Font font, Plate p, float now, float partial) {
        ConfigPage.Box box = (ConfigPage.Box) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        // Focus means this box's id is the one being typed into.
        boolean focus = p.id.equals(WhiteSpace.typing);
        int bw = box.words() ? WORDS_W : NUMBER_W;
        // The field sits at the cell's right end; bx > 0 only when there is label space to its
        // left.
        int bx = p.w - bw;

        if (a > 0.02f && bx > 0)
            g.drawString(font, SaoUi.caption(box.name()), 0, 4, SaoUi.argb(a, 0x8A9099), false);
        SaoUi.plate(g, bx, 0, bw, p.h, focus ? 0xFFFFFF : SaoUi.mix(0xEEF0F3, 0xFFFFFF, 0.5f * hov),
                a, 0, focus);
        // A coloured baseline shows which box has focus.
        int edge = focus ? 0xF4B63F : SaoUi.mix(0xC9CED6, WhiteSpace.set(WhiteSpace.open).accent, hov);
        SaoUi.plate(g, bx, p.h - 2, bw, 2, edge, a, 0, false);
        if (a <= 0.02f) return;

        // A focused box shows its draft; any other box shows the stored value.
        String shown = focus ? WhiteSpace.DRAFTS.getOrDefault(p.id, "") : WhiteSpace.page.value(box.key());
        int tx = bx + 4;
        // A stored value of null draws nothing past the field.
        if (shown == null) return;
        // An empty, unfocused box shows the box's placeholder in pale grey.
        if (shown.isEmpty() && !focus) {
            Component empty = SaoUi.caption(box.empty());
            g.drawString(font, empty, tx, 4, SaoUi.argb(a, 0xB5BAC2), false);
            return;
        }
        Component text = SaoUi.caption(tail(font, shown, bw - 9));
        int tw = font.width(text);
        // While typedFresh is set, a cream highlight behind the text shows that the next key
        // replaces it.
        if (focus && WhiteSpace.typedFresh && !shown.isEmpty())
            SaoUi.plate(g, tx - 1, 2, tw + 2, p.h - 4, 0xFFF4DC, a, 0, false);
        g.drawString(font, text, tx, 4, SaoUi.argb(a, 0x3B4048), false);
        // The caret shows while floor(now / 6) is even, giving 6 units on and 6 off.
        if (focus && (int) (now / 6f) % 2 == 0)
            g.fill(tx + tw, 2, tx + tw + 1, p.h - 3, SaoUi.argb(a, 0x3B4048));
    }

    /** Keeps the newest part: an editor that shows the start of a long word
     *  leaves the cursor somewhere the player cannot see. */
    private static String tail(Font font, String s, int max) {
        // Drops leading characters until the text fits, but always keeps at least one character
        // even if it still overflows.
        String cut = s;
        while (cut.length() > 1 && font.width(SaoUi.caption(cut)) > max) cut = cut.substring(1);
        return cut;
    }

    private static void drawOption(GuiGraphics g, Font font, Plate p, float partial) {
        ConfigPage.Option option = (ConfigPage.Option) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        // The key is the part between the prefix and the last '=', the same split click() makes.
        String key = p.id.substring(OPTION_ID.length(), p.id.lastIndexOf('='));
        boolean picked = option.value().equals(WhiteSpace.page.value(key));
        SaoUi.plate(g, 0, 0, p.w, p.h, picked ? 0xF4B63F : SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 3, !picked);
        if (a > 0.02f) {
            Component name = SaoUi.caption(option.name());
            g.drawString(font, name, (p.w - font.width(name)) / 2, 4,
                    SaoUi.argb(a, picked ? 0x3B4048 : 0x8A9099), false);
        }
    }

    private static void drawButton(GuiGraphics g, Font font, Plate p, float partial) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        boolean armed = p.id.equals(WhiteSpace.armed);
        // An armed button turns red, drops its border and shows the "again" word in white.
        int fill = armed ? WARN : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, (0.08f + 0.1f * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, !armed);
        if (a > 0.02f) {
            Component word = SaoUi.caption(armed
                    ? Component.translatable("gui.rimulib.void.config_again")
                    : row.options().get(0).name());
            g.drawString(font, word, (p.w - font.width(word)) / 2, 4,
                    SaoUi.argb(a, armed ? 0xFFFFFF : 0x3B4048), false);
        }
    }

    /** A note row: its text wrapped on a pale red card, cut off where the card ends. */
    private static void drawNote(GuiGraphics g, Font font, Plate p) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a <= 0.02f) return;
        int y = 5;
        // Lines are 9 apart starting at y 5, and stop once y passes h - 8. A 34-high note fits
        // lines at 5, 14 and 23.
        for (FormattedCharSequence line : font.split(SaoUi.caption(row.name()), p.w - 18)) {
            if (y > p.h - 8) break;
            g.drawString(font, line, 10, y, SaoUi.argb(a, 0x3B4048), false);
            y += 9;
        }
    }

    /** The foot line: a pending second press, a fresh page note, typing help,
     *  the hovered row's help, or else the page's general hint. */
    static void drawHint(GuiGraphics g, Font font, int width, int height, float scale) {
        // Sources are tried in the order listed above, and the first that applies wins.
        ConfigPage.Note note = WhiteSpace.page.note();
        Component hint;
        int color = 0x3B4048;
        String hovered = WhiteSpace.hovered;
        // The armed warning shows only while the armed button itself is hovered.
        if (hovered != null && hovered.equals(WhiteSpace.armed)) {
            hint = Component.translatable("gui.rimulib.void.config_again_hint");
            color = WARN;
        } else if (note != null && System.currentTimeMillis() - note.at() < NOTE_MS) {
            hint = note.text();
            color = note.refused() ? WARN : 0x2E9E5B; // red refusal, green acknowledgement
        } else if (WhiteSpace.typing != null) {
            ConfigPage.Box box = box(WhiteSpace.typing);
            // When the box being typed into cannot be found, the number help is shown.
            hint = Component.translatable(box != null && box.words()
                    ? "gui.rimulib.void.config_type_words" : "gui.rimulib.void.config_type_number");
        } else if (hint(hovered) != null) {
            hint = hint(hovered);
        } else {
            hint = Component.translatable("gui.rimulib.void.config_hint");
            color = 0x8A9099;
        }
        WhiteSpaceRenderer.footLine(g, font, SaoUi.screenCaption(hint, scale), width, height, color, 1f);
    }

    /** What a hovered row or box explains, in its own words. */
    private static Component hint(String id) {
        // Ids from outside this page give no hint.
        if (id == null || !id.startsWith("cfg.")) return null;
        Plate p = WhiteSpaceRenderer.plate(id);
        // A plate linked to a row, such as a box or option cell, answers with its row's help.
        Plate row = p == null ? null : p.on != null ? p.on : p;  // boxes hang off their row
        if (row == null || !(row.ref instanceof ConfigPage.Row r)) return null;
        // The row's help comes first. Failing that, its hint is used, unless the hint is empty.
        return r.help() != null ? r.help() : r.hint().getString().isEmpty() ? null : r.hint();
    }

    /** The button that opens this page. */
    static void drawConfigButton(GuiGraphics g, Font font, Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12f * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01f) SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a * hov, 0, false);
        if (a > 0.02f) {
            int ink = SaoUi.argb(a, 0x8A9099);
            // A slider glyph, drawn from pixels.
            g.fill(8, 5, 16, 6, ink);
            g.fill(8, 8, 16, 9, ink);
            g.fill(8, 11, 16, 12, ink);
            // A small knob on each rail, at different x positions.
            g.fill(10, 4, 12, 7, ink);
            g.fill(13, 7, 15, 10, ink);
            g.fill(9, 10, 11, 13, ink);
            Component word = SaoUi.caption(Component.translatable("gui.rimulib.void.configuration"));
            g.drawString(font, word, 20, 5, SaoUi.argb(a, 0x3B4048), false);
            // A right-pointing chevron near the right edge.
            chevron(g, p.w - 9, p.h / 2, +1, ink);
        }
    }
}
