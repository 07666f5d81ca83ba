package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.RimuSounds;
import cyou.rimuru.rimulib.client.ui.SaoUi;
import cyou.rimuru.rimulib.math.Recolor;
import cyou.rimuru.rimulib.skill.Skill;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * <b>The in-world colour picker.</b>
 *
 * <p>A chip on a skill's row opens a card that grows out of the chip and settles on the chamber sphere.
 * It holds a saturation/value square, a hue strip, preset swatches, a hex field and DEFAULT/DONE buttons.
 * The chosen colour is bound to the one skill the card was opened from; closing the card binds any
 * colour still held and lets the card shrink away.
 */
final class WhiteSpaceColor {

    /** The first of the picker's plate kinds. */
    static final int FIRST = 60;

    // plate kinds, handled below
    private static final int CHIP = 60;
    private static final int CARD = 61;
    private static final int SQUARE = 62;
    private static final int STRIP = 63;
    private static final int SWATCH = 64;
    private static final int HEX_BOX = 65;
    private static final int BUTTON = 66;

    // -- ids -------------------------------------------------------------------------------------
    static final String CHIP_ID = "color.chip:";
    static final String CARD_ID = "color";
    static final String SQUARE_ID = "color:square";
    static final String STRIP_ID = "color:strip";
    static final String SWATCH_ID = "color:swatch:";
    static final String HEX = "color:hex";
    static final String DEFAULT_ID = "color:default";
    static final String DONE_ID = "color:done";

    // -- geometry, in plate pixels -----------------------------------------------------------------
    static final int CHIP_SIZE = 12;
    static final int CHIP_GAP = 3;
    static final int CHIP_ROOM = 17;

    private static final int CARD_W = 196;
    private static final int CARD_H = 152;
    private static final int SQ_X = 10, SQ_Y = 26, SQ_W = 120, SQ_H = 64;
    private static final int STRIP_Y = 96, STRIP_H = 8;
    private static final int SW_X = 142, SW_Y = 26, SW_D = 12, SW_PITCH = 15;
    private static final int HEX_X = 10, HEX_Y = 112, HEX_W = 74, HEX_H = 13;
    private static final int PILL_W = 58, PILL_H = 16, PILL_Y = 127;

    private static final int OPEN_TICKS = 8;
    private static final int CLOSE_TICKS = 5;

    private static final int WARN = 0xE5484D; // a malformed draft

    // -- state -----------------------------------------------------------------------------------
    /** The constellation whose card is open, or {@code null}. */
    static Skill skill;

    private static Vector3f from;            // where the card grew out of, on the chamber sphere
    /**
     * Starting far in the past makes the animations read as finished and, for any clock of -70 or
     * more, the warning as expired.
     */
    private static float openedAt = -100F;
    private static float closedAt = -100F;
    private static Skill closing;            // the skill whose card is breaking away
    private static float hue, sat, val;      // the picker's handles (HSV), seeded from the skill
    /**
     * -1 works as the idle marker because every RGB colour is 0 or more.
     */
    private static int held = -1;            // a dragged colour, not yet bound, -1 when idle
    static String dragging;                  // the id of the handle being pulled
    private static String draft = "";        // the hex being typed
    private static float refusedAt = -100F;  // last malformed draft, for the warning

    private WhiteSpaceColor() {}

    static boolean isOpen()           { return skill != null; }
    static boolean isChip(String id)  { return id != null && id.startsWith(CHIP_ID); }

    /** A plate kind the picker's card owns. */
    static boolean popup(int kind)    { return kind >= CARD && kind <= BUTTON; }

    static int layer(int kind, int popupLayer) {
        // Chips always sit on layer 2, and every card part shares the popup's layer.
        return kind == CHIP ? 2 : popupLayer;
    }

    /** 0 shut, 1 wide open. */
    static float amount(float now) {
        // Opening runs 0 to 1 over OPEN_TICKS and closing runs 1 to 0 over CLOSE_TICKS. For
        // example, 4 ticks after opening gives 0.5, and 2 ticks after closing gives 0.6.
        if (skill != null) return WhiteSpaceRenderer.clamp((now - openedAt) / OPEN_TICKS);
        if (closing != null) return 1F - WhiteSpaceRenderer.clamp((now - closedAt) / CLOSE_TICKS);
        return 0F;
    }

