package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * One offscreen GL target that mesh spells render into.
 */
public final class MeshTarget implements AutoCloseable {
    /** Where its colour image ends up. */
    public enum Kind {
        /** A plain texid for the vanilla world pass to sample, never registered. */
        WORLD,
        /** A TextureManager panel the hud blits on. */
        PANEL
    }

    private final Kind kind;
    private final String label;
    private final Identifier id;
    private Panel panel;

    private int fbo;
    private int color;
    private int dist;
    private int depth;
    private int width;
    private int height;
    private boolean closed;

    private MeshTarget(Kind kind, String label, Identifier id) {
        this.kind = kind;
        this.label = label;
        this.id = id;
    }

    /** A target the vanilla world pass can sample. */
    public static MeshTarget world(String label) {
        return new MeshTarget(Kind.WORLD, label, null);
    }

    /** A panel the hud can blit, registered by {@code id}. */
    public static MeshTarget panel(Identifier id) {
        return new MeshTarget(Kind.PANEL, id.toString(), id);
    }

    public Kind kind() {
        return kind;
    }

    public Identifier id() {
        return id;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean ready() {
        return fbo != 0 && width > 0 && !closed;
    }

    public int colorId() {
        return color;
    }

    public int distId() {
        return dist;
    }

    public int depthId() {
        return depth;
    }

    /**
     * Resize the attachments to {@code w} by {@code h}. Returns whether anything changed.
     */
    public boolean fit(int w, int h) {
        // Must run on the render thread. A closed target can never be refitted, because close
        // leaves nothing to rebuild into.
        RenderSystem.assertOnRenderThread();
        if (closed) {
            throw new IllegalStateException("Mesh target " + label + " is closed");
        }
        int max = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        // The limit is queried on every call. With a limit of 8192, 8192x1 passes and 8193x1
        // throws.
        if (w < 1 || h < 1 || w > max || h > max) {
            throw new IllegalArgumentException("Mesh target " + label + " cant be " + w + "x" + h);
        }
        // A same-size fit of a built target is a no-op. The false result lets callers skip work
        // that depends on the attachments.
        if (fbo != 0 && w == width && h == height) {
            return false;
        }

        // Panels ship as a texture the Minecraft texture manager owns, so they are made there.
        if (kind == Kind.PANEL) {
            if (panel == null) {
                panel = new Panel();
                // Registered only once: the same Panel object stays under the id, and later fits
                // only remake its texture.
                panel.make(label, w, h);
                Minecraft.getInstance().getTextureManager().register(id, panel);
            } else {
                panel.make(label, w, h);
            }
        }

        // Names are generated once. Later fits reallocate storage into the same names, so the
        // framebuffer keeps the same id.
        if (fbo == 0) {
            fbo = GL30.glGenFramebuffers();
            dist = GlStateManager._genTexture();
            depth = GlStateManager._genTexture();
            // A world target has no other owner for its colour, so it is made here beside the depth.
            if (kind == Kind.WORLD) {
                color = GlStateManager._genTexture();
            }
        }
        // A panel colour already exists.
        if (kind == Kind.PANEL) {
            // Re-read on every fit, because make closes the old texture and its GL name stops
            // being valid.
            color = panel.glId();
        }

        // Captured before anything is bound, so the finally below can put the state back even if a
        // step throws.
        Guard guard = Guard.capture();
        // A bound pixel unpack buffer would hijack the uploads below.
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // The texture helpers bind through the active unit, so every binding below lands on
            // unit 0.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            if (kind == Kind.WORLD) {
                texture(color, GL30.GL_RGBA16F, GL11.GL_RGBA, w, h, GL11.GL_LINEAR);
            } else {
                // The panel's storage came from the device, so only the sampling parameters are
                // set here.
                params(color, GL11.GL_LINEAR);
            }
            texture(dist, GL30.GL_R32F, GL11.GL_RED, w, h, GL11.GL_LINEAR);
            // Keep this as the last texture call. The compare-mode line after it applies to
            // whichever texture is still bound.
            texture(depth, GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, w, h, GL11.GL_NEAREST);
            // The depth is sampled as plain values, not compared.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, dist, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
            // Fragment output 0 goes to the colour and output 1 to the distance.
            GL20.glDrawBuffers(new int[] { GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1 });
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            // On failure, width and height keep their old values. A later fit to the same size is
            // therefore not skipped as a no-op.
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Mesh target " + label + " incomplete " + status);
            }

