package cyou.rimuru.rimulib.mc1211.client.text;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A virtual screen for HUD drawing. Everything between {@link #begin} and
 * {@link #end} is laid out in a coordinate space of fixed height, so it keeps the same
 * size relative to the screen whatever the GUI scale is.
 *
 * <p>The height is the constant {@link #HEIGHT} and the width follows the screen's aspect
 * ratio. Calls nest, and only the outermost one sets the scale.
 */
public final class Overlay {

    /** The virtual height every HUD drawer works in. */
    public static final float HEIGHT = 710f;

    private static float scale = 1f;
    private static int depth;

    private Overlay() {
    }

    /** Opens the virtual screen. Calls nest; only the outermost sets the scale. */
    public static void begin(GuiGraphics g) {
        // The increment happens on every call, so each begin must be paired with one end; only the
        // first call of a nest reads the GUI height and scales the pose.
        if (depth++ == 0) {
            scale = g.guiHeight() / HEIGHT;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        if (depth == 1) {
            pose.scale(scale, scale, 1f);
        }
    }

    /** Closes the virtual screen that {@link #begin} opened. */
    public static void end(GuiGraphics g) {
        g.pose().popPose();
        // Resetting to 1 after the outermost end keeps width and height in GUI units when called
        // outside any begin.
        if (--depth == 0) {
            scale = 1f;
        }
    }

    /** The width of the virtual screen: the screen's aspect ratio at {@link #HEIGHT}. */
    public static int width(GuiGraphics g) {
        return (int) Math.ceil(g.guiWidth() / scale);
    }

    /** The height of the virtual screen: {@link #HEIGHT}, rounded up. */
    public static int height(GuiGraphics g) {
        // At a GUI height of 355 the scale is 0.5, so this gives 710; rounding up absorbs float
        // error.
        return (int) Math.ceil(g.guiHeight() / scale);
    }
}