    /** Drops the picker at once, binding any held colour first. */
    static void reset() {
        // This must run before skill is cleared, because save() only binds while skill is
        // non-null; otherwise a held colour would be lost.
        save();
        skill = null;
        closing = null;
        dragging = null;
        draft = "";
    }

    static void tick(float now) {
        // Once the shrink is over, closing is dropped and amount() returns 0.
        if (closing != null && now - closedAt >= CLOSE_TICKS) closing = null;
    }

    private static int current() {
        // A colour held by a drag takes precedence over the bound one.
        return held >= 0 ? held : SkillColors.of(skill);
    }

    // -- open / close ----------------------------------------------------------------------------

    private static void open(Skill next, Vector3f origin) {
        skill = next;
        closing = null;
        // Without a chip plate, the card grows from the front of the sphere.
        from = origin != null ? origin : WhiteSpaceView.onSphere(0, 0, 1.62F);
        openedAt = WhiteSpace.clock;
        held = -1;
        dragging = null;
        draft = "";
        float[] hsv = Recolor.hsv(SkillColors.of(next));
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        WhiteSpace.info = null;
        WhiteSpace.play(RimuSounds.WS_OPEN, 1.2F, 0.4F);
    }

    static void close() {
        if (skill == null) return;
        // Bind first, while skill still names the card's owner.
        save();
        // Typing into the hex field ends with the card.
        if (HEX.equals(WhiteSpace.typing)) WhiteSpace.typing = null;
        // The skill is kept in closing so build() can keep drawing the shrinking card after skill
        // is cleared.
        closing = skill;
        closedAt = WhiteSpace.clock;
        skill = null;
        dragging = null;
        WhiteSpace.play(RimuSounds.WS_BIND, 0.9F, 0.3F);
    }

    /** Bind the held colour to its skill. */
    private static void save() {
        // held is reset even when nothing was bound.
        if (skill != null && held >= 0) SkillColors.set(skill, held);
        held = -1;
    }

    /** Pick a colour. With {@code keep} it is bound at once; otherwise it is only held. */
    private static void pick(int rgb, boolean keep) {
        float[] hsv = Recolor.hsv(rgb);
        // Greys have no hue, so the hue handle stays where the player left it.
        if (hsv[1] > 0.001F && hsv[2] > 0.001F) hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        if (keep) {
            // Clearing held makes current() read the colour just bound.
            held = -1;
            SkillColors.set(skill, rgb);
        } else {
            held = rgb;
        }
    }

    // -- input -----------------------------------------------------------------------------------

    /**
     * Handles a click on the void screen.
     *
     * @param local a handle's pixel inside its plate, or {@code null} for any other click
     * @return {@code true} if the picker took the click
     */
    static boolean click(String id, Vector2f local) {
        if (isChip(id)) {
            // A chip click is consumed even when its skill is unknown or has no picker; the card
            // then stays as it was.
            Skill target = WhiteSpace.skillOf(id.substring(CHIP_ID.length()));
            if (target != null && target.colorPicker()) {
                WhiteSpaceView.Plate chip = WhiteSpaceRenderer.plate(id);
                // The centre is copied so later changes to the chip plate do not move the origin.
                open(target, chip == null ? null : new Vector3f(chip.centre));
            }
            return true;
        }
        // With no card open, every other click goes back to the chamber.
        if (skill == null) return false;

        // Clicking anywhere but the hex field commits what was typed into it.
        if (HEX.equals(WhiteSpace.typing) && !HEX.equals(id)) commitHex(false);

        // A null id is a click away from any plate, which closes the card like DONE.
        if (id == null || DONE_ID.equals(id)) {
            close();
            return true;
        }
        if (SQUARE_ID.equals(id) || STRIP_ID.equals(id)) {
            dragging = id;
            drag(local);
            WhiteSpace.play(RimuSounds.WS_BIND, 1.3F, 0.3F);
            return true;
        }
        if (id.startsWith(SWATCH_ID)) {
            // A non-numeric suffix would make parseInt throw. The clamp keeps an out-of-range
            // index inside PRESETS.
            int i = Mth.clamp(Integer.parseInt(id.substring(SWATCH_ID.length())), 0, SkillColors.PRESETS.length - 1);
            pick(SkillColors.PRESETS[i], true); // single pick -> bind immediately
            WhiteSpace.play(RimuSounds.WS_BOUND, 1.1F + 0.03F * i, 0.35F);
            return true;
        }
        if (DEFAULT_ID.equals(id)) {
            // Masking drops the top byte so the value compares equal with stored RGB colours.
            pick(skill.color() & 0xFFFFFF, true);
            WhiteSpace.play(RimuSounds.WS_BOUND, 0.9F, 0.4F);
            return true;
        }
        if (HEX.equals(id)) {
            WhiteSpace.typing = HEX;
            draft = "";
            WhiteSpace.play(RimuSounds.WS_BIND, 1.3F, 0.3F);
            return true;
        }
        // Any other click on the open card is swallowed so it does not reach the chamber.
        return true;
    }

