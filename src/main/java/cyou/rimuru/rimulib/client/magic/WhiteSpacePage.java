/*
 * Turns the White Space configuration model (`WhiteSpace.page`) into positioned plates, paints
 * those plates, and turns clicks and keystrokes on them back into value changes. `build` emits
 * plates whose `kind` and id prefix say what they are. `draw` paints each plate by kind, and
 * `click` parses the id prefix to decide what the plate does. Box editing spans several calls:
 * `click` focuses a box and seeds a draft in `WhiteSpace.DRAFTS`, `type` and `rubOut` edit that
 * draft, and `commit` or `cancelBox` ends the edit. Switch knobs keep per-key animation state in
 * `KNOBS`, which `tick` advances and `drawRow` interpolates.
 */
package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.RimuSounds;
import cyou.rimuru.rimulib.client.ui.SaoUi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The configuration page shown inside White Space: a spaced title with a rule under it,
 * the section tabs and a back button down the left column, and the selected section's
 * rows (switches, boxes, choices, buttons and notes) down the right column.
 */
final class WhiteSpacePage {
    /**
     * Equal to `HEAD`, so `draw` and `layer` refer to the head plate through this name. Kinds 30
     * to 38 belong to this page; the title letters, rule pieces and credit use kinds 0, 8 and 9
     * instead.
     */
    static final int FIRST = 30;

    private static final int HEAD = 30;
    private static final int TAB = 31;
    private static final int BACK = 32;
    private static final int HEADING = 33;
    private static final int ROW = 34;
    private static final int BOX = 35;
    private static final int OPTION = 36;
    private static final int BUTTON = 37;
    private static final int NOTE = 38;

    /**
     * Each clickable id is one of these prefixes followed by a key. `click`, `box`, `commit` and
     * `drawOption` recover the key by stripping the prefix, so any change to a prefix must match
     * those substring calls.
     */
    private static final String TAB_ID = "cfg.tab:";
    private static final String BACK_ID = "cfg.back";
    private static final String ROW_ID = "cfg.row:";
    private static final String BOX_ID = "cfg.box:";
    private static final String SWITCH_ID = "cfg.switch:";
    private static final String OPTION_ID = "cfg.option:";
    private static final String BUTTON_ID = "cfg.button:";

    /** Nav column and settings column. */
    private static final int NAV_X = -183;
    /**
     * The nav column spans -183 to -79. The body starts 12 units further right at -67 and ends at
     * -67 + 250 = 183, which mirrors the nav column's left edge.
     */
    private static final int NAV_W = 104;
    private static final int BODY_X = -67;
    private static final int BODY_W = 250;
    /**
     * Y values decrease downward from here; `build` subtracts heights as it stacks tabs and rows.
     */
    private static final int TOP = 116;
    /** Height of the title letters. */
    static final int TITLE_Y = 148;
    private static final int HEAD_H = 36;
    private static final int TAB_H = 20;
    /**
     * A pitch of 23 for 20-high tabs leaves a 3-unit gap between tabs.
     */
    private static final int TAB_PITCH = 23;
    private static final int HEADING_H = 14;
    private static final int ROW_H = 24;
    private static final int ROW_PITCH = 28;
    private static final int NOTE_H = 34;
    private static final int CELL_H = 14;
    private static final int CELL_GAP = 5;
    /**
     * Inset from the row's right edge where the rightmost control ends.
     */
    private static final int RIGHT = 8;
    private static final int NUMBER_W = 44;
    /** Width of a box that takes words rather than numbers. */
    private static final int WORDS_W = 124;
    private static final int LABEL_GAP = 4;
    private static final int CREDIT_Y = -134;
    /** Red for warnings and armed buttons. */
    private static final int WARN = 0xE5484D;
    /**
     * How long a page note stays in the footer, measured in wall-clock milliseconds from
     * `note.at()`.
     */
    private static final long NOTE_MS = 3000;
    /**
     * One entry per switch key: index 0 is the knob position on the previous tick and index 1 on
     * the current tick, from 0 (off) to 1 (on). `drawRow` interpolates between them with
     * `partial`.
     */
    private static final Map<String, float[]> KNOBS = new HashMap<>();

    private WhiteSpacePage() {
    }

    /**
     * Forgets all knob positions, so the next `knob` call starts each switch at its stored value
     * instead of animating from old state.
     */
    static void reset() {
        KNOBS.clear();
    }

    // Draw layer: the heading first, then the head, tabs and back button, then everything else.
    static int layer(int kind) {
        // Heading maps to 0; head, tabs and back map to 1; rows, cells, notes, title letters, rule
        // pieces and the credit all map to 2.
        return kind == HEADING ? 0 : kind == FIRST || kind == TAB || kind == BACK ? 1 : 2;
    }

