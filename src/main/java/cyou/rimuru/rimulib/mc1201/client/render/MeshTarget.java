/*
 * Manages an offscreen framebuffer with three attachments: color at attachment 0, a single-channel
 * float distance texture at attachment 1, and a float depth texture. A caller must call fit with a
 * size before bind or blit; fit creates the GL names once and reallocates storage whenever the
 * size changes. bind returns a Guard holding the GL state from before the call, and the caller
 * closes it to put that state back. A PANEL target's color texture comes from a Panel registered
 * under its id, so blit can draw it as a GUI texture. close releases everything, and the target
 * cannot be fitted again afterwards.
 */
package cyou.rimuru.rimulib.mc1201.client.render;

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
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Offscreen color, mesh-distance, and depth target for a mesh pass.
 * <p>
 * World uses RGBA16F color. Panel uses RGBA8 color registered as a texture so the GUI can blit it.
 * Mesh distance stays in a second color target.
 */
public final class MeshTarget implements AutoCloseable {
    public enum Kind { WORLD, PANEL }

    private final Kind kind;
    private final String label;
    private final ResourceLocation id;

    /**
     * Created lazily by the first fit of a PANEL target and only for that kind; it supplies the
     * color texture name, and close releases it through id.
     */
    private Panel panel;

    /**
     * GL object names; zero means not yet created or already deleted, and close and ready depend
     * on that.
     */
    private int fbo;
    private int color;
    private int dist;
    private int depth;

    /**
     * Set only after the framebuffer passes the completeness check, so a first fit that fails
     * leaves width at 0 and ready false.
     */
    private int width;
    private int height;

    private boolean closed;

    private MeshTarget(Kind kind, String label, ResourceLocation id) {
        this.kind = kind;
        this.label = label;
        this.id = id;
    }

    /**
     * Creates an RGBA16F target for a world pass.
     *
     * @param label target name
     * @return target
     */
    public static MeshTarget world(String label) {
        return new MeshTarget(Kind.WORLD, label, null);
    }

    /**
     * Creates a target registered as a texture under the given id.
     *
     * @param id texture id
     * @return target
     */
    public static MeshTarget panel(ResourceLocation id) {
        return new MeshTarget(Kind.PANEL, id.toString(), id);
    }

    public Kind kind() { return kind; }

    public ResourceLocation id() { return id; }

    public int width() { return width; }

    public int height() { return height; }

    /**
     * Needs a framebuffer, a size from a successful fit, and no close.
     */
    public boolean ready() { return fbo != 0 && width > 0 && !closed; }

    /**
     * @return color texture name
     */
    public int colorId() { return color; }

    /**
     * Returns the mesh distance texture.
     *
     * @return mesh distance texture name
     */
    public int distId() { return dist; }

    /**
     * @return depth texture name
     */
    public int depthId() { return depth; }

    /**
     * Ensures the target matches the size.
     *
     * @param w width
     * @param h height
     * @return true if (re)allocated
     */
    public boolean fit(int w, int h) {
        RenderSystem.assertOnRenderThread();
        if (closed) {
            throw new IllegalStateException("Mesh target " + label + " is closed");
        }
        // Each side must be from 1 to the driver's maximum texture size, for example with a cap of
        // 8192 fit(9000, 100) and fit(0, 5) both throw.
        int cap = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (w < 1 || h < 1 || w > cap || h > cap) {
            throw new IllegalArgumentException("Mesh target " + label + " cant be " + w + "x" + h);
        }
        // A second fit at the same size returns false and touches no GL state; any other size
        // falls through and reallocates all three textures.
        if (fbo != 0 && w == width && h == height) return false;

        if (kind == Kind.PANEL && panel == null) {
            panel = new Panel();
            Minecraft.m_91087_().m_91097_().m_118495_(id, panel);
        }

        // Names are generated once per target; later resizes reuse them and only replace their
        // storage.
        if (fbo == 0) {
            fbo = GL30.glGenFramebuffers();
            dist = GlStateManager._genTexture();
            depth = GlStateManager._genTexture();
            // A WORLD target owns its own color texture, while a PANEL takes the name from its
            // Panel, which is why close deletes color only for WORLD.
            color = kind == Kind.WORLD ? GlStateManager._genTexture() : panel.m_117963_();
        }

        // GL state is captured before any binding, and the finally block puts it back even when
        // the completeness check throws.
        Guard base = Guard.capture();
        // The buffer bound at 35055 is saved, target 35052 is bound to zero for the texture
        // uploads, and the saved binding is put back in finally.
        int array = GL11.glGetInteger(35055);
        try {
            GL15.glBindBuffer(35052, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            texture(color, kind == Kind.WORLD ? GL30.GL_RGBA16F : GL11.GL_RGBA8, GL11.GL_RGBA, w, h,
                    GL11.GL_LINEAR);
            texture(dist, GL30.GL_R32F, GL11.GL_RED, w, h, GL11.GL_LINEAR);
            // Depth is uploaded last, so it is still the bound texture when the next line sets its
            // compare mode; moving this line would apply that setting to another texture.
            texture(depth, GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, w, h, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, color, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1,
                    GL11.GL_TEXTURE_2D, dist, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depth, 0);
            // Both color attachments are enabled for drawing, so fragment outputs 0 and 1 write
            // color and distance.
            GL20.glDrawBuffers(new int[] {
                    GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1
            });
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Mesh target " + label + " incomplete " + status);
            }
            width = w;
            height = h;
        } finally {
            GL15.glBindBuffer(35052, array);
            base.restore();
        }
        return true;
    }