    /** Follow the cursor with a handle. */
    static void drag(Vector2f local) {
        if (dragging == null || skill == null || local == null) return;
        int before = current();
        if (SQUARE_ID.equals(dragging)) {
            // local is in plate pixels. For example, x 60 of 120 gives saturation 0.5, and y 0
            // gives value 1.
            sat = WhiteSpaceRenderer.clamp(local.x / SQ_W);
            val = WhiteSpaceRenderer.clamp(1F - local.y / SQ_H);
        } else {
            // The strip shares SQ_W, so the same scale applies. The factor keeps hue just under 1
            // at the right edge.
            hue = WhiteSpaceRenderer.clamp(local.x / SQ_W) * 0.9999F;
        }
        held = Recolor.hsv(hue, sat, val);
        // movedAt is only touched when the colour actually changes.
        if (held != before) WhiteSpace.movedAt = WhiteSpace.clock;
    }

    static boolean release() {
        if (dragging == null) return false;
        dragging = null;
        // Releasing a handle binds whatever the drag left held.
        save();
        WhiteSpace.play(RimuSounds.WS_BOUND, 1.2F, 0.3F);
        return true;
    }

    // -- hex entry -------------------------------------------------------------------------------

    static void typeKey(int keyCode, boolean escape) {
        if (escape) {
            WhiteSpace.typing = null;
            draft = "";
            return;
        }
        // ENTER or KP_ENTER commits the draft.
        if (keyCode == 40 || keyCode == 88) commitHex(true);
        else if (keyCode == 42 && !draft.isEmpty()) {
            draft = draft.substring(0, draft.length() - 1);
            WhiteSpace.typed();
        } else if (keyCode == 76) { // DEL clears the line
            draft = "";
            WhiteSpace.typed();
        }
    }

    static void type(int codePoint) {
        boolean hex = codePoint >= '0' && codePoint <= '9'
                || codePoint >= 'a' && codePoint <= 'f'
                || codePoint >= 'A' && codePoint <= 'F';
        // Anything but a hex digit is ignored, and the draft stops at 6 digits.
        if (!hex || draft.length() >= 6) return;
        // Case is mapped with Locale.ROOT so the result does not depend on the player's locale.
        draft = draft + Character.toString(codePoint).toUpperCase(Locale.ROOT);
        WhiteSpace.typed();
    }

    private static void commitHex(boolean loud) {
        // An empty draft just leaves typing mode, without binding anything.
        if (draft.isEmpty()) {
            WhiteSpace.typing = null;
            return;
        }
        int rgb = Recolor.parse(draft);
        // A negative result marks a draft Recolor.parse refused.
        if (rgb >= 0) {
            pick(rgb, true);
            draft = "";
            WhiteSpace.typing = null;
            WhiteSpace.play(RimuSounds.WS_BOUND, 1.2F, 0.4F);
        } else if (loud) {
            // Refuse the malformed draft and keep it for correction.
            refusedAt = WhiteSpace.clock;
            WhiteSpace.play(RimuSounds.WS_DENY, 1.0F, 0.35F);
        } else {
            // Quietly drop a malformed draft.
            draft = "";
            WhiteSpace.typing = null;
        }
    }