    /**
     * Clamps `WhiteSpace.section` into range, so an index left over after the section list shrinks
     * still picks a section. Returns null only when there are no sections. The caller must make
     * sure `WhiteSpace.page` is non-null first.
     */
    private static ConfigPage.Section current() {
        List<ConfigPage.Section> all = WhiteSpace.page.sections();
        return all.isEmpty() ? null : all.get(Mth.clamp(WhiteSpace.section, 0, all.size() - 1));
    }

    static boolean isBox(String id) {
        return id != null && id.startsWith(BOX_ID);
    }

    /**
     * Searches only the selected section's rows, so the id of a box in another section gives null.
     * `type` and `hasBox` treat that as "no box". If keys repeat, the first match in row order
     * wins.
     */
    private static ConfigPage.Box box(String id) {
        ConfigPage.Section section = WhiteSpace.page == null || !isBox(id) ? null : current();
        if (section == null) {
            return null;
        }
        String key = id.substring(BOX_ID.length());
        for (ConfigPage.Row row : section.rows()) {
            for (ConfigPage.Box box : row.boxes()) {
                if (box.key().equals(key)) {
                    return box;
                }
            }
        }
        return null;
    }

    static boolean hasBox(String id) {
        return box(id) != null;
    }

    /**
     * A key counts as on only when its value is exactly "true"; null or any other text counts as
     * off.
     */
    private static boolean on(String key) {
        return "true".equals(WhiteSpace.page.value(key));
    }

    /**
     * Runs once per tick. For each switch in the selected section it copies the current position
     * to the previous one, then moves the current position 60% of the way toward the target.
     * Turning a switch on from 0 gives 0.6, then 0.84, then 0.936.
     */
    static void tick() {
        ConfigPage.Section section = WhiteSpace.page == null ? null : current();
        if (section == null) {
            return;
        }
        for (ConfigPage.Row row : section.rows()) {
            if (row.kind() == ConfigPage.Kind.SWITCH) {
                float[] v = knob(row.key());
                v[0] = v[1];
                v[1] += ((on(row.key()) ? 1.0F : 0.0F) - v[1]) * 0.6F;
            }
        }
    }

    /**
     * Creates an entry on first use, starting both positions at the stored state, so a switch that
     * first appears already on does not slide in.
     */
    private static float[] knob(String key) {
        return KNOBS.computeIfAbsent(key, k -> {
            float start = on(k) ? 1.0F : 0.0F;
            return new float[] {start, start};
        });
    }

    /**
     * Dispatches on the id. `BACK_ID` is matched exactly and the rest by prefix. Ids with no
     * branch here, such as `cfg.row:` or `cfg.head`, do nothing.
     */
    static void click(String id) {
        if (id == null) {
            return;
        }
        ConfigPage page = WhiteSpace.page;
        if (id.equals(BACK_ID)) {
            WhiteSpace.closePage();
        } else if (id.startsWith(TAB_ID)) {
            int i = indexOf(id.substring(TAB_ID.length()));
            // Clicking the tab already shown does nothing. Switching tabs restarts the row unfold
            // timer used in `build` and disarms any button waiting for a second press.
            if (i >= 0 && i != WhiteSpace.section) {
                WhiteSpace.section = i;
                WhiteSpace.sectionAt = WhiteSpace.clock;
                WhiteSpace.armed = null;
                WhiteSpace.play(RimuSounds.WS_OPEN, 1.2F, 0.3F);
            }
        } else if (isBox(id)) {
            // Clicking the box already being edited keeps its draft. Any other box gets a draft
            // seeded from its stored value (empty when null), and `typedFresh` makes the first
            // keystroke replace that text.
            if (!id.equals(WhiteSpace.typing)) {
                String now = page.value(id.substring(BOX_ID.length()));
                WhiteSpace.DRAFTS.put(id, now == null ? "" : now);
                WhiteSpace.typing = id;
                WhiteSpace.typedFresh = true;
                WhiteSpace.play(RimuSounds.WS_BIND, 1.3F, 0.3F);
            }
        } else if (id.startsWith(SWITCH_ID)) {
            String key = id.substring(SWITCH_ID.length());
            // A switch only toggles when the page holds a value for its key. It writes "true" or
            // "false", and the sound pitch is higher when turning on.
            if (page.value(key) != null) {
                boolean to = !on(key);
                page.change(key, Boolean.toString(to));
                WhiteSpace.play(to ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, to ? 1.2F : 0.9F, 0.4F);
            }
        } else if (id.startsWith(OPTION_ID)) {
            String rest = id.substring(OPTION_ID.length());
            // The id is key, '=', value, split at the last '='.
            int at = rest.lastIndexOf('=');
            String key = rest.substring(0, at);
            String value = rest.substring(at + 1);
            // Re-picking the option already selected writes nothing and plays no sound.
            if (!value.equals(page.value(key))) {
                page.change(key, value);
                WhiteSpace.play(RimuSounds.WS_BOUND, 1.1F, 0.4F);
            }
        } else if (id.startsWith(BUTTON_ID)) {
            press(id);
        }
    }