            // Recorded only after the framebuffer is complete.
            width = w;
            height = h;
            return true;
        } finally {
            // Runs on success and on a throw alike.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            guard.restore();
        }
    }

    /**
     * Allocates float storage with no data, so contents are undefined until the first clearing
     * bind.
     */
    private static void texture(int name, int internal, int format, int w, int h, int filter) {
        params(name, filter);
        // The 0L data argument would be read as an offset into a bound unpack buffer, which is why
        // fit unbinds it first.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, format, GL11.GL_FLOAT, 0L);
    }

    private static void params(int name, int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Only level 0 exists, so the texture is capped there and never waits on a mip chain.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /**
     * Bind the offscreen target and clear its colour, distance and depth.
     */
    public Guard bind(float clearR, float clearG, float clearB, float clearA) {
        // The clear colour applies to attachment 0 only. The distance always clears to 0 and the
        // depth to 1.
        return open(true, clearR, clearG, clearB, clearA);
    }

    /**
     * Bind the offscreen target without clearing it.
     */
    public Guard bind() {
        // Keeps whatever an earlier pass left in the attachments.
        return open(false, 0f, 0f, 0f, 0f);
    }

    // The returned guard undoes the whole bind as one unit.
    private Guard open(boolean clear, float clearR, float clearG, float clearB, float clearA) {
        RenderSystem.assertOnRenderThread();
        if (!ready()) {
            throw new IllegalStateException("Mesh target " + label + " needs a fit first");
        }
        // Minecraft tracks its own view of these, so they come back from the context itself.
        Guard guard = Guard.capture();
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            // The viewport covers the target's own size, not the window.
            GL11.glViewport(0, 0, width, height);
            // The scissor gates clears the same as it gates fills, so it has to go first.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // The depth clear honours the depth mask, so it is turned on here too.
            GL11.glDepthMask(true);
            if (clear) {
                // Per-buffer clears give each attachment its own value without touching the
                // context's clear colour or clear depth.
                GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] { clearR, clearG, clearB, clearA });
                GL30.glClearBufferfv(GL11.GL_COLOR, 1, new float[] { 0f, 0f, 0f, 0f });
                // 1 is the far value, so the first fragment at any depth passes the LEQUAL test.
                GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[] { 1f });
            }
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            // With blending off, outputs overwrite the target, so distances are stored exactly as
            // written.
            GL11.glDisable(GL11.GL_BLEND);
            // Meshes are back-face culled with counter-clockwise front faces.
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            GL11.glFrontFace(GL11.GL_CCW);
            // Sampler objects left bound would override the texture parameters.
            for (int unit = 0; unit < 16; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The caller puts the state back by closing the guard.
            return guard;
        } catch (RuntimeException error) {
            guard.restore();
            throw error;
        }
    }

    /**
     * Draw the panel onto the gui. Panels only.
     */
    public void blit(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        blit(graphics, RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, x, y, w, h);
    }

    /**
     * Draw the panel with the caller's pipeline. Panels only.
     */
    public void blit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, int x, int y, int w, int h) {
        // A world target throws here, but an unfitted panel silently draws nothing.
        if (kind != Kind.PANEL) {
            throw new IllegalStateException("Mesh target " + label + " is not a panel");
        }
        if (!ready()) {
            return;
        }
        // An OpenGL texture is stored bottom up, so the rect flips to put the top row on top.
        graphics.blit(pipeline, id, x, y, 0f, (float) height, w, h, width, -height, width, height);
    }

    @Override
    public void close() {
        // A second close does nothing and does not need the render thread.
        if (closed) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        closed = true;
        if (fbo != 0) {
            GlStateManager._glDeleteFramebuffers(fbo);
        }
        if (dist != 0) {
            GlStateManager._deleteTexture(dist);
        }
        if (depth != 0) {
            GlStateManager._deleteTexture(depth);
        }
        // A world target owns its colour, so it goes here instead of under the panel.
        if (kind == Kind.WORLD && color != 0) {
            GlStateManager._deleteTexture(color);
        }
        if (panel != null) {
            // Releasing through the texture manager frees the panel's colour, which is why it is
            // not deleted above.
            Minecraft.getInstance().getTextureManager().release(id);
            panel = null;
        }
        // Zeroing makes ready() false and leaves every id reading 0 after close.
        fbo = 0;
        color = 0;
        dist = 0;
        depth = 0;
        width = 0;
        height = 0;
    }

    /**
     * The colour attachment held as a Minecraft texture, so release frees it and nothing else has to.
     */
    private static final class Panel extends AbstractTexture {
        void make(String label, int w, int h) {
            // The view is closed before the texture it was made from.
            if (textureView != null) {
                textureView.close();
                textureView = null;
            }
            if (texture != null) {
                texture.close();
                texture = null;
            }
            GpuDevice device = RenderSystem.getDevice();
            // Usage flags for a texture that is both sampled and rendered into.
            texture = device.createTexture(
                () -> "Rimulib mesh target " + label,
                12,
                GpuFormat.RGBA8_UNORM,
                w,
                h,
                1,
                1
            );
            textureView = device.createTextureView(texture);
            // The clamp-to-edge linear sampler matches the parameters fit sets on the GL name.
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }

        int glId() {
            // Throws ClassCastException unless the device produced a GlTexture.
            return ((GlTexture) texture).glId();
        }
    }

    /**
     * Whatever the bind changed, recovered from the context so the guard holds from any caller.
     */
    public static final class Guard implements AutoCloseable {
        /**
         * Holds the shared GlState capture. The fields below are read on top of it.
         */
        private final PostFxRenderer.GlState base;
        private final int depthFunc;
        private final int[] blendFunc;
        private final int[] blendEquation;
        private final int cullFace;
        private final int frontFace;
        private final float[] clearColor;
        private final float clearDepth;
        private final int arrayBuffer;
        /**
         * Makes restore one-shot, so closing the guard after an explicit restore does nothing.
         */
        private boolean restored;

        private Guard(PostFxRenderer.GlState base, int depthFunc, int[] blendFunc, int[] blendEquation, int cullFace,
            int frontFace, float[] clearColor, float clearDepth, int arrayBuffer) {
            this.base = base;
            this.depthFunc = depthFunc;
            this.blendFunc = blendFunc;
            this.blendEquation = blendEquation;
            this.cullFace = cullFace;
            this.frontFace = frontFace;
            this.clearColor = clearColor;
            this.clearDepth = clearDepth;
            this.arrayBuffer = arrayBuffer;
        }

        /**
         * Read back everything the bind is about to change.
         */
        public static Guard capture() {
            float[] clear = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            return new Guard(
                PostFxRenderer.GlState.capture(),
                GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                new int[] {
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
                },
                new int[] {
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)
                },
                GL11.glGetInteger(GL11.GL_CULL_FACE_MODE),
                GL11.glGetInteger(GL11.GL_FRONT_FACE),
                clear,
                GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE),
                GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)
            );
        }

        /**
         * Put everything back. Safe to call twice.
         */
        public void restore() {
            if (restored) {
                return;
            }
            restored = true;
            // The shared state goes back first, then the extra values read here.
            base.restore();
            GL11.glDepthFunc(depthFunc);
            GL14.glBlendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
            GL20.glBlendEquationSeparate(blendEquation[0], blendEquation[1]);
            GL11.glCullFace(cullFace);
            GL11.glFrontFace(frontFace);
            GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GL11.glClearDepth(clearDepth);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        }

        @Override
        public void close() {
            // Lets the guard close a try-with-resources block around a bind.
            restore();
        }
    }
}