    // -- building --------------------------------------------------------------------------------

    /** One of the row's chips; {@code x} is a pixel on the row. */
    static void chip(List<WhiteSpaceView.Plate> out, WhiteSpaceView.Plate row, Skill skill, int x, float partial) {
        // A click strips CHIP_ID back off this id to look the skill up again.
        String id = CHIP_ID + skill.id();
        WhiteSpaceView.Plate chip =
                new WhiteSpaceView.Plate(id, row.point(x + CHIP_SIZE * 0.5F, row.h * 0.5F), CHIP_SIZE, CHIP_SIZE);
        chip.kind = CHIP;
        chip.ref = skill;
        chip.on = row;
        chip.onX = x;
        // This centres the chip vertically: on a row 20 high, onY is 4.
        chip.onY = (row.h - CHIP_SIZE) * 0.5F;
        chip.round = true;
        chip.alpha = row.alpha;
        // Chips go inert while a card is open.
        chip.interactive = row.interactive && !isOpen();

        float hov = WhiteSpace.spring(id, partial);
        chip.lift(0.02F + 0.10F * hov);
        chip.sx = chip.sy = 1F + 0.2F * hov;
        out.add(chip);
    }

    /**
     * The card: opening out of the spot you clicked into its resting place, or shrinking back
     * towards it as it closes.
     */
    static void build(List<WhiteSpaceView.Plate> out, float anchorY, float now, float ga, float fold, float partial) {
        Skill active = skill != null ? skill : closing;
        if (active == null) return;
        boolean opening = skill != null;
        float progress = opening
                ? WhiteSpaceRenderer.clamp((now - openedAt) / OPEN_TICKS)
                : 1F - WhiteSpaceRenderer.clamp((now - closedAt) / CLOSE_TICKS);
        // fold scales the whole animation down, and at fold 1 nothing is built.
        progress *= 1F - fold;
        if (progress <= 0F) return;

        Vector3f anchor = WhiteSpaceView.onSphere(0, anchorY, 1.62F);
        // easeOutBack overshoots and then settles when opening, while closing eases without
        // overshoot.
        Vector3f centre = new Vector3f(from).lerp(anchor,
                opening ? WhiteSpaceRenderer.easeOutBack(progress) : WhiteSpaceRenderer.easeOutCubic(progress));

        WhiteSpaceView.Plate card = new WhiteSpaceView.Plate(
                opening ? CARD_ID : "color:closing", centre, CARD_W, CARD_H);
        card.kind = CARD;
        card.ref = active;
        float ease = WhiteSpaceRenderer.easeOutCubic(progress);
        // These start factors equal CHIP_SIZE / CARD_W (12 / 196) and CHIP_SIZE / CARD_H (12 /
        // 152), so at progress 0 the card is exactly chip-sized.
        card.sx = Mth.lerp(ease, 0.06122449F, 1F);  // it grows out of the chip
        card.sy = Mth.lerp(ease, 0.078947365F, 1F);
        // Alpha is already full at one third of the progress.
        card.alpha = WhiteSpaceRenderer.clamp(progress * 3F) * ga;
        // The parts fade in once the card has mostly landed; on close they follow the card's fade.
        card.content = opening ? WhiteSpaceRenderer.clamp((now - openedAt - 4F) / 3F) : card.alpha;
        // Only an opening card that has nearly landed takes clicks, and its parts inherit this.
        card.interactive = opening && progress > 0.9F;
        out.add(card);
        // A closing card is drawn bare, without its parts.
        if (!opening || card.content <= 0F) return;

        part(out, card, SQUARE_ID, SQUARE, SQ_X, SQ_Y, SQ_W, SQ_H, partial, now);
        part(out, card, STRIP_ID, STRIP, SQ_X, STRIP_Y, SQ_W, STRIP_H, partial, now);
        for (int i = 0; i < SkillColors.PRESETS.length; i++) {
            WhiteSpaceView.Plate swatch = part(out, card, SWATCH_ID + i, SWATCH,
                    SW_X + (i % 3) * SW_PITCH, SW_Y + (i / 3) * SW_PITCH, SW_D, SW_D, partial, now);
            swatch.round = true;
            swatch.index = i;
        }
        part(out, card, HEX, HEX_BOX, HEX_X, HEX_Y, HEX_W, HEX_H, partial, now);
        part(out, card, DEFAULT_ID, BUTTON, SQ_X + 56, PILL_Y, PILL_W, PILL_H, partial, now);
        // DEFAULT starts at x 66 and DONE at x 128. DONE ends at 186, leaving the same 10-pixel
        // margin as SQ_X.
        part(out, card, DONE_ID, BUTTON, SQ_X + 118, PILL_Y, PILL_W, PILL_H, partial, now);
    }