    /**
     * Rows marked `careful` need two presses: the first arms that button and returns, and a second
     * press of the same id fires it. Pressing a different careful button moves the arming to it.
     * The action itself is `change(key, "")` on the page.
     */
    private static void press(String id) {
        WhiteSpaceView.Plate plate = WhiteSpaceRenderer.plate(id);
        boolean careful = plate != null && plate.ref instanceof ConfigPage.Row row && row.careful();
        if (careful && !id.equals(WhiteSpace.armed)) {
            WhiteSpace.armed = id;
            WhiteSpace.armedAt = WhiteSpace.clock;
            WhiteSpace.play(RimuSounds.WS_DENY, 1.0F, 0.35F);
            return;
        }
        WhiteSpace.armed = null;
        WhiteSpace.page.change(id.substring(BUTTON_ID.length()), "");
        WhiteSpace.play(RimuSounds.WS_BOUND, 1.0F, 0.4F);
    }

    /**
     * Linear search by section id; returns -1 when no section matches, which `click` ignores.
     */
    private static int indexOf(String section) {
        List<ConfigPage.Section> all = WhiteSpace.page.sections();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(section)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Numeric boxes take digits and a single '.', with ',' read as '.'. Word boxes also take
     * letters, '_', '-' and '*'. Drafts stop at 10 characters for numbers and 64 for words. A
     * rejected key returns before clearing `typedFresh`, so the selection survives it.
     */
    static void type(int c) {
        ConfigPage.Box box = box(WhiteSpace.typing);
        if (box == null) {
            return;
        }
        if (!box.words() && c == ',') {
            c = '.';
        }
        boolean ok = c >= '0' && c <= '9' || c == '.'
            || box.words() && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '*');
        // While fresh, the draft starts from empty, so focusing "2.5" and typing '7' yields "7". A
        // '.' is also accepted here, because the empty draft contains none.
        String draft = WhiteSpace.typedFresh ? "" : WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        if (!ok || draft.length() >= (box.words() ? 64 : 10) || !box.words() && c == '.' && draft.contains(".")) {
            return;
        }
        WhiteSpace.typedFresh = false;
        WhiteSpace.DRAFTS.put(WhiteSpace.typing, draft + Character.toString(c));
        WhiteSpace.typed();
    }

    /**
     * Clears the whole draft when `all` is set or the text is still fresh; otherwise it removes
     * the last character. An empty draft is left unwritten and `typed()` is not called, but the
     * fresh flag is still cleared.
     */
    static void rubOut(boolean all) {
        String draft = WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        boolean whole = all || WhiteSpace.typedFresh;
        WhiteSpace.typedFresh = false;
        if (!draft.isEmpty()) {
            WhiteSpace.DRAFTS.put(WhiteSpace.typing, whole ? "" : draft.substring(0, draft.length() - 1));
            WhiteSpace.typed();
        }
    }

    /**
     * Clears focus before anything else, so even an early return ends editing. The value is
     * written only when the trimmed draft differs from the stored value, with null treated as "".
     * For example, " 5 " against "5" writes nothing.
     */
    static void commit() {
        String id = WhiteSpace.typing;
        WhiteSpace.typing = null;
        String draft = WhiteSpace.DRAFTS.remove(id);
        if (draft == null || WhiteSpace.page == null) {
            return;
        }
        String key = id.substring(BOX_ID.length());
        String was = WhiteSpace.page.value(key);
        if (!draft.trim().equals(was == null ? "" : was)) {
            WhiteSpace.page.change(key, draft.trim());
            WhiteSpace.play(RimuSounds.WS_BOUND, 1.2F, 0.4F);
        }
    }

    /**
     * Drops the draft without writing anything to the page.
     */
    static void cancelBox() {
        WhiteSpace.DRAFTS.remove(WhiteSpace.typing);
        WhiteSpace.typing = null;
        WhiteSpace.play(RimuSounds.WS_BIND, 0.9F, 0.3F);
    }

