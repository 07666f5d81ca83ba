package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.RimuSounds;
import cyou.rimuru.rimulib.mc1201.client.ui.SaoUi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The configuration page of the white space: a sidebar of sections and a body of rows, built
 * out of the same {@link WhiteSpaceView} plates the globe draws with.
 *
 * <p>Everything here is laid out in <em>local</em> page units and the view maps it onto the
 * sphere. Which section is open, what is being typed, what was just armed and the animation
 * clocks all live on {@link WhiteSpace}; this class only keeps the toggle knob positions.</p>
 */
final class WhiteSpacePage {

    // -- plate kinds ---------------------------------------------------------------------------
    /** The first plate kind this page uses. */
    static final int FIRST = 30;
    /**
     * Equal to FIRST. This page's kinds run 30 to 38.
     */
    private static final int HEAD = 30;
    private static final int TAB = HEAD + 1;
    private static final int BACK = HEAD + 2;
    private static final int HEADING = HEAD + 3;
    private static final int ROW = HEAD + 4;
    private static final int BOX = HEAD + 5;
    private static final int OPTION = HEAD + 6;
    private static final int BUTTON = HEAD + 7;
    private static final int NOTE = HEAD + 8;

    // -- grab ids: the prefix decides what a click is about to do ------------------------------
    private static final String TAB_ID = "cfg.tab:";
    private static final String BACK_ID = "cfg.back";
    private static final String ROW_ID = "cfg.row:";
    /** A number or word box. */
    private static final String BOX_ID = "cfg.box:";
    /** A toggle's id is its key, not its row: clicking the label points at the switch. */
    private static final String SWITCH_ID = "cfg.switch:";
    private static final String OPTION_ID = "cfg.option:";
    private static final String BUTTON_ID = "cfg.button:";

    /** The column, in page units: 104 for the sidebar, a gutter, 250 for the body. */
    private static final int NAV_X = -183;
    private static final int NAV_W = 104;
    /**
     * The sidebar ends at -79, leaving a 12-unit gutter, and the body ends at 183, so the column
     * is centred on 0.
     */
    private static final int BODY_X = -67;
    private static final int BODY_W = 250;
    /** Top edge of the column. */
    private static final int TOP = 116;
    static final int TITLE_Y = 148;
    private static final int HEAD_H = 36;
    private static final int TAB_H = 20;
    private static final int TAB_PITCH = 23;
    /** The heading above a section's rows: section identity belongs to the page, not row 0. */
    private static final int HEADING_H = 14;
    private static final int ROW_H = 24;
    private static final int ROW_PITCH = 28;
    /** A note row is taller, to fit its wrapped text. */
    private static final int NOTE_H = 34;
    private static final int CELL_H = 14;
    private static final int CELL_GAP = 5;
    /** Right margin of a row's controls. */
    private static final int RIGHT = 8;
    private static final int NUMBER_W = 44;
    private static final int WORDS_W = 124;
    private static final int LABEL_GAP = 4;
    private static final int CREDIT_Y = -134;
    /** The red an armed button and a refusal wear. */
    private static final int WARN = 0xE5484D;
    private static final long NOTE_MS = 3000L;
    /** Toggle knob positions, previous and current, one pair per switch key. */
    private static final Map<String, float[]> KNOBS = new HashMap<>();

    private WhiteSpacePage() {}

    /** Forgets the toggle knob positions. */
    static void reset() {
        // Cleared knobs are recreated at their switch's current value the next time they are
        // ticked or drawn.
        KNOBS.clear();
    }

    /** The draw layer of a plate kind: the heading first, then the sidebar, then the body. */
    static int layer(int kind) {
        // Any kind not named here, such as the title letters and the rule, falls into layer 2 with
        // the body.
        return kind == HEADING ? 0 : kind != HEAD && kind != TAB && kind != BACK ? 2 : 1;
    }

    /** The section on screen: a stale index clamps to the last one; null if there are none. */
    private static ConfigPage.Section current() {
        final List<ConfigPage.Section> all = WhiteSpace.page.sections();
        return all.isEmpty() ? null : all.get(Mth.m_14045_(WhiteSpace.section, 0, all.size() - 1));
    }

    /** True for a box's grab id: a field taking keys instead of acting on a click. */
    static boolean isBox(final String id) {
        return id != null && id.startsWith(BOX_ID);
    }

    /** The box behind a grab id, searched in the open section. */
    private static ConfigPage.Box box(final String id) {
        // No page, a non-box id or no sections all give null.
        final ConfigPage.Section section = WhiteSpace.page == null || !isBox(id) ? null : current();
        if (section == null) return null;
        final String key = id.substring(BOX_ID.length());
        for (final ConfigPage.Row row : section.rows())
            for (final ConfigPage.Box box : row.boxes())
                if (box.key().equals(key)) return box;
        return null;
    }

    /** Whether a grab id currently names a box in the open section. */
    static boolean hasBox(final String id) {
        return box(id) != null;
    }