    /** A child of the card, laid under its pixels and anchored to them. */
    private static WhiteSpaceView.Plate part(List<WhiteSpaceView.Plate> out, WhiteSpaceView.Plate card,
                                             String id, int kind, int x, int y, int w, int h,
                                             float partial, float now) {
        WhiteSpaceView.Plate plate = new WhiteSpaceView.Plate(
                id, card.point(x + w * 0.5F, y + h * 0.5F), w, h);
        plate.kind = kind;
        plate.ref = card.ref;
        plate.on = card;
        plate.onX = x;
        plate.onY = y;
        plate.alpha = card.alpha * card.content;
        plate.interactive = card.interactive;

        float hov = WhiteSpace.spring(id, partial);
        // Hovering lifts the part, pressing sinks it.
        float lift = 0.006F + 0.020F * hov - WhiteSpaceRenderer.press(id, now);
        plate.lift(lift);
        // Sorted just in front of the card.
        plate.sortDist = card.centre.distance(WhiteSpaceView.E0) - 0.005F - lift;
        out.add(plate);
        return plate;
    }

    // -- drawing ---------------------------------------------------------------------------------

    static void draw(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate plate, float partial) {
        switch (plate.kind) {
            case CHIP -> drawChip(g, plate, partial);
            case CARD -> drawCard(g, font, plate);
            case SQUARE -> drawSquare(g, plate);
            case STRIP -> drawStrip(g, plate);
            case SWATCH -> drawSwatch(g, plate, partial);
            case HEX_BOX -> drawHex(g, font, plate, partial);
            case BUTTON -> drawButton(g, font, plate, partial);
            default -> {
            }
        }
    }

    private static void drawChip(GuiGraphicsExtractor g, WhiteSpaceView.Plate plate, float partial) {
        Skill skill = (Skill) plate.ref;
        float alpha = plate.alpha;
        float hov = WhiteSpace.spring(plate.id, partial);
        SaoUi.shadow(g, 0, 1, plate.w, plate.h, 0x1A2230, 0.14F * alpha, 3, false);
        SaoUi.disc(g, 0, 0, plate.w, 0xFBFBFC, alpha, 4);
        // The skill's colour, inside the ring.
        SaoUi.disc(g, 2, 2, plate.w - 4, SkillColors.of(skill), alpha, 0);
        SaoUi.disc(g, 0, 0, plate.w, SaoUi.mix(0xC9CED6, 0xF4B63F, hov), alpha, hov > 0.5F ? 3 : 1);
    }