    /**
     * Binds name, sets its parameters, and allocates level-0 storage of w by h with no source
     * data; the previous contents are discarded.
     */
    private static void texture(int name, int internal, int format, int w, int h, int filter) {
        params(name, filter);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, w, h, 0, format,
                GL11.GL_FLOAT, 0L);
    }

    private static void params(int name, int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // A maximum level of 0 keeps a single mip level, matching the level-0-only allocation, so
        // filtering never samples missing levels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
    }

    /**
     * Binds color, distance, and depth and clears them.
     *
     * @param r clear red
     * @param g clear green
     * @param b clear blue
     * @param a clear alpha
     * @return restore guard
     */
    public Guard bind(float r, float g, float b, float a) {
        return open(true, r, g, b, a);
    }

    /**
     * Binds without clearing.
     *
     * @return restore guard
     */
    public Guard bind() {
        return open(false, 0f, 0f, 0f, 0f);
    }

    /**
     * Only a target for which ready is true can be opened; the state before the call is captured
     * first, and on success the same Guard is handed to the caller to restore.
     */
    private Guard open(boolean clear, float r, float g, float b, float a) {
        RenderSystem.assertOnRenderThread();
        if (!ready()) {
            throw new IllegalStateException("Mesh target " + label + " needs a fit first");
        }
        Guard base = Guard.capture();
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL11.glViewport(0, 0, width, height);
            // Scissor is turned off and all color and depth writes are enabled, so the clears
            // below cover the whole target whatever state the caller left.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);
            if (clear) {
                // Color attachment 0 gets the requested color, distance at attachment 1 is zeroed,
                // and depth is set to 1, the value the LEQUAL test below compares against.
                GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] { r, g, b, a });
                GL30.glClearBufferfv(GL11.GL_COLOR, 1, new float[] { 0f, 0f, 0f, 0f });
                GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[] { 1f });
            }
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            GL11.glFrontFace(GL11.GL_CCW);
            // Units 0 through 15 have any sampler object unbound, so textures sampled during the
            // pass use their own parameters.
            for (int i = 0; i < 16; i++) {
                GL33.glBindSampler(i, 0);
            }
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        } catch (RuntimeException e) {
            base.restore();
            throw e;
        }
        return base;
    }

    /**
     * Copies this target into a GUI rectangle.
     *
     * @param graphics graphics
     * @param x left
     * @param y top
     * @param w width
     * @param h height
     */
    public void blit(GuiGraphics graphics, int x, int y, int w, int h) {
        // Only PANEL targets are registered as textures, so a WORLD target cannot be drawn this
        // way.
        if (kind != Kind.PANEL) {
            throw new IllegalStateException("Mesh target " + label + " is not a panel");
        }
        // Without a successful fit there is nothing to draw, and the call returns without drawing.
        if (!ready()) return;
        // Color is already premultiplied alpha.
        graphics.m_280262_();
        RenderSystem.enableBlend();
        // Source factor ONE with one minus source alpha composites color as it is stored rather
        // than multiplying it by alpha again.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // The texture is sampled with the v origin at height and a v span of minus height, against
        // a texture size of width by height.
        graphics.m_280411_(id, x, y, w, h, 0f, height, width, -height, width, height);
        // The default blend function and disabled blend are set afterwards, rather than whatever
        // the GUI had before this call.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Deletes the owned GL and texture-manager resources.
     */
    public void close() {
        // A second close does nothing; the render-thread assertion is made only on the first.
        if (closed) return;
        RenderSystem.assertOnRenderThread();
        closed = true;
        if (fbo != 0) GlStateManager._glDeleteFramebuffers(fbo);
        if (dist != 0) GlStateManager._deleteTexture(dist);
        if (depth != 0) GlStateManager._deleteTexture(depth);
        // A PANEL's color texture is not deleted here; it is released by way of its id below.
        if (kind == Kind.WORLD && color != 0) GlStateManager._deleteTexture(color);
        if (panel != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
            panel = null;
        }
        // Zeroing names and size makes ready false, and the closed flag makes any later fit throw.
        fbo = 0;
        color = 0;
        dist = 0;
        depth = 0;
        width = 0;
        height = 0;
    }

    /** Thin no-image texture wrapper. */
    private static final class Panel extends AbstractTexture {
        @Override
        public void m_6704_(ResourceManager manager) { }

        @Override
        public void close() {
            m_117964_();
        }
    }

    /** Saves and restores the state changed by mesh passes. */
    public static final class Guard implements AutoCloseable {
        /**
         * Captured and restored by PostFxRenderer.GlState; the fields below add the depth, blend,
         * cull, clear and array-buffer state it is paired with.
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
         * Makes restore run once, so closing a Guard after restoring it does not apply the old
         * state a second time.
         */
        private boolean restored;

        private Guard(PostFxRenderer.GlState base, int depthFunc, int[] blendFunc, int[] blendEquation,
                int cullFace, int frontFace, float[] clearColor, float clearDepth, int arrayBuffer) {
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
         * @return captured state
         */
        public static Guard capture() {
            // Every value is read from GL when capture is called, so it must run before the
            // changes it is meant to undo.
            float[] color = new float[4];
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, color);
            return new Guard(PostFxRenderer.GlState.capture(),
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
                    color,
                    GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE),
                    GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING));
        }

        /**
         * The base state goes back first, then the extra values below.
         */
        public void restore() {
            if (restored) return;
            restored = true;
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
            restore();
        }
    }
}
