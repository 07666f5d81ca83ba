// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix4f;

/** One glyph of GUI text: drawn from its font page with that font's pipeline. */
public final class GlyphRenderState implements GuiElementRenderState {

    private final TextRenderable renderable;
    private final ScreenRectangle scissorArea;

    public GlyphRenderState(TextRenderable renderable, ScreenRectangle scissorArea) {
        this.renderable = renderable;
        this.scissorArea = scissorArea;
    }

    public TextRenderable renderable() {
        return renderable;
    }

    @Override
    public void buildVertices(VertexConsumer out) {
        renderable.render(new Matrix4f(), out, 0xF000F0, false);
    }

    @Override
    public RenderPipeline pipeline() {
        return renderable.guiPipeline();
    }

    /** The glyph page, sampled with nearest filtering. */
    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.singleTexture(renderable.textureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissorArea;
    }

    @Override
    public ScreenRectangle bounds() {
        return null;
    }
}
