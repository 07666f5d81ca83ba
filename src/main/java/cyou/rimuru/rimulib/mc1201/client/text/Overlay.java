package cyou.rimuru.rimulib.mc1201.client.text;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/** Scales GUI drawing to a fixed reference height so overlay layout does not
 *  depend on the GUI scale. Calls nest; the scale is fixed by the outermost
 *  begin. */
public final class Overlay {
    /** Reference screen height, in overlay units. */
    public static final float HEIGHT = 710f;

    /**
     * The scale is shared by every nested begin, and it is reset to 1 only when the outermost end
     * runs.
     */
    private static float scale = 1f;
    /**
     * This counts begin calls not yet matched by end. An end without a matching begin drives it
     * negative, and after that the scale is never reset.
     */
    private static int depth;

    private Overlay() {}

    public static void begin(GuiGraphics g) {
        // Only the outermost begin computes and applies the scale, so nested calls draw at the same
        // factor as the outer one. For example, a value of 355 against HEIGHT 710 gives a scale of 0.5.
        if (depth++ == 0) scale = g.m_280206_() / HEIGHT;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        if (depth == 1) pose.m_85841_(scale, scale, 1f);
    }

    public static void end(GuiGraphics g) {
        // This pops the entry pushed by the matching begin, so begin and end must always be
        // paired.
        g.m_280168_().m_85849_();
        if (--depth == 0) scale = 1f;
    }

    /** Screen width in overlay units. */
    public static int width(GuiGraphics g) {
        // Rounding up ensures that whole overlay units cover the full screen.
        return (int) Math.ceil(g.m_280182_() / scale);
    }

    /** Screen height in overlay units. */
    public static int height(GuiGraphics g) {
        return (int) Math.ceil(g.m_280206_() / scale);
    }
}