    private static void drawCard(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate plate) {
        Skill skill = (Skill) plate.ref;
        float alpha = plate.alpha;
        SaoUi.shadow(g, 0, 4, plate.w, plate.h, 0x1A2230, 0.22F * alpha, 2, true);
        SaoUi.plate(g, 0, 0, plate.w, plate.h, 0xFBFBFC, alpha, 2, true);
        if (plate.content <= 0.02F) return;

        float ta = alpha * plate.content;
        // Only the card of the open skill shows an unbound held colour.
        int rgb = skill == WhiteSpaceColor.skill ? current() : SkillColors.of(skill);
        SaoUi.plate(g, 0, 4, 3, 14, rgb, ta, 0, false); // accent bar

        Component title = SaoUi.text(Component.translatable("gui.rimulib.void.color", skill.title()));
        g.text(font, WhiteSpaceRenderer.fit(font, title.getString(), plate.w - 60, false),
                10, 8, SaoUi.argb(ta, 0x3B4048), false);

        // Two-tone swatch: the skill's default colour beside the colour being made.
        int bx = plate.w - 52;
        SaoUi.plate(g, bx, 7, 21, 11, skill.color() & 0xFFFFFF, ta, 0, false);
        SaoUi.plate(g, bx + 21, 7, 21, 11, rgb, ta, 0, false);
        g.outline(bx, 7, 42, 11, SaoUi.argb(0.5F * ta, 0xC9CED6));

        g.fill(10, 20, plate.w - 10, 21, SaoUi.argb(0.35F * ta, 0xC9CED6));
    }

    /** Saturation runs left to right and value top to bottom, at the current hue. */
    private static void drawSquare(GuiGraphicsExtractor g, WhiteSpaceView.Plate plate) {
        float alpha = plate.alpha;
        if (alpha <= 0.02F) return;

        // Four little columns to the pixel, so the square reads smooth. Drawn at quarter width and
        // scaled back.
        int cols = plate.w * 4;
        g.pose().pushMatrix();
        g.pose().scale(0.25F, 1F);
        for (int i = 0; i < cols; i++) {
            // Dividing by cols - 1 lets the last column reach full saturation.
            int top = Recolor.hsv(hue, (float) i / (cols - 1), 1F);
            g.fillGradient(i, 0, i + 1, plate.h, SaoUi.argb(alpha, top), SaoUi.argb(alpha, 0x000000));
        }
        g.pose().popMatrix();
        g.outline(0, 0, plate.w, plate.h, SaoUi.argb(0.6F * alpha, 0xC9CED6));

        // The handle, which has to be findable against any of the ramp including dead black.
        int x = Math.round(sat * plate.w);
        int y = Math.round((1F - val) * plate.h);
        // Low value, or low saturation with moderate value, gives a dark background, so the handle
        // is drawn white there.
        boolean dark = val < 0.55F || sat < 0.3F && val < 0.8F;
        SaoUi.disc(g, x - 4, y - 4, 9, dark ? 0xFFFFFF : 0x3B4048, alpha,
                dragging != null && dragging.equals(plate.id) ? 3 : 1);
    }

    private static void drawStrip(GuiGraphicsExtractor g, WhiteSpaceView.Plate plate) {
        float alpha = plate.alpha;
        if (alpha <= 0.02F) return;

        int cols = plate.w * 4;
        g.pose().pushMatrix();
        g.pose().scale(0.25F, 1F);
        for (int i = 0; i < cols; i++) {
            // Dividing by cols keeps hue below 1 in the last column.
            g.fill(i, 0, i + 1, plate.h, SaoUi.argb(alpha, Recolor.hsv((float) i / cols, 1F, 1F)));
        }
        g.pose().popMatrix();
        g.outline(0, 0, plate.w, plate.h, SaoUi.argb(0.6F * alpha, 0xC9CED6));

        int x = Math.round(hue * plate.w);
        boolean dragged = STRIP_ID.equals(dragging);
        SaoUi.plate(g, x - 2, -2, 5, plate.h + 4, 0xFBFBFC, alpha, 0, true);
        SaoUi.plate(g, x - 1, -1, 3, plate.h + 2, Recolor.hsv(hue, 1F, 1F), alpha, 0, false);
        if (dragged) g.outline(x - 3, -3, 7, plate.h + 6, SaoUi.argb(alpha, 0xF4B63F));
    }

