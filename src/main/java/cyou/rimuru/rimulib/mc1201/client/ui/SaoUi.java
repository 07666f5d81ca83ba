package cyou.rimuru.rimulib.mc1201.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * The design tokens and drawing of the "White Space" interface.
 *
 * <p>Every shape is a single quad whose look is computed per pixel by the
 * {@code white_space} shader; the mode, flags, colour and coverage are
 * packed into the vertex colour.
 */
public final class SaoUi {
    private SaoUi() {}

    // ----- colour (24-bit; the alpha byte is supplied per draw call) ------

    /** The backdrop. */
    public static final int BACKDROP = 0xFFFFFF;
    /** Panel fill. */
    public static final int PLATE = 0xFBFBFC;
    /** Panel header fill. */
    public static final int HEADER = 0xEEF0F3;
    /** Panel rim and hairlines. */
    public static final int BORDER = 0xC9CED6;
    /** Ink. */
    public static final int INK = 0x3B4048;
    /** Secondary ink. */
    public static final int INK_DIM = 0x8A9099;
    /** Muted ink. */
    public static final int INK_OFF = 0xB5BAC2;
    /** The accent. */
    public static final int GOLD = 0xF4B63F;
    /** Pale accent. */
    public static final int GOLD_PALE = 0xFFF4DC;
    /** Shadow colour. */
    public static final int SHADOW = 0x1A2230;
    /** The ready colour. */
    public static final int READY = 0x2E9E5B;
    /** The clash colour. */
    public static final int CLASH = 0xD94848;
    /** Glass tint. */
    public static final int GLASS = 0xF2F8FF;

    // ----- corner shapes --------------------------------------------------

    public static final int C2 = 0;
    public static final int C4 = 1;
    public static final int C8 = 2;
    public static final int PILL = 3;

    // ----- disc styles ----------------------------------------------------

    public static final int FILL = 0;
    public static final int RING = 1;
    public static final int GLOW = 2;
    public static final int RING_THICK = 3;
    public static final int FACE = 4;

    // ----- flag bits ------------------------------------------------------

    public static final int CRACKING = 1;
    public static final int FLAT = 2;
    public static final int TRI = 64;

    // ----- plumbing -------------------------------------------------------

    public static ShaderInstance shader;
    public static final ResourceLocation SHADER = rl("white_space");

    /** Font resolution levels, in tenths of a pixel per design unit. */
    private static final int[] LEVELS = {10, 15, 20, 25, 30, 40, 50};
    private static final ResourceLocation[] TEXT = fonts("text");
    private static final ResourceLocation[] CAPTION = fonts("caption");
    private static final ResourceLocation[] TITLE = fonts("title");
    /** The current resolution level, read by the text helpers. */
    private static int level = 2;

    /** The noise texture the shapes are drawn with. */
    private static final ResourceLocation NOISE = rl("textures/gui/white_space_noise.png");

    /** Shader modes; must match the shader. */
    private static final int PLATE_MODE = 0;
    private static final int SHADOW_MODE = 1;
    private static final int DISC_MODE = 2;
    private static final int ARC_MODE = 3;
    private static final int WIPE_MODE = 4;
    private static final int SHARD_MODE = 5;
    private static final int RETICLE_MODE = 6;
    private static final int RULE_MODE = 7;
    public static final int RULE_IN = 1;
    public static final int RULE_OUT = 2;
    public static final int RULE_FLAT = 4;
    /** Flag nibble of the mirrored shard. */
    public static final int MIRROR = 4;

    /** Nothing to load; kept as a call site for screens. */
    public static void init() {}

    static ResourceLocation rl(String path) {
        return new ResourceLocation("rimulib", path);
    }

    private static ResourceLocation[] fonts(String face) {
        ResourceLocation[] out = new ResourceLocation[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++) {
            out[i] = rl("white_space_" + face + "_" + LEVELS[i] + "_mc1201");
        }
        return out;
    }

    /** Choose the font resolution level for the given pixels per design unit. */
    public static void resolution(float pixelsPerDesign) {
        level = levelFor(pixelsPerDesign);
    }