    /**
     * Only the exact string "true" counts as on. Null or anything else is off.
     */
    private static boolean on(final String key) { return "true".equals(WhiteSpace.page.value(key)); }

    // -- animation -----------------------------------------------------------------------------

    /** Moves each toggle knob one step toward its switch's value. */
    static void tick() {
        final ConfigPage.Section section = WhiteSpace.page == null ? null : current();
        if (section == null) return;
        for (final ConfigPage.Row row : section.rows()) {
            if (row.kind() != ConfigPage.Kind.SWITCH) continue;
            final float[] v = knob(row.key());
            // The old position is kept first so drawRow can blend previous and current by the
            // partial tick.
            v[0] = v[1];
            // Each tick closes 60% of the gap to the target, so from off to on the knob goes 0.6,
            // 0.84, 0.936 and never quite reaches 1.
            v[1] += ((on(row.key()) ? 1.0F : 0.0F) - v[1]) * 0.6F;
        }
    }

    private static float[] knob(final String key) {
        return KNOBS.computeIfAbsent(key, k -> {
            // A knob seen for the first time starts at its switch's value, so it does not slide on
            // first display.
            final float start = on(k) ? 1.0F : 0.0F;
            return new float[] { start, start };
        });
    }

    // -- actions: every change goes through the ConfigPage contract ----------------------------

    /** A click on a grab id. */
    static void click(final String id) {
        if (id == null) return;
        final ConfigPage page = WhiteSpace.page;
        if (id.equals(BACK_ID)) {
            WhiteSpace.closePage();
        } else if (id.startsWith(TAB_ID)) {
            final int i = indexOf(id.substring(TAB_ID.length()));
            if (i >= 0 && i != WhiteSpace.section) {
                WhiteSpace.section = i;
                // Restarting sectionAt replays the row fly-in computed in build().
                WhiteSpace.sectionAt = WhiteSpace.clock; // rows re-fly in
                // Switching sections disarms any button, so a confirmation never carries over.
                WhiteSpace.armed = null;
                WhiteSpace.play(RimuSounds.WS_OPEN, 1.2F, 0.3F);
            }
        } else if (isBox(id)) {
            // Clicking the box already being typed in keeps its draft.
            if (id.equals(WhiteSpace.typing)) return;
            // The draft starts from the page's current value
            final String now = page.value(id.substring(BOX_ID.length()));
            // A null value starts an empty draft.
            WhiteSpace.DRAFTS.put(id, now == null ? "" : now);
            WhiteSpace.typing = id;
            WhiteSpace.typedFresh = true; // the first key replaces rather than extends
            WhiteSpace.play(RimuSounds.WS_BIND, 1.3F, 0.3F);
        } else if (id.startsWith(SWITCH_ID)) {
            final String key = id.substring(SWITCH_ID.length());
            // A key the page has no value for is ignored.
            if (page.value(key) == null) return;
            final boolean to = !on(key);
            page.change(key, Boolean.toString(to));
            WhiteSpace.play(to ? RimuSounds.WS_BOUND : RimuSounds.WS_BIND, to ? 1.2F : 0.9F, 0.4F);
        } else if (id.startsWith(OPTION_ID)) {
            final String rest = id.substring(OPTION_ID.length());
            // Splits at the last '=', matching the id built in row() and read in drawOption(), so
            // a key may contain '=' but a value may not.
            final int at = rest.lastIndexOf('=');
            final String key = rest.substring(0, at);
            final String value = rest.substring(at + 1);
            // Picking the selected option again does nothing and makes no sound.
            if (value.equals(page.value(key))) return;
            page.change(key, value);
            WhiteSpace.play(RimuSounds.WS_BOUND, 1.1F, 0.4F);
        } else if (id.startsWith(BUTTON_ID)) {
            press(id);
        }
    }

    /** A button click: on a careful row the first click arms and the second fires; otherwise the first fires. */
    private static void press(final String id) {
        final WhiteSpaceView.Plate plate = WhiteSpaceRenderer.plate(id);
        // For a button cell the plate's ref is its row. With no plate on screen the click fires at
        // once.
        final boolean careful = plate != null && plate.ref instanceof ConfigPage.Row row && row.careful();
        // A click on a careful button that is not the armed one arms it, replacing any other armed
        // button. Only a repeat click on the same id fires.
        if (careful && !id.equals(WhiteSpace.armed)) {
            WhiteSpace.armed = id;
            WhiteSpace.armedAt = WhiteSpace.clock;
            WhiteSpace.play(RimuSounds.WS_DENY, 1.0F, 0.35F);
            return; // the second click confirms
        }
        WhiteSpace.armed = null;
        // Buttons carry no value: the key with an empty string is the request.
        WhiteSpace.page.change(id.substring(BUTTON_ID.length()), "");
        WhiteSpace.play(RimuSounds.WS_BOUND, 1.0F, 0.4F);
    }