    private static void drawSwatch(GuiGraphicsExtractor g, WhiteSpaceView.Plate plate, float partial) {
        float alpha = plate.alpha;
        int rgb = SkillColors.PRESETS[plate.index];
        float hov = WhiteSpace.spring(plate.id, partial);
        boolean on = current() == rgb;

        SaoUi.shadow(g, 0, 1, plate.w, plate.h, 0x1A2230, 0.12F * alpha, 3, false);
        SaoUi.disc(g, 0, 0, plate.w, rgb, alpha, 0);
        // The selected swatch gets a thick accent ring.
        SaoUi.disc(g, 0, 0, plate.w, on ? 0xF4B63F : SaoUi.mix(0xC9CED6, 0x3B4048, hov), alpha, on || hov > 0.5F ? 3 : 1);
    }

    private static void drawHex(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate plate, float partial) {
        float alpha = plate.alpha;
        float now = WhiteSpace.clock + partial;
        float hov = WhiteSpace.spring(plate.id, partial);
        boolean focus = HEX.equals(WhiteSpace.typing);
        // The warning shows for 30 ticks after a refusal.
        boolean bad = now - refusedAt < 30F;

        SaoUi.plate(g, 0, 0, plate.w, plate.h, focus ? 0xFFFFFF : SaoUi.mix(0xEEF0F3, 0xFFFFFF, hov), alpha, 0, true);
        int edge = bad ? WARN : focus ? 0xF4B63F : SaoUi.mix(0xC9CED6, current(), hov);
        g.fill(1, plate.h - 2, plate.w - 1, plate.h - 1, SaoUi.argb(alpha, edge));
        if (alpha <= 0.02F) return;

        String shown = focus ? draft : Recolor.hex(current());
        Component text = SaoUi.caption("# " + shown);
        g.text(font, text, 4, 2, SaoUi.argb(alpha, bad ? WARN : focus && draft.isEmpty() ? 0xB5BAC2 : 0x3B4048), false);
        // The caret blinks 6 ticks on and 6 ticks off.
        if (focus && (int) (now / 6F) % 2 == 0) {
            int cx = 4 + font.width(text);
            g.fill(cx, 1, cx + 1, plate.h - 3, SaoUi.argb(alpha, 0x3B4048));
        }
    }

    private static void drawButton(GuiGraphicsExtractor g, Font font, WhiteSpaceView.Plate plate, float partial) {
        float alpha = plate.alpha;
        float hov = WhiteSpace.spring(plate.id, partial);
        boolean done = DONE_ID.equals(plate.id);
        // DEFAULT is greyed out while the colour already is the default.
        boolean off = !done && skill != null && current() == (skill.color() & 0xFFFFFF);

        int fill = done
                ? SaoUi.mix(0xF4B63F, 0xFFD27A, hov)
                : off ? 0xEEF0F3 : SaoUi.mix(0xFBFBFC, 0xFFF4DC, hov);
        SaoUi.shadow(g, 0, 1 + Math.round(2F * hov), plate.w, plate.h, 0x1A2230, (0.10F + 0.12F * hov) * alpha, 3, false);
        SaoUi.plate(g, 0, 0, plate.w, plate.h, fill, alpha, 3, true);
        if (alpha <= 0.02F) return;

        Component word = SaoUi.caption(Component.translatable(
                done ? "gui.rimulib.void.color_done" : "gui.rimulib.void.color_default"));
        g.text(font, word, (plate.w - font.width(word)) / 2, 5,
                SaoUi.argb(alpha, off ? 0xB5BAC2 : 0x3B4048), false);
    }

    // -- description bar -------------------------------------------------------------------------

    /** The line the picker asks the chamber to show, or {@code null} when it has nothing to say. */
    static Component hint(String hovered) {
        if (skill != null) {
            return Component.translatable(HEX.equals(WhiteSpace.typing)
                    ? "gui.rimulib.void.color_hex_hint" : "gui.rimulib.void.color_hint");
        }
        if (isChip(hovered)) {
            Skill skill = WhiteSpace.skillOf(hovered.substring(CHIP_ID.length()));
            return skill == null ? null : Component.translatable("gui.rimulib.void.color_chip_hint", skill.title());
        }
        return null;
    }
}
