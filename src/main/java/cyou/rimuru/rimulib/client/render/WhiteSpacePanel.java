/*
 * Turns White Space's interface into a texture that can be shown in the world. Each layer is first
 * drawn upright into an offscreen framebuffer the size of the main render target, then a small GL
 * program warps that image into the texture registered under ID, at four corners in clip space.
 * start() must run before the others: it creates the instance and sizes both images, and layers()
 * does nothing while there is no instance. While begin() and end() bracket a layer, the static
 * drawing flag makes target() hand out the flat framebuffer in place of the main one.
 */
package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.magic.WhiteSpace;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Where White Space's interface becomes an image in the world.
 *
 * <p>It owns a flat framebuffer as large as the main target, into which each layer is
 * drawn upright, and a texture registered under {@link #ID} into which the layers are
 * warped by their given corners.
 */
public final class WhiteSpacePanel extends AbstractTexture {
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("rimulib", "white_space/panel");

    /**
     * No vertex buffer is used: gl_VertexID 0 to 3 gives uv (0,0), (1,0), (0,1), (1,1) from its
     * low and high bits, and the position is read straight from Corners, so the four corners must
     * be given in triangle-strip order.
     */
    private static final String VERTEX =
            "#version 330\n"
            + "uniform vec4 Corners[4];\n"
            + "out vec2 uv;\n"
            + "void main() {\n"
            + "    uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);\n"
            + "    gl_Position = Corners[gl_VertexID];\n"
            + "}\n";

    /**
     * Copies the source unchanged; how it mixes with the panel comes from the blend state set in
     * run.
     */
    private static final String FRAGMENT =
            "#version 330\n"
            + "uniform sampler2D Source;\n"
            + "in vec2 uv;\n"
            + "out vec4 outColor;\n"
            + "void main() {\n"
            + "    outColor = texture(Source, uv);\n"
            + "}\n";

    /**
     * Transparent black, used to clear the panel texture and the flat colour target.
     */
    private static final Vector4f CLEAR = new Vector4f(0F, 0F, 0F, 0F);

    /**
     * Created by the first start() and kept from then on.
     */
    private static WhiteSpacePanel instance;
    /**
     * Set by the first failure in warp and never cleared, so later warps return at once.
     */
    private static boolean broken;
    /**
     * True only between begin() and end(); target() reads it.
     */
    private static boolean drawing;

    /**
     * One GUI render state and renderer per layer, made on the first layers() call and reused
     * every frame after that.
     */
    private final GuiRenderState[] states = new GuiRenderState[WhiteSpace.LAYERS];
    private final GuiRenderer[] passes = new GuiRenderer[WhiteSpace.LAYERS];

    private RenderTarget flat;
    /**
     * Zero until build() finishes, which is how warp knows the program still has to be built.
     */
    private int program;
    private int corners;
    private int vao;
    private int fbo;
    private int linear;

    private WhiteSpacePanel() {
    }

    /**
     * Registers the texture on first use, fits it to the main target and empties it for a
     * new painting.
     */
    public static void start() {
        Minecraft minecraft = Minecraft.getInstance();
        if (instance == null) {
            instance = new WhiteSpacePanel();
            minecraft.getTextureManager().register(ID, instance);
        }
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        // Refitting on every start keeps both images the same size as the main target, even after
        // the window is resized.
        instance.fit(main.width, main.height);
        // Emptied here because run blends each layer over what the texture already holds, so the
        // last frame's layers would otherwise still show.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(instance.texture, CLEAR);
    }

    /**
     * Draws each layer upright into the flat framebuffer and then warps it into place,
     * one layer at a time.
     */
    public static void layers(float partial) {
        if (instance == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        for (int layer = 0; layer < WhiteSpace.LAYERS; layer++) {
            if (instance.passes[layer] == null) {
                instance.states[layer] = new GuiRenderState();
                instance.passes[layer] = new GuiRenderer(instance.states[layer],
                        minecraft.gameRenderer.featureRenderDispatcher(), List.of());
            }
            GuiRenderState state = instance.states[layer];
            GuiGraphicsExtractor draw = new GuiGraphicsExtractor(minecraft, state, 0, 0);
            if (!WhiteSpace.drawLayer(draw, layer, partial)) {
                // Nothing to draw for this layer: drop whatever was collected.
                state.reset();
                continue;
            }
            // end() sits in finally so the drawing flag is cleared even if rendering throws;
            // otherwise target() would keep sending later drawing into the flat framebuffer.
            begin();
            try {
                instance.passes[layer].render();
                instance.passes[layer].endFrame();
            } finally {
                end();
            }
            WhiteSpace.warpLayer(layer, partial);
        }
    }

    /**
     * Clears the flat framebuffer and sends what is about to be drawn into it instead of
     * the main target.
     */
    public static void begin() {
        // Cleared for every layer, so what gets warped holds only this layer's drawing; depth is
        // cleared to 0.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(
                        instance.flat.getColorTexture(), CLEAR,
                        instance.flat.getDepthTexture(), 0D);
        drawing = true;
    }

    /**
     * Closes it again. After this, the main target is the one being drawn.
     */
    public static void end() {
        drawing = false;
    }

    /**
     * The target to draw into while the painting is open, or the given one when it is not.
     */
    public static RenderTarget target(RenderTarget main) {
        // When drawing is true, instance is non-null, because begin() has already used it.
        return drawing ? instance.flat : main;
    }

    /**
     * Draws the flat framebuffer into the panel texture at the given four corners. Gives up
     * for good after the first failure.
     */
    public static void warp(float[] quad) {
        if (instance == null || broken) {
            return;
        }
        // run changes depth, blend, cull, scissor, viewport and bindings, so the earlier GL state
        // is captured here and restored in finally, even when building fails.
        PostFxRenderer.GlState saved = PostFxRenderer.GlState.capture();
        try {
            if (instance.program == 0) {
                instance.build();
            }
            instance.run(quad);
        } catch (RuntimeException problem) {
            broken = true;
            Rimulib.log().warn("White Space could not draw its panel: {}", problem.getMessage());
        } finally {
            saved.restore();
        }
    }

    private void run(float[] quad) {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        // Matches the panel texture, since fit gives the flat target and the texture the same
        // width and height.
        GL11.glViewport(0, 0, flat.width, flat.height);

        GL30.glBindVertexArray(vao);
        GL20.glUseProgram(program);
        GL20.glUniform4fv(corners, quad);
        // The panel texture is attached again on every call because fit may have replaced it since
        // the last warp.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, ((GlTexture) texture).glId(), 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL33.glBindSampler(0, linear);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, ((GlTexture) flat.getColorTexture()).glId());

        // The blend function is saved and set back after the draw, so the premultiplied mode below
        // does not leak into later drawing.
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        // Premultiplied alpha over whatever the panel texture already holds.
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Four vertices, one strip, two triangles covering the given corners.
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    private void build() {
        int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vertex);
        GL20.glAttachShader(id, fragment);
        GL20.glLinkProgram(id);
        // Deleting the shaders here only marks them; the program keeps them attached once it is
        // linked.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        // If linking fails, program is left at 0, but warp has already marked the panel broken, so
        // build is never retried.
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(id));
        }
        corners = GL20.glGetUniformLocation(id, "Corners");
        GL20.glUseProgram(id);
        // Source reads texture unit 0, the unit run activates and binds the flat image to.
        GL20.glUniform1i(GL20.glGetUniformLocation(id, "Source"), 0);
        vao = GL30.glGenVertexArrays();
        fbo = GL30.glGenFramebuffers();
        // A linear, clamp-to-edge sampler bound to unit 0, so the flat image is read smoothly
        // whatever filtering its own texture uses.
        linear = GL33.glGenSamplers();
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL33.glSamplerParameteri(linear, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Assigned last, so a failure partway through never leaves a nonzero program that looks
        // built.
        program = id;
    }

    private static int compile(int kind, String source) {
        int id = GL20.glCreateShader(kind);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(id));
        }
        return id;
    }

    private void fit(int w, int h) {
        // The flat framebuffer is made once and afterwards only resized when its size differs.
        if (flat == null) {
            flat = new TextureTarget("Rimulib: White Space panel", w, h,
                    GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        } else if (flat.width != w || flat.height != h) {
            flat.resize(w, h);
        }
        // The panel texture is remade when it is missing, closed or the wrong size; its view is
        // closed before the texture it points into.
        if (texture == null || texture.isClosed()
                || texture.getWidth(0) != w || texture.getHeight(0) != h) {
            if (textureView != null) {
                textureView.close();
            }
            if (texture != null) {
                texture.close();
            }
            GpuDevice device = RenderSystem.getDevice();
            texture = device.createTexture(() -> "Rimulib: White Space panel in the world",
                    13, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
            textureView = device.createTextureView(texture);
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