    /** The level whose size is nearest to {@code pixelsPerDesign}. */
    private static int levelFor(float pixelsPerDesign) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            // A strict less-than means a tie keeps the lower level. For example, 1.75 picks 15
            // (index 1), not 20.
            if (Math.abs(LEVELS[i] / 10f - pixelsPerDesign) < Math.abs(LEVELS[best] / 10f - pixelsPerDesign)) best = i;
        }
        return best;
    }

    /** The caption font at the level nearest to {@code guiScale}. */
    public static MutableComponent screenCaption(Component c, float guiScale) {
        int at = levelFor(guiScale);
        return c.m_6881_().m_130938_(style -> style.m_131150_(CAPTION[at]));
    }

    public static MutableComponent text(Component c) {
        return c.m_6881_().m_130938_(style -> style.m_131150_(TEXT[level]));
    }

    public static MutableComponent text(String s) {
        return text(Component.m_237113_(s));
    }

    public static MutableComponent caption(Component c) {
        return c.m_6881_().m_130938_(style -> style.m_131150_(CAPTION[level]));
    }

    public static MutableComponent caption(String s) {
        return caption(Component.m_237113_(s));
    }

    /** The title font at the current level. */
    public static MutableComponent title(String s) {
        return Component.m_237113_(s).m_130938_(style -> style.m_131150_(TITLE[level]));
    }

    /** Upper-cases and letter-spaces: one space between characters, a space
     *  in the text becomes two. */
    public static String spaced(String s) {
        // Locale.ROOT keeps the upper-casing the same whatever the user's language.
        String up = s.toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            b.append(c == ' ' ? "  " : String.valueOf(c));
            // No space is added after the last character, so "ab" becomes "A B".
            if (i < up.length() - 1) b.append(' ');
        }
        return b.toString();
    }

    // ----- colour ---------------------------------------------------------

    public static int argb(float alpha, int rgb) {
        // The alpha is rounded and clamped to 0–255, and any high bits of rgb are dropped.
        return (Mth.m_14045_(Math.round(alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear mix between two 24-bit colours, {@code t} ∈ [0, 1]. */
    public static int mix(int a, int b, float t) {
        // t is clamped first, so values outside 0–1 return one of the two ends instead of
        // extrapolating.
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.m_14179_(t, a & 0xFF, b & 0xFF));
        return (r << 16) | (g << 8) | bl;
    }

    // ----- GUI stack ------------------------------------------------------

    public static Matrix4f matrix(Matrix3x2f m) {
        // Builds a 3D matrix from the 2D affine one. The translation goes in the last row, m20 and
        // m21, to match JOML's column-major constructor order.
        return new Matrix4f(
                m.m00, m.m01, 0, 0,
                m.m10, m.m11, 0, 0,
                0,     0,     1, 0,
                m.m20, m.m21, 0, 1);
    }

    /** Flush pending draws and clear the depth buffer, so later draws are not
     *  depth-tested against earlier ones. */
    public static void newLayer(GuiGraphics g) {
        g.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_); // GL_DEPTH_BUFFER_BIT
    }

    // ----- drawing primitives ---------------------------------------------

    /** A panel quad. {@code corner} is one of C2/C4/C8/PILL; {@code border}
     *  draws the rim. */
    public static void plate(GuiGraphics g, int x, int y, int w, int h,
                             int rgb, float alpha, int corner, boolean border) {
        int c565 = rgb565(rgb);
        // The 16-bit 565 colour is split across the red and green bytes. The blue byte carries the
        // alpha.
        shape(g, PLATE_MODE, (corner & 3) | (border ? 4 : 0), x, y, w, h, c565 >> 8, c565, alpha8(alpha));
    }

    /** A drop shadow: the panel grown by 8 on every side, or 16 when
     *  {@code wide}. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h,
                              int rgb, float alpha, int corner, boolean wide) {
        // The rim thickness also goes to the shader through the nibble's bit 4.
        int m = wide ? 16 : 8;
        int c565 = rgb565(rgb);
        shape(g, SHADOW_MODE, (corner & 3) | (wide ? 4 : 0), x - m, y - m, w + 2 * m, h + 2 * m, c565 >> 8, c565, alpha8(alpha));
    }

    /** A disc of diameter {@code d} ({@code style} = FILL, RING, ...). */
    public static void disc(GuiGraphics g, int x, int y, int d, int rgb, float alpha, int style) {
        int c565 = rgb565(rgb);
        shape(g, DISC_MODE, style, x, y, d, d, c565 >> 8, c565, alpha8(alpha));
    }

    /** An arc gauge of diameter {@code d}; {@code fraction} is the filled
     *  part, {@code alpha} the presence fade, quantized to eighths. */
    public static void arc(GuiGraphics g, int x, int y, int d,
                           int rgb, float fraction, float alpha) {
        if (alpha <= 0) return;
        int c565 = rgb565(rgb);
        // Here the last byte is the filled fraction. The fade travels in the nibble, so a faded
        // arc can still show its fill.
        shape(g, ARC_MODE, eighths(alpha), x, y, d, d, c565 >> 8, c565, alpha8(fraction));
    }

    /** The backdrop wipe over a {@code w}×{@code h} area; {@code progress}
     *  is passed to the shader with 16-bit precision. */
    public static void wipe(GuiGraphics g, int w, int h, float progress, float alpha) {
        // The progress is split across two bytes. For example, 0.5 gives 32768, so red is 0x80 and
        // green is 0x00.
        int p = Math.round(Mth.m_14036_(progress, 0f, 1f) * 65535f);
        shape(g, WIPE_MODE, 0, 0, 0, w, h, p >> 8, p, alpha8(alpha));
    }

    /** The glass shard (mode 5) on a 64×64 quad. */
    public static void shard(GuiGraphics g, int rgb, float alpha, int flags) {
        int c565 = rgb565(rgb);
        shape(g, SHARD_MODE, flags, 0, 0, 64, 64, c565 >> 8, c565, alpha8(alpha));
    }

    /**
     * The mirrored shard, sampling the texture captured by {@link WhiteSpaceMirror}.
     * The placement is passed through the texture coordinates.
     *
     * @param cx       horizontal placement, 0–1
     * @param cy       vertical placement, 0–1
     * @param tilt     radians
     * @param zoom     0.80–1.30
     * @param cracking sets the cracking flag
     */
    public static void mirrorShard(GuiGraphics g, float cx, float cy, float tilt, float zoom,
                                   float alpha, boolean cracking) {
        // The placement is carried in the texture coordinates as integers from 0 to 2047, so 0.5
        // gives 1024.
        int px = Mth.m_14045_(Math.round(cx * 2047f), 0, 2047);
        int py = Mth.m_14045_(Math.round(cy * 2047f), 0, 2047);
        // The tilt becomes a fraction of a full turn that wraps into [0, 1). For example, a tilt
        // of 0 gives 0.5, and a tilt of -π gives 0.
        float turn = Mth.m_14091_(tilt / (2f * (float) Math.PI) + 0.5f, 1f);
        int r = Mth.m_14045_(Math.round(turn * 255f), 0, 255);
        // Zoom maps 0.80–1.30 onto 0–255, so 1.05 gives about 128. Values outside that range are
        // clamped.
        int gz = Mth.m_14045_(Math.round(((zoom - 0.80f) / 0.50f) * 255f), 0, 255);
        int a = alpha8(alpha);
        if (a <= 0) return;
        // Same packing as shape(), but the nibble carries MIRROR and CRACKING, red holds the tilt
        // and green holds the zoom. The 0.25 offsets on px and py keep the integer positions away
        // from rounding edges when the shader reads them back.
        int color = ((0x80 | ((MIRROR | (cracking ? CRACKING : 0)) << 4) | SHARD_MODE) << 24) | (r << 16) | (gz << 8) | a;
        draw(g, cyou.rimuru.rimulib.mc1201.client.ui.WhiteSpaceMirror.ID, 0, 0, 64, 64, px + 0.25f, py + 0.25f, color);
    }

    /** The selection reticle, a 24×24 quad centered at (cx, cy);
     *  {@code hover} drives the shape, {@code alpha} is the presence fade,
     *  quantized to eighths. */
    public static void reticle(GuiGraphics g, int cx, int cy, int rgb, float hover, float alpha) {
        if (alpha <= 0f) return;
        int c565 = rgb565(rgb);
        shape(g, RETICLE_MODE, eighths(alpha), cx - 12, cy - 12, 24, 24, c565 >> 8, c565, alpha8(hover));
    }

    /** A rule (mode 7) without fade flags. */
    public static void rule(GuiGraphics g, int x, int y, int w, int rgb, float drawn, float alpha) {
        ruleSegment(g, x, y, w, rgb, drawn, alpha, 0);
    }

    /** {@code fade}: {@code 1} in, {@code 2} out, {@code 4} flat.
     *  {@code y} is the line's center; the quad extends ±3 px from it. */
    public static void ruleSegment(GuiGraphics g, int x, int y, int w, int rgb,
                                   float drawn, float alpha, int fade) {
        // The alpha does not go into the alpha byte. It blends the colour from white towards rgb,
        // so a rule at alpha 0 would be pure white.
        if (alpha <= 0f || drawn <= 0f) return;
        // alpha fades the colour towards white
        int c24 = mix(0xFFFFFF, rgb, alpha);
        int c565 = rgb565(c24);
        shape(g, RULE_MODE, fade, x, y - 3, w, 6, c565 >> 8, c565, alpha8(drawn));
    }

    // ----- encoding -------------------------------------------------------

    private static int rgb565(int rgb) {
        // The top 5, 6 and 5 bits of red, green and blue are kept. For example, 0xFFFFFF gives
        // 0xFFFF.
        return (((rgb >> 19) & 0x1F) << 11) | (((rgb >> 10) & 0x3F) << 5) | ((rgb >> 3) & 0x1F);
    }

    private static int alpha8(float a) {
        return Mth.m_14045_(Math.round(a * 255f), 0, 255);
    }

    /** Quantizes {@code a} to eighths, as 0–7. */
    private static int eighths(float a) {
        // The result is round(a*8) - 1, clamped to 0–7. Both 0.06 and 0.125 give 0, and 1.0 gives
        // 7. A positive alpha below 1/16 still draws at the lowest step.
        return Mth.m_14045_(Math.round(a * 8f) - 1, 0, 7);
    }

    private static void shape(GuiGraphics g, int mode, int nibble, int x, int y, int w, int h,
                              int r, int gr, int b) {
        if (w <= 0 || h <= 0) return;
        // These modes still draw when the last byte is zero.
        if (mode != WIPE_MODE && mode != ARC_MODE && mode != RETICLE_MODE && mode != RULE_MODE && b <= 0) return;
        // The top byte is 1 | nibble (3 bits) | mode (4 bits); bit 7 is always set, so the alpha
        // byte is never zero. For example, PLATE_MODE with corner C8 and border gives 0x80 | (6 <<
        // 4) | 0 = 0xE0.
        int color = ((0x80 | ((nibble & 7) << 4) | mode) << 24) | ((r & 255) << 16) | ((gr & 255) << 8) | (b & 255);
        // The texture coordinates start at w and h, plus 0.25, so the shader can recover the quad
        // size in pixels. The coordinates of each vertex differ only by 0.5.
        draw(g, NOISE, x, y, w, h, w + 0.25f, h + 0.25f, color);
    }

    /** Draw one quad with the white space shader bound, the parameters
     *  packed into the vertex colour. */
    private static void draw(GuiGraphics g, ResourceLocation texture, int x, int y, int w, int h,
                             float u, float v, int color) {
        // Nothing is drawn until the shader has been assigned.
        if (shader == null) return;
        // Pending GUI draws are flushed first, so this quad is layered after them.
        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is turned off for the quad and turned back on afterwards. Depth testing is
        // therefore always on after this call, whatever it was before.
        RenderSystem.disableDepthTest();

        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int gr = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        buffer.m_252986_(m, x, y, 0f).m_7421_(u, v).m_6122_(r, gr, b, a).m_5752_();
        buffer.m_252986_(m, x, y + h, 0f).m_7421_(u, v + 0.5f).m_6122_(r, gr, b, a).m_5752_();
        buffer.m_252986_(m, x + w, y + h, 0f).m_7421_(u + 0.5f, v + 0.5f).m_6122_(r, gr, b, a).m_5752_();
        buffer.m_252986_(m, x + w, y, 0f).m_7421_(u + 0.5f, v).m_6122_(r, gr, b, a).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.enableDepthTest();
    }
}