    private static int indexOf(final String section) {
        final List<ConfigPage.Section> all = WhiteSpace.page.sections();
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(section)) return i;
        return -1;
    }

    // -- typing: numbers for numeric boxes, a glyph subset for word boxes ----------------------

    /** One character from the keyboard; ignored if it does not belong in this box. */
    static void type(int c) {
        final ConfigPage.Box box = box(WhiteSpace.typing);
        if (box == null) return;
        if (!box.words() && c == ',') c = '.'; // Commas belong to decimal locales, the config says dots
        // Digits and a dot go in any box; letters, '_', '-' and '*' only go in word boxes.
        final boolean ok = c >= '0' && c <= '9' || c == '.'
                || box.words() && (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-'
                        || c == '*');
        // Right after a click the draft counts as empty, so the first accepted key replaces the
        // old value.
        final String draft = WhiteSpace.typedFresh ? "" : WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        // Words cap at 64 characters and numbers at 10, and a number box takes only one dot. A
        // refused key leaves typedFresh set, so the whole value stays selected.
        if (!ok || draft.length() >= (box.words() ? 64 : 10) || !box.words() && c == '.' && draft.contains(".")) return;
        WhiteSpace.typedFresh = false;
        WhiteSpace.DRAFTS.put(WhiteSpace.typing, draft + Character.toString(c));
        WhiteSpace.typed();
    }

    /** Backspace shortens the draft; with all set, or right after the box was clicked, it clears it. */
    static void rubOut(final boolean all) {
        final String draft = WhiteSpace.DRAFTS.getOrDefault(WhiteSpace.typing, "");
        // Either flag wipes the whole draft. The fresh state ends even when the draft is already
        // empty.
        boolean whole = all || WhiteSpace.typedFresh;
        WhiteSpace.typedFresh = false;
        if (draft.isEmpty()) return;
        WhiteSpace.DRAFTS.put(WhiteSpace.typing, whole ? "" : draft.substring(0, draft.length() - 1));
        WhiteSpace.typed();
    }

    /** Enter hands the trimmed draft to the page. */
    static void commit() {
        final String id = WhiteSpace.typing;
        // Typing ends before any check, so Enter always leaves the box even when nothing is saved.
        WhiteSpace.typing = null;
        final String draft = WhiteSpace.DRAFTS.remove(id);
        final ConfigPage page = WhiteSpace.page;
        if (draft == null || page == null) return;
        final String key = id.substring(BOX_ID.length());
        final String was = page.value(key);
        // The trimmed draft is compared with the stored value, reading null as empty, so typing "
        // 5 " over "5" changes nothing and makes no sound.
        if (draft.trim().equals(was == null ? "" : was)) return; // Nothing changed, nothing is asked
        page.change(key, draft.trim());
        WhiteSpace.play(RimuSounds.WS_BOUND, 1.2F, 0.4F);
    }

    /** Escape drops the draft. The box keeps what it showed before it was clicked. */
    static void cancelBox() {
        WhiteSpace.DRAFTS.remove(WhiteSpace.typing);
        WhiteSpace.typing = null;
        WhiteSpace.play(RimuSounds.WS_BIND, 0.9F, 0.3F);
    }

    // -- the page's slabs -----------------------------------------------------------------------

    /**
     * Adds the page: a fixed column of slabs in local units.
     *
     * @param show  0..1 from closed to fully open
     * @param alpha how bright the whole page is
     * @param fold  0..1 how far the page is folded away: 0 = flat on the sphere, 1 = nothing left to draw
     */
    static void build(final List<WhiteSpaceView.Plate> out, final Font font, final float show, final float alpha,
            float fold, float now, final float partial) {
        final ConfigPage page = WhiteSpace.page;
        final List<ConfigPage.Section> sections = page.sections();
        if (sections.isEmpty()) return;

        // Opening, brightness and folding multiply: show 1, alpha 0.8 and fold 0.5 give 0.4.
        final float a = show * alpha * (1.0F - fold);
        // Below 0.9 open, no plate on the page takes clicks.
        final boolean live = show > 0.9F; // Not clickable mid-fold
        final float r = 1.88F;

        // The column is fixed; tabs stack downward below the head.
        title(out, font, a, now);
        final WhiteSpaceView.Plate head = new WhiteSpaceView.Plate("cfg.head",
                WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F, TOP - HEAD_H * 0.5F, r), NAV_W, HEAD_H);
        head.kind = HEAD;
        // The head's index is the open entry. drawHead uses it for the accent and the item.
        head.index = WhiteSpace.open;
        head.alpha = a;
        out.add(head);

        // The first tab's top edge is at 74. Each next tab is 23 lower, leaving a 3-unit gap
        // between 20-unit tabs.
        float y = CELL_H + 60.0F;
        for (int i = 0; i < sections.size(); i++) {
            final String id = TAB_ID + sections.get(i).id();
            final WhiteSpaceView.Plate tab = new WhiteSpaceView.Plate(id,
                    WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F, y - TAB_H * 0.5F, r), NAV_W, TAB_H);
            tab.kind = TAB;
            tab.index = i;
            tab.ref = sections.get(i);
            tab.alpha = a;
            tab.interactive = live;
            tab.lift(0.05F * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
            out.add(tab);
            y -= TAB_PITCH;
        }
        final WhiteSpaceView.Plate back = new WhiteSpaceView.Plate("cfg.back",
                WhiteSpaceView.onSphere(NAV_X + NAV_W * 0.5F, y - 3.0F - TAB_H * 0.5F, r), NAV_W, TAB_H);
        back.kind = BACK;
        back.alpha = a;
        back.interactive = live;
        back.lift(0.05F * WhiteSpace.spring(BACK_ID, partial) - WhiteSpaceRenderer.press(BACK_ID, now));
        out.add(back);

        final ConfigPage.Section section = sections.get(Mth.m_14045_(WhiteSpace.section, 0, sections.size() - 1));
        final WhiteSpaceView.Plate heading = new WhiteSpaceView.Plate("cfg.heading",
                WhiteSpaceView.onSphere(BODY_X + BODY_W * 0.5F, TOP - HEADING_H * 0.5F, r), BODY_W, HEADING_H);
        heading.kind = HEADING;
        heading.ref = section;
        heading.alpha = a;
        out.add(heading);

        // Rows start below the heading with a 4-unit gap: 116 - 14 - 4 = 98.
        float rowTop = TOP - HEADING_H - 4;
        final List<ConfigPage.Row> rows = section.rows();
        for (int j = 0; j < rows.size(); j++) {
            final ConfigPage.Row row = rows.get(j);
            final int h = row.kind() == ConfigPage.Kind.NOTE ? NOTE_H : ROW_H;
            // Each row flies in a little after the one above it
            final float t = WhiteSpaceRenderer.clamp((now - WhiteSpace.sectionAt - 0.6F * j) / 4);
            // A row takes clicks only once it is more than 60% in, and only while the page itself
            // is live.
            row(out, font, row, j, rowTop - 0.5F * h, h, t, a, live && t > 0.6F, now, partial);
            // Advances by the plate height plus a 4-unit gap: 28 for a normal row, 38 for a note.
            rowTop -= (float) (h + ROW_PITCH - ROW_H);
        }

        final Component notice = WhiteSpaceRenderer.credit();
        if (notice != null) {
            final WhiteSpaceView.Plate credit = new WhiteSpaceView.Plate("cfg.credit",
                    WhiteSpaceView.onSphere(0, CREDIT_Y, r), font.m_92852_(notice) + 16, CELL_H);
            credit.kind = 9;
            credit.ref = notice;
            credit.alpha = a;
            out.add(credit);
        }
    }

    /** The title slabs: one per glyph, with a rule of pieces beneath. */
    private static void title(final List<WhiteSpaceView.Plate> out, final Font font, final float a, final float now) {
        final float r = 1.88F;
        final String s = SaoUi.spaced(Component.m_237115_("gui.rimulib.void.configuration").getString());
        // Starts at minus half the full title width so the title is centred on 0. Each letter
        // plate sits at its glyph's centre.
        float x = -font.m_92852_(SaoUi.title(s)) * 0.5F;
        // Steps by code point so a surrogate pair stays one glyph. The id uses the char index,
        // which stays unique.
        for (int c = 0; c < s.length(); ) {
            final int cp = s.codePointAt(c);
            final Component glyph = SaoUi.title(new String(Character.toChars(cp)));
            final int gw = font.m_92852_(glyph);
            if (cp != ' ') { // Spaces take room but get no plate
                final WhiteSpaceView.Plate letter = new WhiteSpaceView.Plate("cfg.title:" + c,
                        WhiteSpaceView.onSphere(x + 0.5F * gw, TITLE_Y, r), gw + 2, 30);
                letter.kind = 0;
                letter.ref = glyph;
                letter.alpha = a;
                out.add(letter);
            }
            x += gw;
            c += Character.charCount(cp);
        }
        int pieces = 14;
        for (int k = 0; k < pieces; k++) {
            // 14 pieces of 22, centred on 0: their centres run from -143 to 143 and they span -154
            // to 154 at y 139, between the title and the column top.
            float cx = (k + 0.5F - 0.5F * pieces) * 22;
            WhiteSpaceView.Plate piece = new WhiteSpaceView.Plate("cfg.rule:" + k, WhiteSpaceView.onSphere(cx, 139, r), 22, 6);
            piece.kind = 8;
            piece.index = k;
            piece.content = 1.0F;
            piece.alpha = 0.85F * a;
            out.add(piece);
        }
    }

    /** One body row: label + hint on the left, its controls laid out right to left. */
    private static void row(final List<WhiteSpaceView.Plate> out, final Font font, final ConfigPage.Row row,
            final int j, final float y, final int h, final float t, final float a, final boolean live,
            final float now, final float partial) {
        // A row that has not started gets no plate at all, so it can be neither seen nor hit.
        if (t <= 0.0F) return;
        final String id = row.kind() == ConfigPage.Kind.SWITCH ? SWITCH_ID + row.key() : ROW_ID + j;
        final WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, WhiteSpaceView.onSphere(BODY_X + BODY_W * 0.5F, y, 1.88F), BODY_W, h);
        p.kind = row.kind() == ConfigPage.Kind.NOTE ? NOTE : ROW;
        p.ref = row;
        p.pivotX = 0.0F; // it unfolds rightward, off the column's fixed left edge
        // The width grows from 30% to full.
        p.sx = 0.3F + 0.7F * WhiteSpaceRenderer.easeOutCubic(t);
        // Opacity is full at t = 0.4, before the width finishes growing.
        p.alpha = WhiteSpaceRenderer.clamp(t * 2.5F) * a;
        p.interactive = live && row.kind() != ConfigPage.Kind.NOTE;
        p.lift(0.05F * WhiteSpace.spring(id, partial) - WhiteSpaceRenderer.press(id, now));
        out.add(p);

        int right = BODY_W - RIGHT;
        if (row.kind() == ConfigPage.Kind.BOXES) {
            // Laid out right to left from the margin, iterating backwards so the list still reads
            // left to right.
            for (int b = row.boxes().size() - 1; b >= 0; b--) {
                final ConfigPage.Box box = row.boxes().get(b);
                int w = boxWidth(font, box);
                right -= w;
                cell(out, BOX_ID + box.key(), BOX, box, p, right, w, live, partial);
                // Boxes are 8 units apart. controls() adds the same per box, so the label room
                // matches the layout.
                right -= CELL_GAP + 3;
            }
        } else if (row.kind() == ConfigPage.Kind.CHOICE) {
            for (int o = row.options().size() - 1; o >= 0; o--) {
                final ConfigPage.Option option = row.options().get(o);
                int w = font.m_92852_(SaoUi.caption(option.name())) + 16;
                right -= w;
                final WhiteSpaceView.Plate cell = cell(out, OPTION_ID + row.key() + '=' + option.value(), OPTION, option, p, right, w, live, partial);
                cell.index = j;
                // An option is its caption plus 16, with a 3-unit gap (5 / 2 + 1 in integers).
                // That is the 19 per option that controls() counts.
                right -= CELL_GAP / 2 + 1;
            }
        } else if (row.kind() == ConfigPage.Kind.BUTTON) {
            final Component label = SaoUi.caption(Component.m_237115_("gui.rimulib.void.config_again"));
            // Wide enough for both its own name and the word it shows when armed, so arming does
            // not resize it. controls() repeats this sum. The row must have at least one option.
            int w = Math.max(font.m_92852_(SaoUi.caption(row.options().get(0).name())), font.m_92852_(label)) + 20;
            right -= w;
            cell(out, BUTTON_ID + row.key(), BUTTON, row, p, right, w, live, partial);
        }
    }

    /** A box slab's width: its own label plus the field, all measured in the column's units. */
    private static int boxWidth(final Font font, final ConfigPage.Box box) {
        int label = box.name().getString().isEmpty() ? 0 : font.m_92852_(SaoUi.caption(box.name())) + LABEL_GAP;
        return label + (box.words() ? WORDS_W : NUMBER_W);    }

    /** A control slab inside a row, placed in the row's local frame and carried by it. */
    private static WhiteSpaceView.Plate cell(final List<WhiteSpaceView.Plate> out, final String id, final int kind,
            final Object ref, final WhiteSpaceView.Plate row, final int x, final int w, final boolean live, final float partial) {
        // Vertically centred: in a 24-unit row the cell's top is at 5.
        final int y = (row.h - CELL_H) / 2;
        final WhiteSpaceView.Plate p = new WhiteSpaceView.Plate(id, row.point(x + 0.5F * w, y + 0.5F * CELL_H), w, CELL_H);
        p.kind = kind;
        p.ref = ref;
        p.on = row;
        p.onX = x;
        p.onY = y;
        p.alpha = row.alpha;
        p.interactive = live;
        // Sorts just in front of its own row, by its own lift
        final float lift = 0.02F + 0.02F * WhiteSpace.spring(id, partial);
        p.lift(lift);
        p.sortDist = row.centre.distance(WhiteSpaceView.E0) - 0.005F - lift;
        out.add(p);
        return p;
    }

    // -- surface --------------------------------------------------------------------------------

    /** Draws the plate's surface in its local frame. */
    static void draw(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float now, final float partial) {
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
            default -> {}
        }
    }

    private static void drawHead(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p) {
        final float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFBFBFC, a, 1, true);
        SaoUi.plate(g, 3, 0, p.w - 6, 2, WhiteSpace.set(p.index).accent, a, 0, false);

        // The open entry's item, on a disc
        SaoUi.disc(g, 6, 6, 24, 0xFBFBFC, a, 4);
        SaoUi.disc(g, 6, 6, 24, 0xC9CED6, a, 1);
        // The item draw takes no alpha, so the item only appears once the plate is past half.
        if (a > 0.5F) g.m_280480_(WhiteSpace.STACKS.get(p.index), 10, 10);
        if (a > 0.02F) {
            // fit() against the plate's own width
            final Component name = WhiteSpaceRenderer.fit(font,
                    WhiteSpace.STACKS.get(p.index).m_41786_().getString(), p.w - 42, false);
            g.m_280614_(font, name, 36, 14, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawTab(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        boolean picked = p.index == WhiteSpace.section;
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(picked ? 0xFFF4DC : 0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (picked) SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a, 0, false);
        else if (hov > 0.01F) SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);
        if (a > 0.02F) {
            final String name = ((ConfigPage.Section) p.ref).name().getString();
            g.m_280614_(font, WhiteSpaceRenderer.fit(font, name, p.w - 18, false), 10, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    private static void drawBack(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 1, true);
        if (a > 0.02F) {
            chevron(g, 11, p.h / 2, -1, SaoUi.argb(a, 0x8A9099));
            g.m_280614_(font, SaoUi.text(Component.m_237115_("gui.rimulib.void.config_back")),
                    20, 7, SaoUi.argb(a, 0x3B4048), false);
        }
    }

    /** A small pixel chevron pointing along dir. */
    static void chevron(final GuiGraphics g, final int x, final int y, final int dir, final int argb) {
        for (int i = 0; i < 4; i++) { // Arms 4 px out from the tip, stepped so the stroke is even
            // Each step moves one pixel against dir. With dir -1 the arms run right from the tip,
            // so the chevron points left.
            final int cx = x - dir * i;
            g.m_280509_(cx, y - i - 1, cx + 1, y - i, argb);
            g.m_280509_(cx, y + i, cx + 1, y + i + 1, argb);
        }
    }

    private static void drawHeading(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p) {
        if (p.alpha <= 0.02F) return;
        // Heavy, at a little over half size
        final Component name = SaoUi.title(SaoUi.spaced(((ConfigPage.Section) p.ref).name().getString()));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(2.0F, -2.0F, 0.0F);
        g.m_280168_().m_85841_(0.56F, 0.56F, 1.0F);
        WhiteSpaceRenderer.heavy(g, font, name, 0, 9, SaoUi.argb(p.alpha, 0xFFFFFF), 0.5F);
        g.m_280168_().m_85849_();
        SaoUi.line(g, 0, p.h - 1, p.w, 0xDDE2EA, p.alpha, 0);
    }

    private static void drawRow(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final ConfigPage.Row row = (ConfigPage.Row) p.ref;
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01F) SaoUi.plate(g, 0, 3, 3, p.h - 6, WhiteSpace.set(WhiteSpace.open).accent, a * hov, 0, false);

        // Room left for the label: an 8-unit right margin, the controls, then a 6-unit gap. The
        // text starts at 9.
        final int right = p.w - 8 - controls(font, row) - 6;
        if (a > 0.02F) {
            // fit() against the room left of the controls, ending in an ellipsis when too long
            g.m_280614_(font, WhiteSpaceRenderer.fit(font, row.name().getString(), right - 9, false), 9, 5, SaoUi.argb(a, 0x3B4048), false);
            g.m_280614_(font, WhiteSpaceRenderer.fit(font, row.hint().getString(), right - 9, true), 9, 14, SaoUi.argb(a, 0x8A9099), false);
        }

        if (row.kind() == ConfigPage.Kind.SWITCH) {
            final float[] v = knob(row.key());
            final float k = Mth.m_14179_(partial, v[0], v[1]);
            final int trackX = p.w - 8 - 22;
            final int trackY = (p.h - 10) / 2;
            SaoUi.plate(g, trackX, trackY, 22, 10, SaoUi.mix(0xEEF0F3, 0xF4B63F, k), a, 3, true);
            // The 8-unit knob travels 12 units inside the 22-unit track, from trackX + 1 when off
            // to trackX + 13 when on, ending 1 unit short of the edge.
            final int knobX = trackX + 1 + Math.round(12 * k);
            SaoUi.disc(g, knobX, trackY + 1, 8, 0xFBFBFC, a, 4);
            SaoUi.disc(g, knobX, trackY + 1, 8, SaoUi.mix(0xC9CED6, 0xF4B63F, hov), a, 1);
            if (a > 0.02F) {
                boolean set = on(row.key());
                final Component state = SaoUi.caption(Component.m_237115_(set ? "gui.rimulib.void.on" : "gui.rimulib.void.off"));
                g.m_280614_(font, state, trackX - 4 - font.m_92852_(state), trackY + 1, SaoUi.argb(a, set ? 0x3B4048 : 0x8A9099), false);
            }
        }
    }

    /** What a row will draw on its right, measured the way build() will lay it out. */
    private static int controls(final Font font, final ConfigPage.Row row) {
        int w = 0;
        switch (row.kind()) {
            // A fixed 44 is reserved for a switch, whatever the width of its on or off word.
            case SWITCH -> w = 10 + 12 + 12 + 10;
            case BOXES -> { for (final ConfigPage.Box box : row.boxes()) w += boxWidth(font, box) + CELL_GAP + 3; }
            case CHOICE -> { for (final ConfigPage.Option option : row.options()) w += font.m_92852_(SaoUi.caption(option.name())) + 19; }
            case BUTTON -> w = Math.max(font.m_92852_(SaoUi.caption(row.options().get(0).name())),
                    font.m_92852_(SaoUi.caption(Component.m_237115_("gui.rimulib.void.config_again")))) + 20;
            default -> {}
        }
        return w;
    }

    private static void drawBox(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float now, final float partial) {
        final ConfigPage.Box box = (ConfigPage.Box) p.ref;
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        boolean focus = p.id.equals(WhiteSpace.typing);

        int bw = box.words() ? WORDS_W : NUMBER_W;
        // The field is flush right. bx is the label room boxWidth() added, 0 when the box has no
        // name, so no label is drawn then.
        final int bx = p.w - bw;
        // The label sits left of the field, when the plate has room for one
        if (a > 0.02F && bx > 0) {
            g.m_280614_(font, SaoUi.caption(box.name()), 0, 4, SaoUi.argb(a, 0x8A9099), false);
        }
        SaoUi.plate(g, bx, 0, bw, p.h, focus ? 0xFFFFFF : SaoUi.mix(0xEEF0F3, 0xFFFFFF, 0.5F * hov), a, 0, focus);
        // The bottom edge shows focus, or takes the accent on hover
        int edge = focus ? 0xF4B63F : SaoUi.mix(0xC9CED6, WhiteSpace.set(WhiteSpace.open).accent, hov);
        SaoUi.plate(g, bx, p.h - 2, bw, 2, edge, a, 0, false);
        if (a <= 0.02F) return;

        final String shown = focus ? WhiteSpace.DRAFTS.getOrDefault(p.id, "") : WhiteSpace.page.value(box.key());
        final int tx = bx + 4;
        // With no stored value, nothing is drawn inside the field.
        if (shown == null) return;
        if (shown.isEmpty() && !focus) {
            final Component empty = SaoUi.caption(box.empty());
            g.m_280614_(font, empty, tx, 4, SaoUi.argb(a, 0xB5BAC2), false);
            return;
        }
        final Component text = SaoUi.caption(tail(font, shown, bw - 9)); // Keeps the end in view: that is what you were typing
        final int tw = font.m_92852_(text);
        if (focus && WhiteSpace.typedFresh && !shown.isEmpty()) { // Freshly clicked: the whole value is selected
            SaoUi.plate(g, tx - 1, 2, tw + 2, p.h - 4, 0xFFF4DC, a, 0, false);
        }
        g.m_280614_(font, text, tx, 4, SaoUi.argb(a, 0x3B4048), false);
        // The caret flips every 6 clock units.
        if (focus && (int) (now / 6.0F) % 2 == 0) { // Blinking caret
            g.m_280509_(tx + tw, 2, tx + tw + 1, p.h - 3, SaoUi.argb(a, 0x3B4048));
        }
    }

    /** The longest tail of s that fits in max pixels, keeping at least one character. */
    private static String tail(final Font font, final String s, final int max) {
        String t = s;
        while (t.length() > 1 && font.m_92852_(SaoUi.caption(t)) > max) t = t.substring(1);
        return t;
    }

    private static void drawOption(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final ConfigPage.Option option = (ConfigPage.Option) p.ref;
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        // The key is read as in click(): between the prefix and the last '='.
        final String key = p.id.substring(OPTION_ID.length(), p.id.lastIndexOf('='));
        boolean picked = option.value().equals(WhiteSpace.page.value(key));
        SaoUi.plate(g, 0, 0, p.w, p.h, picked ? 0xF4B63F : SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), a, 3, !picked);
        if (a > 0.02F) {
            final Component name = SaoUi.caption(option.name());
            g.m_280614_(font, name, (p.w - font.m_92852_(name)) / 2, 4, SaoUi.argb(a, picked ? 0x3B4048 : 0x8A9099), false);
        }
    }

    private static void drawButton(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final ConfigPage.Row row = (ConfigPage.Row) p.ref;
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        boolean armed = p.id.equals(WhiteSpace.armed);
        final int fill = armed ? WARN : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1, p.w, p.h, 0x1A2230, (0.08F + 0.1F * hov) * a, 3, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, fill, a, 3, !armed);
        if (a > 0.02F) {
            final Component word = SaoUi.caption(armed
                    ? Component.m_237115_("gui.rimulib.void.config_again")
                    : row.options().get(0).name());
            g.m_280614_(font, word, (p.w - font.m_92852_(word)) / 2, 4,
                    SaoUi.argb(a, armed ? 0xFFFFFF : 0x3B4048), false);
        }
    }

    private static void drawNote(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p) {
        final ConfigPage.Row row = (ConfigPage.Row) p.ref;
        final float a = p.alpha;
        SaoUi.shadow(g, 0, 3, p.w, p.h, 0x1A2230, 0.14F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, 0xFFF3F3, a, 1, true);
        SaoUi.plate(g, 0, 3, 3, p.h - 6, WARN, a, 0, false);
        if (a <= 0.02F) return;
        int y = 5;
        // Wrapped to the plate's width, cut off where the plate ends
        for (final FormattedCharSequence line : font.m_92923_(SaoUi.caption(row.name()), p.w - 18)) {
            // With NOTE_H 34 the lines land at 5, 14 and 23. The next one, at 32, is past 26, so a
            // note shows at most three lines.
            if (y > p.h - 8) break;
            g.m_280649_(font, line, 10, y, SaoUi.argb(a, 0x3B4048), false);
            y += 9;
        }
    }

    /** The hint line: the arm warning, a page note, the typing prompt, or the hovered row's hint. */
    static void drawHint(final GuiGraphics g, final Font font, final int width, final int height, final float scale) {
        final ConfigPage.Note note = WhiteSpace.page.note();
        int color = 0x3B4048;
        Component hint;
        // Priority: an armed button under the cursor, then a page note under NOTE_MS old, then the
        // typing prompt, the hovered row's help, and last the default.
        if (WhiteSpace.hovered != null && WhiteSpace.hovered.equals(WhiteSpace.armed)) {
            hint = Component.m_237115_("gui.rimulib.void.config_again_hint");
            color = WARN;
        } else if (note != null && System.currentTimeMillis() - note.at() < NOTE_MS) {
            hint = note.text();
            color = note.refused() ? WARN : 0x2E9E5B;
        } else if (WhiteSpace.typing != null) {
            final ConfigPage.Box box = box(WhiteSpace.typing);
            hint = Component.m_237115_(box != null && box.words()
                    ? "gui.rimulib.void.config_type_words" : "gui.rimulib.void.config_type_number");
        } else if (hint(WhiteSpace.hovered) != null) {
            hint = hint(WhiteSpace.hovered);
        } else {
            hint = Component.m_237115_("gui.rimulib.void.config_hint");
            color = 0x8A9099;
        }
        WhiteSpaceRenderer.footLine(g, font, SaoUi.screenCaption(hint, scale), width, height, color, 1.0F);
    }

    /** The hovered plate's row help, or its hint if it has one. */
    private static Component hint(final String id) {
        if (id == null || !id.startsWith("cfg.")) return null;
        final WhiteSpaceView.Plate p = WhiteSpaceRenderer.plate(id);          // An on* cell answers for its row
        final WhiteSpaceView.Plate row = p == null ? null : p.on != null ? p.on : p; // The heading and the credit have no row: nothing owns them
        if (row == null || !(row.ref instanceof ConfigPage.Row r)) return null;
        // help wins over hint. An empty hint gives null, so the default line shows instead.
        return r.help() != null ? r.help() : r.hint().getString().isEmpty() ? null : r.hint();
    }

    /** Draws the button that opens this page. */
    static void drawConfigButton(final GuiGraphics g, final Font font, final WhiteSpaceView.Plate p, final float partial) {
        final float a = p.alpha;
        final float hov = WhiteSpace.spring(p.id, partial);
        SaoUi.shadow(g, 0, 2, p.w, p.h, 0x1A2230, 0.12F * a, 1, false);
        SaoUi.plate(g, 0, 0, p.w, p.h, SaoUi.mix(0xFBFBFC, 0xFFFFFF, hov), a, 1, true);
        if (hov > 0.01F) SaoUi.plate(g, 0, 3, 3, p.h - 6, 0xF4B63F, a * hov, 0, false);
        if (a <= 0.02F) return;
        // Three slider lines, each with a knob
        final int ink = SaoUi.argb(a, 0x8A9099);
        // Three 1-unit lines at y 5, 8 and 11, from x 8 to 16. The 2 by 3 knobs below sit at x 10,
        // 13 and 9.
        g.m_280509_(8, 5, 16, 6, ink);
        g.m_280509_(8, 8, 16, 9, ink);
        g.m_280509_(8, 11, 16, 12, ink);
        g.m_280509_(10, 4, 12, 7, ink);
        g.m_280509_(13, 7, 15, 10, ink);
        g.m_280509_(9, 10, 11, 13, ink);
        g.m_280614_(font, SaoUi.caption(Component.m_237115_("gui.rimulib.void.configuration")), 20, 5, SaoUi.argb(a, 0x3B4048), false);
        chevron(g, p.w - 9, p.h / 2, 1, ink); // Where it leads
    }
}
