// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Matrix4f;

/** Something laid out by a font that draws itself as quads from its font's atlas page. */
public interface TextRenderable {

    void render(Matrix4f pose, VertexConsumer out, int light, boolean flat);

    RenderPipeline guiPipeline();

    GpuTextureView textureView();

    /** A glyph of styled text. */
    interface Styled extends TextRenderable {
    }
}
