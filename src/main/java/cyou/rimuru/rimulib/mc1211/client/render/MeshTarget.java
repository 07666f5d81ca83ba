package cyou.rimuru.rimulib.mc1211.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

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
 * An off-screen framebuffer with two colour attachments (colour and distance) and a sampled depth
 * texture.
 *
 * <p>A {@link Kind#WORLD} target owns all of its textures; a {@link Kind#PANEL} target registers
 * its colour texture with the texture manager under its id, so a screen can {@link #blit} it.
 */
public final class MeshTarget implements AutoCloseable {

    /**
     * WORLD targets own their colour texture. PANEL targets share it with the texture manager,
     * which also frees it.
     */
    public enum Kind { WORLD, PANEL }

    private final Kind kind;
    private final String label;
    private final ResourceLocation id;

    /**
     * Created by the first fit of a panel target and kept until close. Always null for a world
     * target.
     */
    private Panel panel;
    private int fbo;
    private int color;
    /** Second colour attachment, a single-channel float texture. {@code 0} before the first fit. */
    private int dist;
    /** Depth attachment, kept as a texture so it can be sampled. {@code 0} before the first fit. */
    private int depth;
    private int width;
    private int height;
    /**
     * Once set, fit and open throw and ready stays false, so a closed target cannot be revived.
     */
    private boolean closed;

    private MeshTarget(final Kind kind, final String label, final ResourceLocation id) {
        this.kind = kind;
        this.label = label;
        this.id = id;
    }

    /** A target drawn into the world; {@code label} only ever names it in an error message. */
    public static MeshTarget world(final String label) {
        return new MeshTarget(Kind.WORLD, label, null);
    }

    /** A target whose colour texture is registered under {@code id} so the GUI can draw it. */
    public static MeshTarget panel(final ResourceLocation id) {
        return new MeshTarget(Kind.PANEL, id.toString(), id);
    }

    public Kind kind() {
        return this.kind;
    }

    /** The texture a panel draws. Null for a world target. */
    public ResourceLocation id() {
        return this.id;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    /**
     * False before the first successful allocation and after close, which zeroes the framebuffer
     * name.
     */
    public boolean ready() {
        return this.fbo != 0 && this.width > 0 && !this.closed;
    }

    /** The colour attachment's texture name, or {@code 0} before the first fit. */
    public int colorId() {
        return this.color;
    }

    /** The distance attachment's texture name, or {@code 0} before the first fit. */
    public int distId() {
        return this.dist;
    }

    /** The depth attachment's texture name, or {@code 0} before the first fit. */
    public int depthId() {
        return this.depth;
    }

    /**
     * Sizes the target to {@code w * h}. Returns whether the attachments were (re)allocated, which
     * is false when the target already has that size.
     *
     * <p>Throws for a size outside {@code 1..GL_MAX_TEXTURE_SIZE} or once closed.
     */
    public boolean fit(final int w, final int h) {
        // Every GL call below needs the current context, which lives on the render thread.
        RenderSystem.assertOnRenderThread();
        if (this.closed) {
            throw new IllegalStateException("Mesh target " + this.label + " is closed");
        }

        // Queried on each call. A zero, negative or too large size fails before any GL object is
        // touched.
        final int max = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (w < 1 || h < 1 || w > max || h > max) {
            throw new IllegalArgumentException("Mesh target " + this.label + " cant be " + w + "x" + h);
        }
        // A resize keeps the existing names and only reallocates storage. The same size again is a
        // no-op.
        if (this.fbo != 0 && w == this.width && h == this.height) {
            return false;
        }

        /* A panel's registered texture name doubles as the colour attachment, so it is made first. */
        if (this.kind == Kind.PANEL && this.panel == null) {
            this.panel = new Panel();
            Minecraft.getInstance().getTextureManager().register(this.id, this.panel);
        }

        // Names are generated once per target, and every later fit reuses them.
        if (this.fbo == 0) {
            this.fbo = GL30.glGenFramebuffers();
            this.dist = GlStateManager._genTexture();
            this.depth = GlStateManager._genTexture();
            // For a panel the colour name comes from the registered texture, so deleting it is
            // left to the texture manager.
            this.color = this.kind == Kind.WORLD ? GlStateManager._genTexture() : this.panel.getId();
        }

        // Captured before any binding below, so the caller's state comes back even when the
        // completeness check throws.
        final Guard guard = Guard.capture();
        /* Any bound pixel unpack buffer is set aside so the null-data uploads only allocate storage. */
        final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);

            /* World targets use a float colour format, panels plain RGBA8. */
            texture(this.color, this.kind == Kind.WORLD ? GL30.GL_RGBA16F : GL11.GL_RGBA8, GL11.GL_RGBA, w, h, GL11.GL_LINEAR);
            /* Distance is a single float channel. */
            texture(this.dist, GL30.GL_R32F, GL11.GL_RED, w, h, GL11.GL_LINEAR);
            texture(this.depth, GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, w, h, GL11.GL_NEAREST);
            // This applies to the depth texture only because texture() left it bound. With compare
            // mode off, sampling returns the stored depth values rather than comparison results.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.color, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, GL11.GL_TEXTURE_2D, this.dist, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, this.depth, 0);
            // Fragment output 0 goes to colour and output 1 to distance.
            GL20.glDrawBuffers(new int[]{GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1});

            // Checked after every reallocation, because a format the driver rejects only shows up
            // here.
            final int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Mesh target " + this.label + " incomplete " + status);
            }

            // The size is recorded only once the framebuffer is complete, so a failed fit leaves
            // the old width and height.
            this.width = w;
            this.height = h;
        } finally {
            // Put back in finally so a throw cannot leave the unpack buffer unbound for later
            // uploads.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            guard.restore();
        }

        return true;
    }

    /**
     * A data argument of 0L allocates storage only. That relies on no pixel unpack buffer being
     * bound, which fit ensures.
     */
    private static void texture(final int name, final int internal, final int format, final int w, final int h, final int filter) {
        params(name, filter);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, format, GL11.GL_FLOAT, 0L);
    }

    /**
     * Leaves the texture bound to the active unit, which the depth compare-mode call in fit relies
     * on.
     */
    private static void params(final int name, final int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        /* A single mip level, so the texture is complete without mipmaps. */
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /**
     * Binds the target for drawing and clears colour to the given value, distance to zero and depth
     * to one. The returned guard puts the previous state back.
     */
    public Guard bind(final float r, final float g, final float b, final float a) {
        return this.open(true, r, g, b, a);
    }

    /** Binds the target for drawing without clearing. The returned guard puts the previous state back. */
    public Guard bind() {
        return this.open(false, 0f, 0f, 0f, 0f);
    }

    /**
     * Requires a fit. The guard is captured before any state changes.
     */
    private Guard open(final boolean clear, final float r, final float g, final float b, final float a) {
        RenderSystem.assertOnRenderThread();
        if (!this.ready()) {
            throw new IllegalStateException("Mesh target " + this.label + " needs a fit first");
        }

        final Guard g0 = Guard.capture();
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.fbo);
            // The viewport follows the target size, not whatever size the caller had.
            GL11.glViewport(0, 0, this.width, this.height);
            // Clears obey the scissor box and the write masks, so all of them are opened up to
            // reach every pixel.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);

            if (clear) {
                // Per-buffer clears leave the global clear colour and depth values untouched.
                // Index 1 is the distance attachment.
                GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[]{r, g, b, a});
                GL30.glClearBufferfv(GL11.GL_COLOR, 1, new float[]{0f, 0f, 0f, 0f});
                GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[]{1f});
            }
            // LEQUAL lets a later pass at the same depth still draw over an earlier one.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            GL11.glFrontFace(GL11.GL_CCW);

            /* Unbind sampler objects so each texture's own parameters apply. */
            for (int unit = 0; unit < 16; unit++) {
                GL33.glBindSampler(unit, 0);
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        } catch (final RuntimeException exception) {
            /* On success the caller owns the guard; on failure it is restored here. */
            g0.restore();
            throw exception;
        }

        return g0;
    }

    /**
     * Draws the colour texture into a rect of a panel's space, flipped vertically and blended as
     * premultiplied alpha. Does nothing before the first fit.
     */
    public void blit(final GuiGraphics graphics, final int x, final int y, final int w, final int h) {
        if (this.kind != Kind.PANEL) {
            throw new IllegalStateException("Mesh target " + this.label + " is not a panel");
        }
        if (!this.ready()) {
            return;
        }

        // Queued GUI draws are flushed first so they keep the blend state they were recorded
        // under.
        graphics.flush();
        RenderSystem.enableBlend();
        // Premultiplied alpha: the colour already carries its alpha, so the source factor is one.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Starting at v = height with a height of -height flips the image, since framebuffer rows
        // start at the bottom. A 256-high target samples v from 256 down to 0.
        graphics.blit(this.id, x, y, w, h, 0f, (float) this.height, this.width, -this.height, this.width, this.height);
        // Puts back the default blend function and turns blending off for the draws that follow.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Frees the framebuffer and textures. Safe to call more than once. */
    @Override
    public void close() {
        // Checked before the thread assertion, so a repeated close from any thread returns
        // quietly.
        if (this.closed) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Set before any deletion, so a failure part way still leaves the target closed.
        this.closed = true;

        if (this.fbo != 0) {
            GlStateManager._glDeleteFramebuffers(this.fbo);
        }
        if (this.dist != 0) {
            GlStateManager._deleteTexture(this.dist);
        }
        if (this.depth != 0) {
            GlStateManager._deleteTexture(this.depth);
        }
        // A panel's colour name belongs to its registered texture and is released below instead.
        if (this.kind == Kind.WORLD && this.color != 0) {
            GlStateManager._deleteTexture(this.color);
        }
        // Releasing closes the Panel, which frees the colour texture name.
        if (this.panel != null) {
            Minecraft.getInstance().getTextureManager().release(this.id);
            this.panel = null;
        }
        // Zeroing the names makes ready false and makes the id getters report 0.
        this.fbo = 0;
        this.color = 0;
        this.dist = 0;
        this.depth = 0;
        this.width = 0;
        this.height = 0;
    }

    /**
     * The texture behind a panel, under our id. Only allocates a name here: the storage arrives
     * with the first {@link #fit}.
     */
    private static final class Panel extends AbstractTexture {

        @Override
        public void load(final ResourceManager manager) {
            /* Nothing to load: the framebuffer is the data. */
        }

        /**
         * Frees the GL name of the colour attachment. The texture manager calls this on release.
         */
        @Override
        public void close() {
            this.releaseId();
        }
    }

    /**
     * Captures the GL state a pass changes and puts it back on {@link #restore} or {@link #close}.
     * Restoring a second time does nothing.
     */
    public static final class Guard implements AutoCloseable {

        /**
         * Restored first in restore, and the fields below are reapplied after it.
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
        private boolean restored;

        private Guard(
            final PostFxRenderer.GlState base,
            final int depthFunc,
            final int[] blendFunc,
            final int[] blendEquation,
            final int cullFace,
            final int frontFace,
            final float[] clearColor,
            final float clearDepth,
            final int arrayBuffer
        ) {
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
         * Only reads state. Nothing changes until restore.
         */
        public static Guard capture() {
            final var clear = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);

            return new Guard(
                PostFxRenderer.GlState.capture(),
                GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                new int[]{
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                },
                new int[]{
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                },
                GL11.glGetInteger(GL11.GL_CULL_FACE_MODE),
                GL11.glGetInteger(GL11.GL_FRONT_FACE),
                clear,
                GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE),
                GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)
            );
        }

        public void restore() {
            if (this.restored) {
                return;
            }
            this.restored = true;

            this.base.restore();
            GL11.glDepthFunc(this.depthFunc);
            GL14.glBlendFuncSeparate(this.blendFunc[0], this.blendFunc[1], this.blendFunc[2], this.blendFunc[3]);
            GL20.glBlendEquationSeparate(this.blendEquation[0], this.blendEquation[1]);
            GL11.glCullFace(this.cullFace);
            GL11.glFrontFace(this.frontFace);
            GL11.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
            GL11.glClearDepth(this.clearDepth);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.arrayBuffer);
        }

        @Override
        public void close() {
            this.restore();
        }
    }
}
