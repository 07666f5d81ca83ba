package cyou.rimuru.rimulib.mc1211.client.magic;

import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The pieces a magic GUI is drawn from. A skill's art is the set's sprite,
 * loaded from {@code textures/gui/sprites/} in the sprite's own namespace.
 */
public final class SkillArt {
    public static final int ART_W = 64;
    public static final int ART_H = 32;

    /** Red used to mark key clashes. */
    public static final int CLASH = 0xFF5A5A;

    private SkillArt() {}

    /** {@code rgb} with {@code alpha}, clamped to 0..255, as its alpha byte. */
    public static int argb(int alpha, int rgb) {
        // Only the low 24 bits of rgb are kept, so any alpha in rgb is replaced.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The skill's picture at {@link #ART_W}×{@link #ART_H}, tinted slate while
     * it is recharging.
     */
    public static void art(GuiGraphics g, SkillSet set, Skill skill, int x, int y) {
        boolean ready = ClientSkills.remaining(skill) <= 0;
        ResourceLocation loc = set.art(skill);
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(),
                "textures/gui/sprites/" + loc.getPath() + ".png");
        // The slate tint is multiplied into the art; colour is reset after the blit so later
        // drawing is not tinted.
        if (!ready) g.setColor(0.47843137F, 0.45490196F, 0.5019608F, 1F);
        g.blit(tex, x, y, 0.0F, 0.0F, ART_W, ART_H, ART_W, ART_H);
        g.setColor(1F, 1F, 1F, 1F);
    }

    /** A card at {@code w x h}, faded by {@code alpha}. */
    static void card(GuiGraphics g, SkillSet set, Skill skill, int x, int y, int w, int h,
                     float alpha) {
        ResourceLocation loc = set.art(skill);
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(),
                "textures/gui/sprites/" + loc.getPath() + ".png");
        // Blending has to be on for the alpha fade to show.
        RenderSystem.enableBlend();
        g.setColor(1F, 1F, 1F, alpha);
        // The whole 64x32 texture is scaled into w by h.
        g.blit(tex, x, y, w, h, 0.0F, 0.0F, ART_W, ART_H, ART_W, ART_H);
        g.setColor(1F, 1F, 1F, 1F);
    }

    /**
     * While recharging: a dark shade over the art as tall as the share of the
     * cooldown left, topped by a line of the skill's colour, with the seconds
     * left written over it.
     */
    public static void recharge(GuiGraphics g, Font font, Skill skill, int x, int y) {
        int left = ClientSkills.remaining(skill);
        if (left <= 0) return;
        // At least one pixel, so a nearly finished cooldown still shows a bar.
        int h = Math.max(1, Math.round(ART_H * ClientSkills.recharging(skill)));
        g.fill(x, y + ART_H - h, x + ART_W, y + ART_H, 0x9A05020A);
        g.fill(x, y + ART_H - h, x + ART_W, y + ART_H - h + 1, argb(192, skill.color()));
        // Ticks to whole seconds, rounded up at 20 ticks a second: 21 ticks reads "2s", 20 reads
        // "1s".
        String s = (left + 19) / 20 + "s";
        g.drawString(font, s, x + (ART_W - font.width(s)) / 2 + 1, y + ART_H / 2 - 4 + 1,
                0xFFFFFFFF, true);
    }

    /**
     * A key label in a dark box outlined in {@code rgb}, its bottom right
     * corner at {@code right}, {@code bottom}.
     */
    public static void keyCap(GuiGraphics g, Font font, String text, int right, int bottom, int rgb) {
        int pad = 2;
        int w = font.width(text) + 2 * pad + 1;
        int x = right - w;
        // The box is 11 pixels tall, ending at bottom.
        int y = bottom - 10 - 1;
        g.fill(x, y, right, bottom, 0xF0120A18);
        g.renderOutline(x, y, w, 11, argb(224, rgb));
        g.drawString(font, text, x + pad + 1, y + 2, argb(255, rgb), false);
    }

    /** A small diamond of {@code rgb} with a near-white centre pixel. */
    public static void jewel(GuiGraphics g, int cx, int cy, int rgb) {
        g.fill(cx - 2, cy, cx + 3, cy + 1, argb(255, rgb));
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, argb(255, rgb));
        g.fill(cx, cy - 2, cx + 1, cy + 3, argb(255, rgb));
        g.fill(cx, cy, cx + 1, cy + 1, 0xFFFFF6D8);
    }

    /** A horizontal line that fades toward both ends, built from stacked bands. */
    public static void rule(GuiGraphics g, int x, int y, int w, int rgb, int alpha) {
        // Six bands, each narrower by a twelfth of w per side and brighter; the centre gets the
        // sum, near the full alpha at the middle.
        for (int s = 0; s < 6; s++) {
            int inset = w * s / 12;
            g.fill(x + inset, y, x + w - inset, y + 1, argb(alpha / 6 + alpha * s / 12, rgb));
        }
    }

    /** A vertical {@link #rule}. */
    public static void column(GuiGraphics g, int x, int y, int h, int rgb, int alpha) {
        for (int s = 0; s < 6; s++) {
            int inset = h * s / 12;
            g.fill(x, y + inset, x + 1, y + h - inset, argb(alpha / 6 + alpha * s / 12, rgb));
        }
    }
}
