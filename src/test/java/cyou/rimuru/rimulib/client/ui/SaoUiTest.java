package cyou.rimuru.rimulib.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The White Space kit: shapes packed into one pipeline, its fonts and its colour rules. */
class SaoUiTest {

    private static final Identifier NOISE = Identifier.fromNamespaceAndPath("rimulib", "textures/gui/white_space_noise.png");

    @Test
    void shapesArePackedIntoTheColourOfOneNoiseBlit() {
        GuiRenderState state = new GuiRenderState();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.getInstance(), state, 0, 0);

        SaoUi.plate(g, 10, 20, 30, 40, SaoUi.GOLD, 1F, SaoUi.C4, true);
        // A shadow grows by its margin on every side.
        SaoUi.shadow(g, 10, 20, 30, 40, SaoUi.SHADOW, 0.5F, SaoUi.C2, true);
        // Nothing for a plate that rounds to no alpha, but an arc draws even at fraction 0.
        SaoUi.plate(g, 0, 0, 5, 5, SaoUi.INK, 0.001F, SaoUi.C2, false);
        SaoUi.arc(g, 0, 0, 12, SaoUi.INK, 0F, 1F);

        assertEquals(3, state.draws.size());
        GuiRenderState.Draw plate = state.draws.get(0);
        assertEquals(NOISE, plate.what());
        assertEquals(10F, plate.x0());
        assertEquals(60F, plate.y1());
        // Marker, the rule flag and corner C4 over mode 0; GOLD as 5-6-5 (0xF5A7); alpha 255.
        assertEquals(0xD0F5A7FF, plate.color());
        GuiRenderState.Draw shadow = state.draws.get(1);
        assertEquals(-6F, shadow.x0());
        assertEquals(56F, shadow.x1());
        assertEquals(0xC1, shadow.color() >>> 24);
        assertEquals(128, shadow.color() & 0xFF);
        // Alpha 1 is the top eighth in the flags, the fraction 0 in the last byte.
        assertEquals(0xF3, state.draws.get(2).color() >>> 24);
        assertEquals(0, state.draws.get(2).color() & 0xFF);

        // A mirror shard samples the mirror: mode 5 with the mirror and cracking flags, then the
        // tilt (0 is half a turn), the zoom (1.3 is the top of its range) and the alpha.
        SaoUi.mirrorShard(g, 0.5F, 0.25F, 0F, 1.3F, 1F, true);
        assertEquals(WhiteSpaceMirror.ID, state.draws.get(3).what());
        assertEquals(0xD580FFFF, state.draws.get(3).color());
    }

    @Test
    void bothPipelinesAreRegisteredWithShadersThatShip() {
        SaoUi.init();
        RenderPipeline title = SaoUi.TITLE_PIPELINE;
        assertTrue(RenderPipelines.getStaticPipelines().contains(title));
        RenderPipeline shapes = RenderPipelines.getStaticPipelines().stream()
                .filter(p -> p.getLocation().equals(Identifier.fromNamespaceAndPath("rimulib", "pipeline/white_space")))
                .findFirst().orElseThrow();
        for (String shader : new String[] {
                shader(shapes.getVertexShader(), "vsh"), shader(shapes.getFragmentShader(), "fsh"),
                shader(title.getFragmentShader(), "fsh")}) {
            assertNotNull(getClass().getClassLoader().getResource(shader), shader);
        }
    }

    private static String shader(Identifier id, String kind) {
        return "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + "." + kind;
    }

    @Test
    void theFontLadderFollowsTheResolutionAndEachFontShips() {
        try {
            SaoUi.resolution(3.2F);
            assertEquals(new FontDescription.Resource(Identifier.fromNamespaceAndPath("rimulib", "white_space_caption_30")),
                    SaoUi.caption("x").getStyle().getFont());
            // 1.75 lies between 1.5 and 2.0: the tie keeps the smaller.
            SaoUi.resolution(1.75F);
            assertEquals(new FontDescription.Resource(Identifier.fromNamespaceAndPath("rimulib", "white_space_text_15")),
                    SaoUi.text("x").getStyle().getFont());
            // A screen caption follows the given gui scale, not the resolution.
            assertEquals(new FontDescription.Resource(Identifier.fromNamespaceAndPath("rimulib", "white_space_caption_50")),
                    SaoUi.screenCaption(SaoUi.text("x"), 6F).getStyle().getFont());
        } finally {
            SaoUi.resolution(2F);
        }
        for (String face : new String[] {"text", "caption", "title"}) {
            for (int level : new int[] {10, 15, 20, 25, 30, 40, 50}) {
                String file = "assets/rimulib/font/white_space_" + face + "_" + level + ".json";
                assertNotNull(getClass().getClassLoader().getResource(file), file);
            }
        }
    }

    @Test
    void colourHelpers() {
        assertEquals("B U Y    N O W", SaoUi.spaced("Buy now"));
        assertEquals(0x803B4048, SaoUi.argb(0.5F, 0xFF3B4048));
        assertEquals(0x808080, SaoUi.mix(0xFFFFFFFF, 0, 0.5F));
        assertEquals(0x000000, SaoUi.mix(0xFFFFFF, 0, 7F));
    }
}
