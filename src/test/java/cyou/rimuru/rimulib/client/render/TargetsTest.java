/*
 * Exercises offscreen render targets on a live GL context set up once before all tests. The first
 * test fits a world mesh target, binds it inside a try-with-resources guard with a clear colour,
 * and checks the viewport, the depth test, the restored framebuffer binding and the cleared pixel.
 * The second registers a panel target as a texture and blits it through a GUI render state. The
 * third opens and closes the white-space panel's redirection of a layer, then warps the captured
 * layer into the panel texture.
 */
package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Offscreen targets made, bound and drawn on the real context. */
class TargetsTest {

    @BeforeAll
    static void context() {
        Gl.context();
    }

    @Test
    void aMeshTargetIsFittedBoundClearedAndPutBack() {
        MeshTarget target = MeshTarget.world("fxtest");
        // fit returns true when it builds the attachments for a new size; repeating 8x4 returns
        // false.
        assertTrue(target.fit(8, 4));
        assertFalse(target.fit(8, 4), "same size: nothing to remake");
        // Recorded before binding so the check after the try block proves the guard restores this
        // binding, whatever it was.
        int before = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Closing the guard at the end of the block is what puts the earlier framebuffer back; the
        // four floats are the clear colour read back below.
        try (MeshTarget.Guard guard = target.bind(0.25F, 0.5F, 0.75F, 1F)) {
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // Index 2 of the viewport is its width, so 8 shows bind sizes the viewport to the
            // fitted target.
            assertEquals(8, viewport[2]);
            assertTrue(GL11.glIsEnabled(GL11.GL_DEPTH_TEST));
        }
        assertEquals(before, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
        // Pixel (7,3) is the last one of the 8x4 target, so the clear reached the far corner; near
        // compares the channels with a tolerance.
        assertTrue(Gl.near(Gl.pixel(target.colorId(), 7, 3), 0.25F, 0.5F, 0.75F));
        target.close();
        assertFalse(target.ready());
    }

    @Test
    void aPanelIsATextureTheHudBlits() {
        Identifier id = Identifier.fromNamespaceAndPath("fxtest", "panel");
        MeshTarget panel = MeshTarget.panel(id);
        panel.fit(16, 16);
        var registered = Minecraft.getInstance().getTextureManager().getTexture(id);
        // The texture manager's entry wraps the same GL texture as the panel's colour attachment,
        // so the HUD samples what the panel drew.
        assertEquals(panel.colorId(), ((GlTexture) registered.getTexture()).glId());

        GuiRenderState state = new GuiRenderState();
        panel.blit(new GuiGraphicsExtractor(Minecraft.getInstance(), state, 0, 0), 4, 4, 16, 16);
        // One blit adds exactly one draw, and its subject is the panel's identifier.
        assertEquals(1, state.draws.size());
        assertEquals(id, state.draws.getFirst().what());

        panel.close();
        // After close the manager no longer returns the texture registered by the panel.
        assertNotSame(registered, Minecraft.getInstance().getTextureManager().getTexture(id));
    }

    @Test
    void theWhiteSpacePanelWarpsALayerIntoItsTexture() {
        WhiteSpacePanel.start();
        RenderTarget main = Gl.main();
        WhiteSpacePanel.begin();
        // Between begin and end, target swaps the main target for a separate flat one that the
        // layer draws into.
        RenderTarget flat = WhiteSpacePanel.target(main);
        assertNotSame(main, flat);
        // What the layer drew: the flat target filled red.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(flat.getColorTexture(), new Vector4f(1F, 0F, 0F, 1F));
        WhiteSpacePanel.end();
        // After end, target hands back the target it was given.
        assertSame(main, WhiteSpacePanel.target(main));

        // Warped onto the whole panel: corners in clip space, in strip order.
        WhiteSpacePanel.warp(new float[] {-1F, -1F, 0F, 1F, 1F, -1F, 0F, 1F, -1F, 1F, 0F, 1F, 1F, 1F, 0F, 1F});
        GlTexture panel = (GlTexture) Minecraft.getInstance().getTextureManager().getTexture(WhiteSpacePanel.ID).getTexture();
        // The centre pixel shows the red fill landed inside the panel texture.
        assertTrue(Gl.near(Gl.pixel(panel.glId(), main.width / 2, main.height / 2), 1F, 0F, 0F));
    }
}
