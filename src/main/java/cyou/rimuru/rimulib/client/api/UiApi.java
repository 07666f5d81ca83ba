package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.magic.WhiteSpace;
import cyou.rimuru.rimulib.client.text.Overlay;
import cyou.rimuru.rimulib.client.text.TessType;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Drawing helpers for mods: the overlay, the menu's draw hook, text in the library's faces
 * and boxes.
 */
@SuppressWarnings("unused")
public final class UiApi {

    /** Which of the library's faces draws the text. */
    public enum Font {
        /**
         * The face stays private, so callers choose a font only through this enum.
         */
        DISPLAY(TessType.Face.DISPLAY),
        LABEL(TessType.Face.LABEL),
        MONO(TessType.Face.MONO);

        private final TessType.Face face;

        Font(TessType.Face face) {
            this.face = face;
        }
    }

    private UiApi() {}

    /** Open the overlay, hand the draw to the caller, and close it again in a finally. */
    public static void overlay(GuiGraphicsExtractor g, Runnable draw) {
        Overlay.begin(g);
        // The finally keeps begin and end paired even when the draw throws.
        try {
            draw.run();
        } finally {
            Overlay.end(g);
        }
    }

    /**
     * Draw into the White Space menu; {@code MenuApi.isOpen} says whether the menu is open.
     */
    public static void onMenuDraw(BiConsumer<GuiGraphicsExtractor, Float> draw) {
        WhiteSpace.onDraw(draw);
    }

    /** The overlay's size. */
    public static int width(GuiGraphicsExtractor g) {
        return Overlay.width(g);
    }

    public static int height(GuiGraphicsExtractor g) {
        return Overlay.height(g);
    }

    /** Draw {@code s} at its natural size, x the left edge. */
    public static float text(GuiGraphicsExtractor g, Font font, String s, float x, float y, int argb) {
        // Anchor 0 and scale 1: x is the left edge at natural size.
        return text(g, font, s, x, y, 0F, 1F, argb);
    }

    /**
     * Anchor 0.5, so x is the text's centre.
     */
    public static float centred(GuiGraphicsExtractor g, Font font, String s, float x, float y, int argb) {
        return text(g, font, s, x, y, 0.5F, 1F, argb);
    }

    /** The full form: horizontal anchor (0 left, 0.5 centred) and scale. */
    public static float text(GuiGraphicsExtractor g, Font font, String s, float x, float y,
                             float align, float scale, int argb) {
        return TessType.draw(g, font.face, s, x, y, align, scale, 0F,
                TessType.Paint.flat(argb), 1F, 0F);
    }

    /**
     * Passes the same trailing 0F as text, so the measured width matches what text draws at that
     * scale.
     */
    public static float measure(GuiGraphicsExtractor g, Font font, String s, float scale) {
        return TessType.width(g, font.face, s, scale, 0F);
    }

    public static void box(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
        TessType.box(g, x, y, w, h, argb);
    }
}