    /**
     * Emits plates from top-left to bottom-right: title, head, tabs, back, heading, rows with
     * their cells, then the credit. Alpha fades with `show` and `alpha` and reaches zero as `fold`
     * reaches 1. Plates only take input once `show` passes 0.9.
     */
    static void build(List<WhiteSpaceView.Plate> out, Font font, float show, float alpha, float fold, float now,
        float partial) {
        ConfigPage page = WhiteSpace.page;
        List<ConfigPage.Section> sections = page.sections();
        if (sections.isEmpty()) {
            return;
        }
        float a = show * alpha * (1.0F - fold);
        boolean live = show > 0.9F;
        float r = WhiteSpaceView.R;
        title(out, font, a, now);
        WhiteSpaceView.Plate head = new WhiteSpaceView.Plate("cfg.head", WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F,
            TOP - HEAD_H * 0.5F, r), NAV_W, HEAD_H);
        head.kind = HEAD;
        head.index = WhiteSpace.open;
        head.alpha = a;
        out.add(head);
        // Tabs start 6 below the head at y = 74 and step down 23. The first tab is centred at 64
        // and the second at 41. With two tabs, the back button is centred at 74 - 46 - 3 - 10 =
        // 15.
        float y = TOP - HEAD_H - 6.0F;
        for (int i = 0; i < sections.size(); i++) {
            String id = TAB_ID + sections.get(i).id();
            WhiteSpaceView.Plate tab = new WhiteSpaceView.Plate(id,
                WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F, y - TAB_H * 0.5F, r), NAV_W, TAB_H);
            tab.kind = TAB;
            tab.index = i;
            tab.ref = sections.get(i);
            tab.alpha = a;
            tab.interactive = live;
            // Hover springs the plate outward by up to 0.05, and the press amount pushes it back
            // in.
            tab.lift(0.05F * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
            out.add(tab);
            y -= TAB_PITCH;
        }
        WhiteSpaceView.Plate back = new WhiteSpaceView.Plate(BACK_ID,
            WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F, y - 3.0F - TAB_H * 0.5F, r), NAV_W, TAB_H);
        back.kind = BACK;
        back.alpha = a;
        back.interactive = live;
        back.lift(0.05F * WhiteSpace.spring(BACK_ID, partial) - WhiteSpaceRenderer.press(BACK_ID, now));
        out.add(back);
        ConfigPage.Section section = sections.get(Mth.clamp(WhiteSpace.section, 0, sections.size() - 1));
        WhiteSpaceView.Plate heading = new WhiteSpaceView.Plate("cfg.heading",
            WhiteSpaceView.onSphere(BODY_X + BODY_W * 0.5F, TOP - HEADING_H * 0.5F, r), BODY_W, HEADING_H);
        heading.kind = HEADING;
        heading.ref = section;
        heading.alpha = a;
        out.add(heading);
        // Rows start 18 below `TOP`: the 14-high heading plus a 4-unit gap.
        float rowTop = TOP - 18.0F;
        List<ConfigPage.Row> rows = section.rows();
        for (int j = 0; j < rows.size(); j++) {
            ConfigPage.Row row = rows.get(j);
            int h = row.kind() == ConfigPage.Kind.NOTE ? NOTE_H : ROW_H;
            // Each row unfolds a little after the one above it.
            float t = WhiteSpaceRenderer.clamp((now - WhiteSpace.sectionAt - 0.6F * j) / 4.0F);
            // Rows take input only once they are 60% unfolded. For row 2 that happens when `now -
            // sectionAt` exceeds 1.2 + 2.4 = 3.6.
            row(out, font, row, j, rowTop - h * 0.5F, h, t, a, live && t > 0.6F, now, partial);
            // Rows step by height plus 4: 28 for ordinary rows and 38 for notes.
            rowTop -= h + 4;
        }
        // Added only when the renderer supplies a notice. It is sized to the text plus 16, and its
        // kind 9 falls through `draw`'s default branch, so this class does not paint it.
        Component notice = WhiteSpaceRenderer.credit();
        if (notice != null) {
            WhiteSpaceView.Plate credit = new WhiteSpaceView.Plate("cfg.credit",
                WhiteSpaceView.onSphere(0.0F, CREDIT_Y, r), font.width(notice) + 16, HEADING_H);
            credit.kind = 9;
            credit.ref = notice;
            credit.alpha = a;
            out.add(credit);
        }
    }

    // The title is laid out letter by letter, with a rule of short pieces underneath.
    private static void title(List<WhiteSpaceView.Plate> out, Font font, float a, float now) {
        float r = WhiteSpaceView.R;
        // Each non-space code point becomes its own plate, so letters can be placed individually.
        // Spaces only advance x. The start x is minus half the styled width of the whole string,
        // which centres the title.
        String s = SaoUi.spaced(Component.translatable("gui.rimulib.void.configuration").getString());
        float x = -font.width(SaoUi.title(s)) * 0.5F;
        for (int c = 0; c < s.length();) {
            int cp = s.codePointAt(c);
            Component glyph = SaoUi.title(new String(Character.toChars(cp)));
            int gw = font.width(glyph);
            if (cp != ' ') {
                WhiteSpaceView.Plate letter = new WhiteSpaceView.Plate("cfg.title:" + c,
                    WhiteSpaceView.onSphere(x + gw * 0.5F, TITLE_Y, r), gw + 2, 30);
                letter.kind = 0;
                letter.ref = glyph;
                letter.alpha = a;
                out.add(letter);
            }
            x += gw;
            c += Character.charCount(cp);
        }
        // Fourteen 22-wide pieces span 308 units, centred at x = (k + 0.5 - 7) × 22: -143 for k =
        // 0 and 143 for k = 13. They sit 9 units below the title.
        int pieces = 14;
        for (int k = 0; k < pieces; k++) {
            float cx = (k + 0.5F - pieces * 0.5F) * 22.0F;
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("cfg.rule:" + k,
                WhiteSpaceView.onSphere(cx, TITLE_Y - 9.0F, r), 22, 6);
            piece.kind = 8;// RULE
            piece.index = k;
            piece.content = 1.0F;
            piece.alpha = 0.85F * a;
            out.add(piece);
        }
    }

    private static void row(List<WhiteSpaceView.Plate> out, Font font, ConfigPage.Row row, int j, float y, int h,
        float t, float a, boolean live, float now, float partial) {
        // Rows that have not started unfolding emit no plate at all, so nothing can hover or click
        // them.
        if (t <= 0.0F) {
            return;
        }
        // Switch rows carry a switch id, so a click anywhere on the row toggles the switch. Other
        // rows get an index id that `click` ignores.
        String id = row.kind() == ConfigPage.Kind.SWITCH ? SWITCH_ID + row.key() : ROW_ID + j;
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(BODY_X + BODY_W * 0.5F, y, WhiteSpaceView.R), BODY_W, h);
        p.kind = row.kind() == ConfigPage.Kind.NOTE ? NOTE : ROW;
        p.ref = row;
        p.pivotX = 0.0F;
        // Width scale eases from 0.3 to 1 over the unfold, while alpha is already full at t = 0.4.
        p.sx = 0.3F + 0.7F * WhiteSpaceRenderer.easeOutCubic(t);
        p.alpha = WhiteSpaceRenderer.clamp(t * 2.5F) * a;
        p.interactive = live && row.kind() != ConfigPage.Kind.NOTE;
        p.lift(0.05F * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
        out.add(p);
        // Controls are placed right to left from x = 242, iterating each list backwards so the
        // first item ends up leftmost. A lone unlabelled number box occupies 198 to 242.
        int right = BODY_W - RIGHT;
        if (row.kind() == ConfigPage.Kind.BOXES) {
            for (int b = row.boxes().size() - 1; b >= 0; b--) {
                ConfigPage.Box box = row.boxes().get(b);
                int w = boxWidth(font, box);
                right -= w;
                cell(out, BOX_ID + box.key(), BOX, box, p, right, w, live, partial);
                // Leaves 8 units between boxes. `controls` reserves the same amount per box so the
                // row text stops before the boxes.
                right -= CELL_GAP + 3;
            }
        } else if (row.kind() == ConfigPage.Kind.CHOICE) {
            for (int o = row.options().size() - 1; o >= 0; o--) {
                ConfigPage.Option option = row.options().get(o);
                int w = font.width(SaoUi.caption(option.name())) + 16;
                right -= w;
                WhiteSpaceView.Plate cell = cell(out, OPTION_ID + row.key() + "=" + option.value(), OPTION, option, p,
                    right, w, live, partial);
                cell.index = j;
                right -= 3;
            }
        } else if (row.kind() == ConfigPage.Kind.BUTTON) {
            Component label = SaoUi.caption(Component.translatable("gui.rimulib.void.config_again"));
            // The width fits the larger of the action label and the confirm label, so the button
            // keeps its size when armed. `getFirst` throws on an empty list, so button rows need
            // at least one option.
            int w = Math.max(font.width(SaoUi.caption(row.options().getFirst().name())), font.width(label)) + 20;
            right -= w;
            cell(out, BUTTON_ID + row.key(), BUTTON, row, p, right, w, live, partial);
        }
    }

    private static int boxWidth(Font font, ConfigPage.Box box) {
        // A labelled box is label width + 4 + input width. A 20-wide label on a number box gives
        // 68.
        int label = box.name().getString().isEmpty() ? 0 : font.width(SaoUi.caption(box.name())) + LABEL_GAP;
        return label + (box.words() ? WORDS_W : NUMBER_W);
    }

    // A control cell seated on its row, vertically centred.
    private static WhiteSpaceView.Plate cell(List<WhiteSpaceView.Plate> out, String id, int kind, Object ref,
        WhiteSpaceView.Plate row, int x, int w, boolean live, float partial) {
        // Centres the cell vertically: (24 - 14) / 2 = 5 in an ordinary row. Position and alpha
        // come from the row plate, so the cell follows the row's unfold.
        int y = (row.h - CELL_H) / 2;
        WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, row.point(x + w * 0.5F, y + CELL_H * 0.5F), w, CELL_H);
        p.kind = kind;
        p.ref = ref;
        p.on = row;
        p.onX = x;
        p.onY = y;
        p.alpha = row.alpha;
        p.interactive = live;
        // Cells float 0.02 off the row, rising to 0.04 at full hover.
        float lift = 0.02F + 0.02F * WhiteSpace.spring(id, partial);
        p.lift(lift);
        // Sort just in front of the row the cell sits on.
        p.sortDist = row.centre.distance(WhiteSpaceView.E0) - 0.005F - lift;
        out.add(p);
        return p;
    }

    static void draw(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        // Kinds without a branch (title letters, rule pieces, the credit) fall to the empty
        // default and are not painted here.
        switch (p.kind) {
            case FIRST -> drawHead(g, font, p);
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

    private static void drawHead(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 1, true);
        // The thin strip across the top uses the accent of the open set, and the disc holds that
        // set's item icon.
        SaoUi.plate(g, 3, 0, p.w - 6, 2, WhiteSpace.set(p.index).accent, a, 0, false);
        SaoUi.disc(g, 6, 6, 24, 0xFBFBFC, a, 4);
        SaoUi.disc(g, 6, 6, 24, 0xC9CED6, a, 1);
        // The item is drawn only past half opacity, since it is drawn at full strength regardless
        // of alpha.
        if (a > 0.5F) {
            g.item(WhiteSpace.STACKS.get(p.index), 10, 10);
        }
        if (a > 0.02F) {
            Component name = WhiteSpaceRenderer.fit(font, WhiteSpace.STACKS.get(p.index).getHoverName().getString(),
                p.w - 42, false);
            g.text(font, name, 36, 14, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawTab(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        // Compares against the raw `WhiteSpace.section`, not the clamped one. Only tabs that are
        // not selected show the hover stripe.
        boolean picked = p.index == WhiteSpace.section;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(picked ? 0xFFF4DC : 0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (picked) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a, 0, false);
        } else if (hov > 0.01F) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);
        }
        if (a > 0.02F) {
            String name = ((ConfigPage.Section) p.ref).name().getString();
            g.text(font, WhiteSpaceRenderer.fit(font, name, p.w - 18, false), 10, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawBack(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 1, true);
        if (a > 0.02F) {
            // A left-pointing chevron before the label.
            chevron(g, 11, p.h / 2, -1, SaoUi.argb(a, 0x8A9099));
            Component word = SaoUi.text(Component.translatable("gui.rimulib.void.config_back"));
            g.text(font, word, 20, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    /**
     * Draws two 4-pixel diagonal arms meeting at (x, y). Because `cx = x - dir * i`, a `dir` of -1
     * spreads the arms rightward so the tip points left, and 1 points right.
     */
    static void chevron(GuiGraphicsExtractor g, int x, int y, int dir, int argb) {
        for (int i = 0; i < 4; i++) {
            int cx = x - dir * i;
            g.fill(cx, y - i - 1, cx + 1, y - i, argb);
            g.fill(cx, y + i, cx + 1, y + i + 1, argb);
        }
    }

    private static void drawHeading(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        if (p.alpha > 0.02F) {
            // The spaced section name, scaled down and drawn heavy, over a thin rule.
            Component name = SaoUi.title(SaoUi.spaced(((ConfigPage.Section) p.ref).name().getString()));
            // The push/pop keeps the 0.56 scale from reaching the rule drawn after it.
            g.pose().pushMatrix();
            g.pose().translate(2, -2);
            g.pose().scale(0.56F, 0.56F);
            WhiteSpaceRenderer.heavy(g, font, name, 0, 9, SaoUi.argb(p.alpha, 0xFFFFFF), 0.5F);
            g.pose().popMatrix();
            SaoUi.line(g, 0, p.h - 1, p.w, 0xDDE2EA, p.alpha, 0);
        }
    }

    private static void drawRow(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01F) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);
        }
        // Text may run up to the left edge of the controls, less 6. `controls` must agree with the
        // widths `row` gives the cells, or the text and controls overlap.
        int right = p.w - RIGHT - controls(font, row) - 6;
        if (a > 0.02F) {
            g.text(font, WhiteSpaceRenderer.fit(font, row.name().getString(), right - 9, false), 9, 5,
                SaoUi.argb(a, 0x3B4048), false);
            g.text(font, WhiteSpaceRenderer.fit(font, row.hint().getString(), right - 9, true), 9, 14,
                SaoUi.argb(a, 0x8A9099), false);
        }
        if (row.kind() == ConfigPage.Kind.SWITCH) {
            float[] v = knob(row.key());
            // Interpolates between the two tick positions so the knob moves smoothly between
            // ticks.
            float k = Mth.lerp(partial, v[0], v[1]);
            int trackX = p.w - RIGHT - 22;
            int trackY = (p.h - 10) / 2;
            SaoUi.plate(g, trackX, trackY, 22, 10, SaoUi.mix(0xEEF0F3, 0xF4B63F, k), a, 3, true);
            // The knob slides 12 pixels, from `trackX + 1` when off to `trackX + 13` when on.
            int knobX = trackX + 1 + Math.round(12.0F * k);
            SaoUi.disc(g, knobX, trackY + 1, 8, 0xFBFBFC, a, 4);
            SaoUi.disc(g, knobX, trackY + 1, 8, SaoUi.mix(0xC9CED6, 0xF4B63F, hov), a, 1);
            if (a > 0.02F) {
                // The On/Off word reads the stored value, not the animated position, so it flips
                // at once.
                boolean set = on(row.key());
                Component state = SaoUi.caption(
                    Component.translatable(set ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
                g.text(font, state, trackX - 4 - font.width(state), trackY + 1,
                    SaoUi.argb(a, set ? 0x3B4048 : 0x8A9099), false);
            }
        }
    }

    /**
     * Mirrors the widths used by `row`: 8 units of spacing per box, and 19 per option (16 padding
     * plus a 3-unit gap). A switch reserves a fixed 44.
     */
    private static int controls(Font font, ConfigPage.Row row) {
        int w = 0;
        switch (row.kind()) {
            case SWITCH -> w = 44;
            case BOXES -> {
                for (ConfigPage.Box box : row.boxes()) {
                    w += boxWidth(font, box) + CELL_GAP + 3;
                }
            }
            case CHOICE -> {
                for (ConfigPage.Option option : row.options()) {
                    w += font.width(SaoUi.caption(option.name())) + 19;
                }
            }
            case BUTTON -> w = Math.max(font.width(SaoUi.caption(row.options().getFirst().name())),
                font.width(SaoUi.caption(Component.translatable("gui.rimulib.void.config_again")))) + 20;
            default -> { }
        }
        return w;
    }

    private static void drawBox(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float now, float partial) {
        ConfigPage.Box box = (ConfigPage.Box) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        boolean focus = p.id.equals(WhiteSpace.typing);
        int bw = box.words() ? WORDS_W : NUMBER_W;
        // The cell includes the label, with the input area at its right end. The label is drawn
        // only when there is room to its left.
        int bx = p.w - bw;
        if (a > 0.02F && bx > 0) {
            g.text(font, SaoUi.caption(box.name()), 0, 4, SaoUi.argb(a, 0x8A9099), false);
        }
        SaoUi.plate(g, bx, 0, bw, p.h, focus ? 0xFFFFFF : SaoUi.mix(0xEEF0F3, 0xFFFFFF, 0.5F * hov), a, 0, focus);
        // Underline: highlighted while typing, tinted by hover otherwise.
        int edge = focus ? 0xF4B63F : SaoUi.mix(0xC9CED6, WhiteSpace.set(WhiteSpace.open).accent, hov);
        SaoUi.plate(g, bx, p.h - 2, bw, 2, edge, a, 0, false);
        if (a <= 0.02F) {
            return;
        }
        // Shows the draft while focused and the stored value otherwise. A null stored value leaves
        // only the frame.
        String shown = focus ? WhiteSpace.DRAFTS.getOrDefault(p.id, "") : WhiteSpace.page.value(box.key());
        int tx = bx + 4;
        if (shown == null) {
            return;
        }
        if (shown.isEmpty() && !focus) {
            Component empty = SaoUi.caption(box.empty());
            g.text(font, empty, tx, 4, SaoUi.argb(a, 0xB5BAC2), false);
            return;
        }
        // Long values show their end, where the caret is.
        Component text = SaoUi.caption(tail(font, shown, bw - 9));
        int tw = font.width(text);
        // The first keystroke replaces the value, so mark it as selected until then.
        if (focus && WhiteSpace.typedFresh && !shown.isEmpty()) {
            SaoUi.plate(g, tx - 1, 2, tw + 2, p.h - 4, 0xFFF4DC, a, 0, false);
        }
        g.text(font, text, tx, 4, SaoUi.argb(a, 0x3B4048), false);
        // The caret blinks, toggling every 6 units of `now`.
        if (focus && (int) (now / 6.0F) % 2 == 0) {
            g.fill(tx + tw, 2, tx + tw + 1, p.h - 3, SaoUi.argb(a, 0x3B4048));
        }
    }

    /**
     * Drops leading characters until the captioned text fits in `max`, always keeping at least one
     * character.
     */
    private static String tail(Font font, String s, int max) {
        String cut = s;
        while (cut.length() > 1 && font.width(SaoUi.caption(cut)) > max) {
            cut = cut.substring(1);
        }
        return cut;
    }

    private static void drawOption(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        ConfigPage.Option option = (ConfigPage.Option) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        // Recovers the key from the id, between the prefix and the last '='.
        String key = p.id.substring(OPTION_ID.length(), p.id.lastIndexOf('='));
        boolean picked = option.value().equals(WhiteSpace.page.value(key));
        SaoUi.plate(g, 0, 0, p.w, p.h, picked ? 0xF4B63F : SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 3, !picked);
        if (a > 0.02F) {
            Component name = SaoUi.caption(option.name());
            g.text(font, name, (p.w - font.width(name)) / 2, 4, SaoUi.argb(a, picked ? 0x3B4048 : 0x8A9099), false);
        }
    }

    private static void drawButton(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        boolean armed = p.id.equals(WhiteSpace.armed);
        // While armed the button fills with the warning colour and its label changes to the
        // confirm text.
        int fill = armed ? WARN : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, (0.08F + 0.1F * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, !armed);
        if (a > 0.02F) {
            Component word = SaoUi.caption(armed ? Component.translatable("gui.rimulib.void.config_again")
                : row.options().getFirst().name());
            g.text(font, word, (p.w - font.width(word)) / 2, 4, SaoUi.argb(a, armed ? 0xFFFFFF : 0x3B4048), false);
        }
    }

    private static void drawNote(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p) {
        ConfigPage.Row row = (ConfigPage.Row) p.ref;
        float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a <= 0.02F) {
            return;
        }
        int y = 5;
        // Lines are 9 apart starting at y = 5, and drawing stops once y passes h - 8. A 34-high
        // note shows lines at 5, 14 and 23; a fourth would start at 32, past 26.
        for (FormattedCharSequence line : font.split(SaoUi.caption(row.name()), p.w - 18)) {
            if (y > p.h - 8) {
                break;
            }
            g.text(font, line, 10, y, SaoUi.argb(a, 0x3B4048), false);
            y += 9;
        }
    }

    static void drawHint(GuiGraphicsExtractor g, Font font, int width, int height, float scale) {
        // The first matching case wins: hovering an armed button, then a note younger than
        // `NOTE_MS`, then the typing prompt, then the hovered row's help, then the general hint.
        ConfigPage.Note note = WhiteSpace.page.note();
        Component hint;
        int color = 0x3B4048;
        String hovered = WhiteSpace.hovered;
        if (hovered != null && hovered.equals(WhiteSpace.armed)) {
            hint = Component.translatable("gui.rimulib.void.config_again_hint");
            color = WARN;
        } else if (note != null && System.currentTimeMillis() - note.at() < NOTE_MS) {
            hint = note.text();
            // Refused notes use the warning colour; any other note uses a second colour.
            color = note.refused() ? WARN : 0x2E9E5B;
        } else if (WhiteSpace.typing != null) {
            ConfigPage.Box box = box(WhiteSpace.typing);
            hint = Component.translatable(box != null && box.words() ? "gui.rimulib.void.config_type_words"
                : "gui.rimulib.void.config_type_number");
        } else if (hint(hovered) != null) {
            hint = hint(hovered);
        } else {
            hint = Component.translatable("gui.rimulib.void.config_hint");
            color = 0x8A9099;
        }
        WhiteSpaceRenderer.footLine(g, font, SaoUi.screenCaption(hint, scale), width, height, color, 1.0F);
    }

    /** Help text for the row under the cursor (or the row a hovered cell sits on), or null. */
    private static Component hint(String id) {
        if (id == null || !id.startsWith("cfg.")) {
            return null;
        }
        WhiteSpaceView.Plate p = WhiteSpaceRenderer.plate(id);
        // A cell resolves to the row it sits on through `p.on`, and a row plate is used as it is.
        WhiteSpaceView.Plate row = p == null ? null : p.on != null ? p.on : p;
        if (row == null || !(row.ref instanceof ConfigPage.Row r)) {
            return null;
        }
        // Prefers the row's help, falls back to its hint, and returns null when the hint is empty.
        return r.help() != null ? r.help() : r.hint().getString().isEmpty() ? null : r.hint();
    }

    /** Draws the row button labelled with the configuration title, with a forward chevron. */
    static void drawConfigButton(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate p, float partial) {
        float a = p.alpha;
        float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01F) {
            SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a * hov, 0, false);
        }
        if (a > 0.02F) {
            int ink = SaoUi.argb(a, 0x8A9099);
            // These fills draw a small icon: three 8-wide bars at y 5, 8 and 11, each with a small
            // block across it at a different x.
            g.fill(8, 5, 16, 6, ink);
            g.fill(8, 8, 16, 9, ink);
            g.fill(8, 11, 16, 12, ink);
            g.fill(10, 4, 12, 7, ink);
            g.fill(13, 7, 15, 10, ink);
            g.fill(9, 10, 11, 13, ink);
            Component word = SaoUi.caption(Component.translatable("gui.rimulib.void.configuration"));
            g.text(font, word, 20, 5, SaoUi.argb(a, 0x3B4048), false);
            chevron(g, p.w - 9, p.h / 2, 1, ink);
        }
    }
}
