// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/** Draws the level: the sky, its terrain layers, then the game's post chain. Counts the layers drawn. */
public class LevelRenderer {

    /** The sky colour every frame starts from. */
    public static final Vector4fc SKY = new Vector4f(0.5F, 0.7F, 1.0F, 1.0F);
    /** The terrain sections of this frame. */
    public final ChunkSectionsToRender sections = new ChunkSectionsToRender();
    private final PostChain transparencyChain = new PostChain();
    /** Terrain layers drawn so far. */
    public int layersDrawn;

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // The sky: the main target cleared to sky blue at the far depth.
        RenderTarget main = gameRenderer.mainRenderTarget();
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(main.getColorTexture(), SKY, main.getDepthTexture(), 1.0);
        for (String layer : new String[] {"solid", "cutout", "translucent"}) {
            renderSectionLayer(layer);
        }
        sections.renderGroup("opaque");
        sections.renderGroup("translucent");
        transparencyChain.process(deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    /** How many times every section was marked for rebuilding. */
    public int rebuilds;

    /** Marks every section for rebuilding (a relight). */
    public void allChanged() {
        rebuilds++;
    }

    public void renderSectionLayer(String layer) {
        layersDrawn++;
    }
}
