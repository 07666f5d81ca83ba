// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * What one GUI frame collected: the elements added directly, and every draw made through a
 * {@code GuiGraphicsExtractor} over this state, in order, so they can be read back.
 */
public class GuiRenderState {

    /** What a draw was. */
    public enum Kind { FILL, GRADIENT, OUTLINE, BLIT, SPRITE, TEXT, ITEM }

    /**
     * One draw: its box in screen units (already through the pose), its colour, what it drew
     * (text as a string, a texture or sprite id, an item stack) and the stratum it landed in.
     */
    public record Draw(Kind kind, float x0, float y0, float x1, float y1, int color, Object what, int stratum) {
    }

    public final List<GuiElementRenderState> elements = new ArrayList<>();
    public final List<Draw> draws = new ArrayList<>();
    private int stratum;

    public void addGlyphToCurrentLayer(GuiElementRenderState element) {
        elements.add(element);
    }

    public void record(Kind kind, float x0, float y0, float x1, float y1, int color, Object what) {
        draws.add(new Draw(kind, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color, what, stratum));
    }

    public void nextStratum() {
        stratum++;
    }

    public void reset() {
        elements.clear();
        draws.clear();
        stratum = 0;
    }
}
