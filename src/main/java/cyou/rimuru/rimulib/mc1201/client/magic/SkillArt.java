package cyou.rimuru.rimulib.mc1201.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared drawing helpers for the skill UI: skill art cards, cooldown
 * overlays, key caps and decorative rules. Everything is caller-supplied
 * geometry and colour.
 */
public final class SkillArt
{
    /** Art size and the clash colour. */
    public static final int ART_W = 64, ART_H = 32, CLASH = 0xFF5A5A;

    private SkillArt()
    {
    }

    /* ---- small value helpers ---- */

    /**
     * Argb.
     *
     * @param alpha alpha
     * @param rgb rgb
     * @return the result
     */
    public static int argb(int alpha, int rgb)
    {
        // Alpha is clamped to 0..255 before shifting, so 300 gives 0xFF and −5 gives 0; rgb's top
        // byte is discarded.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /* ---- skill art ---- */

    /**
     * Draws the skill's art at 1:1, tinted grey while the skill recharges.
     *
     * @param g g
     * @param set set
     * @param skill skill
     * @param x x
     * @param y y
     */
    public static void art(GuiGraphics g, SkillSet set, Skill skill, int x, int y)
    {
        boolean ready = ClientSkills.remaining(skill) <= 0;
        var sprite = set.art(skill);
        // Sprite ids map to the sprite texture path, e.g. ns:foo becomes
        // ns:textures/gui/sprites/foo.png.
        var image = new ResourceLocation(sprite.m_135827_(), "textures/gui/sprites/" + sprite.m_135815_() + ".png");
        if (!ready)
        {
            g.m_280246_(0.47843137F, 0.45490196F, 0.5019608F, 1F); // grey while recharging
        }
        g.m_280163_(image, x, y, 0, 0, ART_W, ART_H, ART_W, ART_H); // blit: exact 1:1
        // Resets the shader colour so the grey tint does not leak into later draws.
        g.m_280246_(1F, 1F, 1F, 1F);
    }

    /** The skill's art scaled to {@code w}x{@code h}, drawn at {@code alpha}. */
    static void card(GuiGraphics g, SkillSet set, Skill skill, int x, int y, int w, int h, float alpha)
    {
        var sprite = set.art(skill);
        var image = new ResourceLocation(sprite.m_135827_(), "textures/gui/sprites/" + sprite.m_135815_() + ".png");
        // Blend must be on for alpha below 1 to show as translucent.
        RenderSystem.enableBlend();
        g.m_280246_(1F, 1F, 1F, alpha);
        g.m_280411_(image, x, y, w, h, 0, 0, ART_W, ART_H, ART_W, ART_H);
        // Colour reset as in art; blend is left enabled.
        g.m_280246_(1F, 1F, 1F, 1F);
    }

    /* ---- card readout chrome ---- */

    /** A cooldown scrim rising from the card's foot in proportion to the time left, topped by a line in the skill's colour, with the seconds left centered. Nothing when ready. */
    public static void recharge(GuiGraphics g, Font font, Skill skill, int cardX, int cardY)
    {
        int left = ClientSkills.remaining(skill);
        if (left <= 0) return;
        // At least one pixel so any remaining cooldown is visible; e.g. half recharging gives a
        // 16-pixel band of 32.
        int band = Math.max(1, Math.round(ART_H * ClientSkills.recharging(skill)));
        // The band fills from cardY+ART_H−band down to the card's foot.
        g.m_280509_(cardX, cardY + ART_H - band, cardX + ART_W, cardY + ART_H, 0x9A05020A);
        // One-pixel top edge of the band.
        g.m_280509_(cardX, cardY + ART_H - band, cardX + ART_W, cardY + ART_H - band + 1, argb(192, skill.color()));
        // Ticks rounded up to seconds at 20 per second: 1 tick shows 1s, 21 show 2s.
        String s = (left + 19) / 20 + "s";
        g.m_280056_(font, s, cardX + (ART_W - font.m_92895_(s)) / 2 + 1, cardY + 12 + 1, 0xFFFFFFFF, true);
    }

    /** A key cap ending at the given bottom-right corner: a dark cap outlined in {@code jewel}, key name inside in the same colour. */
    public static void keyCap(GuiGraphics g, Font font, String key, int rightX, int bottomY, int jewel)
    {
        // Cap is 11 pixels tall and text width plus 5 wide, extending left and up from the corner.
        int w = font.m_92895_(key) + 5, x = rightX - w, y = bottomY - 11;
        g.m_280509_(x, y, rightX, bottomY, 0xF0120A18);
        g.m_280637_(x, y, w, 11, argb(224, jewel));
        g.m_280056_(font, key, x + 3, y + 2, argb(255, jewel), false);
    }

    /* ---- ornaments ---- */

    /** A small diamond in {@code jewel} around ({@code cx}, {@code cy}) with a light center pixel. */
    public static void jewel(GuiGraphics g, int cx, int cy, int jewel)
    {
        // Three overlapping bars form a diamond 5 pixels across.
        g.m_280509_(cx - 2, cy, cx + 3, cy + 1, argb(255, jewel));
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, argb(255, jewel));
        g.m_280509_(cx, cy - 2, cx + 1, cy + 3, argb(255, jewel));
        g.m_280509_(cx, cy, cx + 1, cy + 1, 0xFFFFF6D8);
    }

    /** A horizontal line that fades toward both ends. */
    public static void rule(GuiGraphics g, int x, int y, int w, int rgb, int topAlpha)
    {
        // six nested segments, each narrower one brighter, so alpha builds
        // up toward the middle
        for (int s = 0; s < 6; s += 1)
        {
            int off = w * s / 12;
            // Segment s spans w·s/12 in from each end; alpha is topAlpha/6 plus topAlpha·s/12 per
            // layer, stacking toward the middle.
            g.m_280509_(x + off, y, x + w - off, y + 1, argb(topAlpha / 6 + topAlpha * s / 12, rgb));
        }
    }

    /** The vertical counterpart of {@link #rule}. */
    public static void column(GuiGraphics g, int x, int y, int h, int rgb, int topAlpha)
    {
        for (int s = 0; s < 6; s += 1)
        {
            // Same layering as rule, along y.
            int off = h * s / 12;
            g.m_280509_(x, y + off, x + 1, y + h - off, argb(topAlpha / 6 + topAlpha * s / 12, rgb));
        }
    }

}
