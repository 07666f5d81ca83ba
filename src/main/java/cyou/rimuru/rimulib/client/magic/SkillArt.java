package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * pixel painting for skill cards: the skill art, recharge shade, key caps and small decorations.
 *
 * <p>All tints take packed {@code 0xRRGGBB} and fold the alpha into the top byte here.
 */
public final class SkillArt {

    /** skill art size. */
    public static final int ART_W = 64;
    public static final int ART_H = 32;

    public static final int CLASH = 0xFF5A5A;

    private SkillArt() {}

    /** packed {@code 0xRRGGBB} rgb at the given alpha (clamped). */
    public static int argb(int alpha, int rgb) {
        // clamping before the shift keeps a stray alpha out of the rgb bits: argb(300, 0x123456)
        // is 0xFF123456.
        return Math.max(0, Math.min(255, alpha)) << 24 | (rgb & 0xFFFFFF);
    }

    /** the skill's art at full size, dimmed while it recharges. */
    public static void art(GuiGraphicsExtractor graphics, SkillSet set, Skill skill, int x, int y) {
        boolean ready = ClientSkills.remaining(skill) <= 0;
        // the grey tint darkens the art while any recharge is left.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, set.art(skill), x, y, ART_W, ART_H,
                ready ? 0xFFFFFFFF : 0xFF7A7480);
    }

    /** the skill's art stretched to {@code w x h} at flat {@code opacity}. */
    public static void card(GuiGraphicsExtractor graphics, SkillSet set, Skill skill, int x, int y, int w, int h,
            float opacity) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, set.art(skill), x, y, w, h,
                argb(Math.round(opacity * 255), 0xFFFFFF));
    }

    /** the recharge shade (see {@link ClientSkills#recharging}) and the seconds left. */
    public static void recharge(GuiGraphicsExtractor graphics, Font font, Skill skill, int x, int y) {
        int left = ClientSkills.remaining(skill);
        if (left <= 0) {
            return;
        }
        // at least one row, so a nearly finished recharge still shows: a quarter of 32 rows gives
        // 8.
        int shade = Math.max(1, Math.round(ART_H * ClientSkills.recharging(skill)));
        graphics.fill(x, y + ART_H - shade, x + ART_W, y + ART_H, 0x9A05020A);
        // a one-pixel edge in the skill's tint along the top of the shade.
        graphics.fill(x, y + ART_H - shade, x + ART_W, y + ART_H - shade + 1, argb(192, SkillColors.of(skill)));
        // ticks to whole seconds, rounded up at 20 ticks a second: 21 ticks show 2s, 20 show 1s.
        String wait = (left + 19) / 20 + "s";
        graphics.text(font, wait, x + (ART_W - font.width(wait)) / 2 + 1, y + 12 + 1, 0xFFFFFFFF, true);
    }

    /** a key cap with {@code label}, its bottom right corner at {@code (right, bottom)}. */
    public static void keyCap(GuiGraphicsExtractor graphics, Font font, String label, int right, int bottom, int rgb) {
        // 5 pixels of padding around the label; the cap is always 11 pixels tall.
        int w = font.width(label) + 5;
        int x = right - w;
        int y = bottom - 11;
        graphics.fill(x, y, right, bottom, 0xF0120A18);
        graphics.outline(x, y, w, 11, argb(224, rgb));
        graphics.text(font, label, x + 3, y + 2, argb(255, rgb), false);
    }

    /** a four-point sparkle with a pale core, centered at {@code (cx, cy)}. */
    public static void jewel(GuiGraphicsExtractor graphics, int cx, int cy, int rgb) {
        graphics.fill(cx - 2, cy, cx + 3, cy + 1, argb(255, rgb));
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, argb(255, rgb));
        graphics.fill(cx, cy - 2, cx + 1, cy + 3, argb(255, rgb));
        graphics.fill(cx, cy, cx + 1, cy + 1, 0xFFFFF6D8);
    }

    /**
     * a one-pixel horizontal rule of six stacked layers, strongest in the middle and fading toward both ends.
     */
    public static void rule(GuiGraphicsExtractor graphics, int x, int y, int w, int rgb, int alpha) {
        for (int s = 0; s < 6; s++) {
            // each layer is inset w/12 more from both ends and adds alpha/6 + alpha*s/12; with w
            // 120 and alpha 120, layer 0 spans all 120 pixels at 20 and layer 5 the middle 20 at
            // 70.
            int inset = w * s / 12;
            graphics.fill(x + inset, y, x + w - inset, y + 1, argb(alpha / 6 + alpha * s / 12, rgb));
        }
    }

    /** the vertical counterpart of {@link #rule}. */
    public static void column(GuiGraphicsExtractor graphics, int x, int y, int h, int rgb, int alpha) {
        for (int s = 0; s < 6; s++) {
            // same insets and alphas as rule, along the height.
            int inset = h * s / 12;
            graphics.fill(x, y + inset, x + 1, y + h - inset, argb(alpha / 6 + alpha * s / 12, rgb));
        }
    }
}
