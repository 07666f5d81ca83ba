package cyou.rimuru.rimulib.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What a mod draws through {@link UiApi}, read back from the recorded frame. The stand-in font
 * advances 6 units per character and draws each glyph 5 by 8 from the line top; the window is
 * 854 x 480 at gui scale 2 (427 x 240 gui units).
 */
class UiApiTest {

    private GuiRenderState state;
    private GuiGraphicsExtractor g;

    @BeforeEach
    void frame() {
        state = new GuiRenderState();
        g = new GuiGraphicsExtractor(Minecraft.getInstance(), state, 0, 0);
    }

    /** Every glyph vertex submitted so far. */
    private List<BufferBuilder.Vertex> vertices() {
        BufferBuilder out = new BufferBuilder();
        for (GuiElementRenderState e : state.elements) e.buildVertices(out);
        return out.vertices;
    }

    private static float min(List<BufferBuilder.Vertex> vs, boolean x) {
        return (float) vs.stream().mapToDouble(v -> x ? v.x : v.y).min().orElseThrow();
    }

    private static float max(List<BufferBuilder.Vertex> vs, boolean x) {
        return (float) vs.stream().mapToDouble(v -> x ? v.x : v.y).max().orElseThrow();
    }

    private String font() {
        return state.elements.getFirst().textureSetup().texture0().texture().getLabel();
    }

    @Test
    void textDrawsEachGlyphFromTheLeftEdgeWithTheBaselineAtY() {
        float w = UiApi.text(g, UiApi.Font.LABEL, "Hi", 10, 50, 0x80123456);

        assertEquals(12F, w);
        assertEquals(2, state.elements.size());
        List<BufferBuilder.Vertex> vs = vertices();
        assertEquals(10F, min(vs, true), 1e-4);
        assertEquals(21F, max(vs, true), 1e-4);
        // The baseline sits 7 units under the glyph tops.
        assertEquals(43F, min(vs, false), 1e-4);
        // The colour, its alpha byte included, reaches every vertex.
        vs.forEach(v -> assertEquals(0x80123456, v.color));
        // Gui scale 2 at scale 1 is 2 pixels per unit: the face's 2.0 raster.
        assertEquals("rimulib:tess_label_20", font());
    }

    @Test
    void centredPutsTheMiddleOfTheTextAtX() {
        float w = UiApi.centred(g, UiApi.Font.DISPLAY, "abcd", 100, 20, 0xFFFFFFFF);

        assertEquals(24F, w);
        assertEquals(88F, min(vertices(), true), 1e-4);
        assertEquals("rimulib:tess_display_20", font());
    }

    @Test
    void measureMatchesWhatTextDrawsAtTheSameScale() {
        float measured = UiApi.measure(g, UiApi.Font.MONO, "abc", 2F);
        float drawn = UiApi.text(g, UiApi.Font.MONO, "abc", 0, 0, 0.5F, 2F, 0xFFFFFFFF);

        assertEquals(36F, measured);
        assertEquals(measured, drawn);
        assertEquals(-18F, min(vertices(), true), 1e-4);
    }

    @Test
    void theRasterFollowsOnScreenPixelsAndATieKeepsTheSmaller() {
        // Pixels per unit: 2 x scale. 2.5 lies between the 2.0 and 3.0 rasters.
        String[][] cases = {{"0.2", "10"}, {"1.25", "20"}, {"1.5", "30"}, {"2", "40"}, {"9", "60"}};
        for (String[] c : cases) {
            frame();
            UiApi.text(g, UiApi.Font.LABEL, "x", 0, 0, 0F, Float.parseFloat(c[0]), 0xFFFFFFFF);
            assertEquals("rimulib:tess_label_" + c[1], font(), "scale " + c[0]);
        }
        // The pose counts too: scaled by 3 at scale 1 is 6 pixels per unit.
        frame();
        g.pose().scale(3F);
        UiApi.text(g, UiApi.Font.LABEL, "x", 0, 0, 0xFFFFFFFF);
        assertEquals("rimulib:tess_label_60", font());
    }

    @Test
    void emptyTextDrawsNothing() {
        assertEquals(0F, UiApi.text(g, UiApi.Font.LABEL, "", 5, 5, 0xFFFFFFFF));
        assertTrue(state.elements.isEmpty());
    }

    @Test
    void boxFillsTheFractionalRectangleAndLeavesThePose() {
        UiApi.box(g, 5.5F, 2F, 3F, 4F, 0x80FF0000);

        GuiRenderState.Draw d = state.draws.getFirst();
        assertEquals(GuiRenderState.Kind.FILL, d.kind());
        assertEquals(5.5F, d.x0(), 1e-4);
        assertEquals(2F, d.y0(), 1e-4);
        assertEquals(8.5F, d.x1(), 1e-4);
        assertEquals(6F, d.y1(), 1e-4);
        assertEquals(0x80FF0000, d.color());
        assertTrue(g.pose().equals(new org.joml.Matrix3x2f()));
    }

    @Test
    void overlayDrawsInA710HighDesignSpace() {
        List<Integer> size = new ArrayList<>();
        UiApi.overlay(g, () -> {
            size.add(UiApi.width(g));
            size.add(UiApi.height(g));
            UiApi.box(g, 0, 0, 710, 710, 0xFF000000);
        });

        // 240 gui units high: design units are 240 / 710 of a gui unit.
        assertEquals(List.of(1264, 710), size);
        GuiRenderState.Draw d = state.draws.getFirst();
        assertEquals(240F, d.x1(), 1e-3);
        assertEquals(240F, d.y1(), 1e-3);
        assertEquals(427, UiApi.width(g));
    }

    @Test
    void overlayClosesEvenWhenTheDrawThrows() {
        assertThrows(IllegalStateException.class, () -> UiApi.overlay(g, () -> {
            throw new IllegalStateException("draw failed");
        }));

        assertTrue(g.pose().equals(new org.joml.Matrix3x2f()));
        assertEquals(240, UiApi.height(g));
        // A later overlay starts afresh rather than nested in the broken one.
        UiApi.overlay(g, () -> UiApi.box(g, 0, 0, 710, 1, 0xFF000000));
        assertEquals(240F, state.draws.getFirst().x1(), 1e-3);
    }
}
