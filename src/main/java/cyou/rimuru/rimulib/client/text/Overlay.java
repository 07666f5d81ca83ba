package cyou.rimuru.rimulib.client.text;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * A fixed design space 710 units high, scaled to fit the live GUI height. Content drawn between
 * {@link #begin} and {@link #end} is in design units.
 */
public final class Overlay {

    /** The design height every HUD element is authored against. */
    public static final float HEIGHT = 710f;

    private static float scale = 1f;
    private static int depth;

    private Overlay() {}

    /** Enter design space. Pair with {@link #end}; nests (inner calls keep the outer scale). */
    public static void begin(GuiGraphicsExtractor g) {
        // Only the outermost begin reads the GUI height, so nested calls reuse the same scale;
        // 1420 GUI px high gives scale 2.
        boolean outermost = depth++ == 0;
        if (outermost) scale = g.guiHeight() / HEIGHT;
        Matrix3x2fStack pose = g.pose();
        // Each begin pushes a matrix, so a missing end leaves the pose and depth unbalanced.
        pose.pushMatrix();
        if (outermost) pose.scale(scale, scale);
    }

    /** Leave design space. */
    public static void end(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
        // Resets to 1 only when the outermost pair closes, so width and height outside design
        // space return plain GUI units.
        if (--depth == 0) scale = 1f;
    }

    /** The live gui width, in design units. */
    public static int width(GuiGraphicsExtractor g) {
        // Rounds up so design-space content covers the full live width even when it does not
        // divide evenly.
        return (int) Math.ceil(g.guiWidth() / scale);
    }

    /** The live gui height, in design units. */
    public static int height(GuiGraphicsExtractor g) {
        return (int) Math.ceil(g.guiHeight() / scale);
    }
}
