package cyou.rimuru.rimulib.mc1201.client.text;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Text and decoration drawing for the TESS look.
 * <p>
 * Three font faces, each shipped at several raster densities; the density
 * whose pixel size best matches the current GUI pixels per unit is chosen at
 * draw time. Glyph vertices are recolored by position through a
 * {@link Paint}, and the title word and simple quads are drawn in immediate
 * mode on the shared Tesselator. */
public final class TessType {
    /** Hue stops of the spectrum gradient. */
    public static final int[] SPECTRUM =
        { 0xFF222C, 0xFF8010, 0xFFE21E, 0x28EC54, 0x1C84FF, 0x5430FF, 0xBA3CFF };

    /**
     * These are raster densities times ten, so 15 means 1.5 pixels per unit.
     */
    private static final int[] LEVELS = { 10, 15, 20, 30, 40, 60 };
    /**
     * This is the baseline's offset from the top of a glyph line, in font units.
     */
    private static final float BASELINE = 7f;
    private static final int LIGHT = 0xF000F0;

    public enum Face {
        DISPLAY("display", 16f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        private final Style[] styles = new Style[LEVELS.length];
        final float cap;

        Face(String name, float size) {
            for (int i = 0; i < LEVELS.length; i++)
                styles[i] = Style.f_131099_.m_131150_(new ResourceLocation("rimulib", "tess_" + name + "_" + LEVELS[i] + "_mc1201"));
            // The cap height is 70% of the face size, so DISPLAY gives 11.2.
            cap = size * 0.7f;
        }
    }

    /** Color at a point of the drawn text: u runs 0..1 along its width, v is
     *  0 at the cap tops and 1 at the baseline. */
    public interface Paint {
        int at(float u, float v);

        static Paint flat(int argb) { return (u, v) -> argb; }
    }

    private TessType() {}

    /** The spectrum at position {@code p} (wrapping over the stops),
     *  smoothstepped between stops in linear light and lifted toward white
     *  by {@code lift}. */
    public static int spectrum(float p, float lift) {
        int n = SPECTRUM.length;
        // This is a floored modulo that wraps negative positions too. For example, p = -0.5 gives
        // f = 6.5, which blends the last stop into the first.
        float f = p - (float) Math.floor(p / n) * n;
        int i = (int) f;
        float k = f - i;
        // The smoothstep flattens the blend at each stop. With k = 0.5 it stays 0.5, and with k =
        // 0.25 it becomes 0.15625.
        k = k * k * (3 - 2 * k);

        int a = SPECTRUM[i % n], b = SPECTRUM[(i + 1) % n];
        // Squaring approximates a decode to linear light. The channel shifts are masked inside
        // lin.
        float r = lin(a >> 16), g = lin(a >> 8), bl = lin(a);
        r += (lin(b >> 16) - r) * k;
        g += (lin(b >> 8) - g) * k;
        bl += (lin(b) - bl) * k;
        // A lift of 0 leaves the color unchanged, and a lift of 1 turns it white.
        r += (1 - r) * lift; g += (1 - g) * lift; bl += (1 - bl) * lift;
        return 0xFF000000 | srgb(r) << 16 | srgb(g) << 8 | srgb(bl);
    }

    /** The spectrum across the text at a slight tilt, eased to white by
     *  {@code lift}, with {@code alpha} on every color. */
    public static Paint prism(float phase, float span, float lift, float alpha) {
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255) << 24;
        // The v term tilts the bands, so cap tops and the baseline sit 0.35 of a stop apart.
        return (u, v) -> a | spectrum(phase + u * span + v * 0.35f, lift) & 0xFFFFFF;
    }

    private static float lin(int c) { float s = (c & 0xFF) / 255f; return s * s; }

    private static int srgb(float l) {
        // The square root undoes lin's squaring, and the 0.5 makes the result round to nearest.
        return Mth.m_14045_((int) (Math.sqrt(Mth.m_14036_(l, 0, 1)) * 255 + .5), 0, 255);
    }

    // --- type --------------------------------------------------------------

    private record Laid(Component[] letters, float[] xs, float width) {}

    private static float density(GuiGraphics g) {
        // The square root of the absolute 2x2 determinant gives the pose's uniform scale factor,
        // so the result holds under rotation.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()))
            * (float) Minecraft.m_91087_().m_91268_().m_85449_();
    }

    private static int level(float pixels) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++)
            if (Math.abs(LEVELS[i] / 10f - pixels) < Math.abs(LEVELS[best] / 10f - pixels)) best = i;
        return best;
    }

    /** One component per letter with its own x, so tracking can be added
     *  between letters. */
    private static Laid lay(Face face, int level, String s, float tracking) {
        Font font = Minecraft.m_91087_().f_91062_;
        Style style = face.styles[level];
        // Iterating by code point keeps characters outside the BMP as single letters.
        int[] points = s.codePoints().toArray();
        Component[] letters = new Component[points.length];
        float[] xs = new float[points.length];
        float x = 0;
        for (int i = 0; i < points.length; i++) {
            letters[i] = Component.m_237113_(Character.toString(points[i])).m_130948_(style);
            xs[i] = x;
            // Tracking is added only between letters, so the total width has no trailing gap.
            x += font.m_92865_().m_92384_(letters[i]) + (i < points.length - 1 ? tracking : 0);
        }
        return new Laid(letters, xs, x);
    }

    public static float width(GuiGraphics g, Face face, String s, float scale, float tracking) {
        return lay(face, level(density(g) * scale), s, tracking).width * scale;
    }

    /** Anchored at {@code x} by {@code align} (0 left edge, 1 right edge),
     *  baseline at {@code y}; returns the drawn width. */
    public static float draw(GuiGraphics g, Face face, String s, float x, float y,
            float align, float scale, float tracking, Paint paint, float alpha, float halo) {
        // Near-invisible or empty text draws nothing and reports a width of zero.
        if (alpha <= 0.004f || s.isEmpty()) return 0;

        Laid laid = lay(face, level(density(g) * scale), s, tracking);
        float w = laid.width * scale;
        Matrix4f pose = new Matrix4f(g.m_280168_().m_85850_().m_252922_())
            .translate(x - w * align, y - BASELINE * scale, 0).scale(scale, scale, 1);
        float capTop = BASELINE - face.cap;

        g.m_280262_();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        if (halo > 0) {
            Paint dark = Paint.flat(0xFF000000);
            // The radius is divided by scale, so the halo stays about 0.9 pose units wide at any
            // text scale.
            ring(buffers, pose, laid, dark, .9f / scale, capTop, face.cap, alpha * Math.min(halo, 1f) * .28f);
            // A halo above 1 adds a wider, fainter second ring, whose strength grows with the
            // excess over 1.
            if (halo > 1)
                ring(buffers, pose, laid, dark, 2.4f / scale, capTop, face.cap, alpha * (halo - 1) * .16f);
        }
        letters(buffers, pose, laid, paint, capTop, face.cap, alpha);
        // Flushing here draws halo copies and letters in order, before any later immediate-mode
        // drawing.
        buffers.m_109911_();
        return w;
    }

    /** Eight copies offset around a circle of radius {@code r}, given in
     *  local units so the halo keeps its size on screen at any scale. */
    private static void ring(MultiBufferSource buffers, Matrix4f pose, Laid laid, Paint dark,
            float r, float capTop, float cap, float alpha) {
        for (int k = 0; k < 8; k++) {
            // The eight offsets are at 45 degree steps.
            double a = k * Math.PI / 4;
            letters(buffers, new Matrix4f(pose).translate((float) Math.cos(a) * r,
                (float) Math.sin(a) * r, 0), laid, dark, capTop, cap, alpha);
        }
    }

    /** Draws each letter at its laid x through {@link Painted}, so every
     *  glyph vertex takes its color from the paint. */
    private static void letters(MultiBufferSource buffers, Matrix4f pose, Laid laid, Paint paint,
            float capTop, float cap, float alpha) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Each render type gets its own wrapper, but all wrappers share this paint and layout.
        MultiBufferSource painted = type -> new Painted(buffers.m_6299_(type),
            paint, laid.width, capTop, cap, alpha);
        for (int i = 0; i < laid.letters.length; i++)
            font.m_272191_(laid.letters[i].m_7532_(), laid.xs[i], 0, -1, false,
                pose, painted, Font.DisplayMode.NORMAL, 0, LIGHT);
    }

    /** Recolors glyph vertices by position: the position recorded by the
     *  vertex call picks the paint color when the color call follows. */
    private static final class Painted implements VertexConsumer {
        private final VertexConsumer out;
        private final Paint paint;
        private final float width, capTop, cap, alpha;
        private float x, y;

        Painted(VertexConsumer out, Paint paint, float width, float capTop, float cap, float alpha) {
            this.out = out; this.paint = paint; this.width = width;
            this.capTop = capTop; this.cap = cap; this.alpha = alpha;
        }

        @Override public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            // This records the position only. The color is computed when the color call arrives,
            // so a vertex must set its position before its color.
            this.x = x; this.y = y; out.m_252986_(pose, x, y, z); return this;
        }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x; this.y = (float) y; out.m_5483_(x, y, z); return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // u is measured in local laid units against the layout width, and the 0.001 floor
            // guards against dividing by zero width.
            float u = Mth.m_14036_(x / Math.max(width, .001f), 0, 1);
            float v = Mth.m_14036_((y - capTop) / cap, 0, 1);
            int p = paint.at(u, v);
            // The final alpha multiplies the paint alpha, the incoming alpha and the draw alpha.
            // The incoming r, g and b are discarded.
            int pa = Mth.m_14045_((int) ((p >>> 24) * a / 255f * alpha), 0, 255);
            out.m_6122_(p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF, pa);
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { out.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { out.m_141991_(); }
    }

    /** The title word, drawn from pre-rasterized textures rather than the
     *  font; its sizes below are in cap heights. */
    public static final class Title {
        /** Ink width of the word, in cap heights. */
        public static final float WORD = 11.78f;
        static final float PAD = .2f, CUT = .7f, GLOW_PAD = .6f;

        private static final int[] HEIGHTS = { 16, 24, 40, 60, 90, 135, 200 };
        private static final int SLICES = 24;

        private Title() {}

        /** Centered on {@code cx} with the cap tops at {@code top}; the upper
         *  and lower parts of the word are shifted apart horizontally by
         *  {@code shear}. The texture height closest to the on-screen cap
         *  size is used. */
        public static void draw(GuiGraphics g, float cx, float top, float cap, float shear,
                Paint paint, float alpha, float halo) {
            if (alpha <= .004f) return;
            float px = cap * density(g);
            int best = 0;
            for (int i = 1; i < HEIGHTS.length; i++)
                if (Math.abs(HEIGHTS[i] - px) < Math.abs(HEIGHTS[best] - px)) best = i;

            // Texture box: the ink plus PAD on each side, 1.4 caps tall.
            ResourceLocation id = new ResourceLocation("rimulib", "textures/gui/tess_title_" + HEIGHTS[best] + ".png");
            // The box is WORD plus 2 PAD, which is 12.18 caps wide, and the word is centered, so
            // it starts 6.09 caps left of cx.
            float x0 = cx - 6.0899997f * cap, y0 = top - PAD * cap;
            // The height 1.4 is PAD, plus one cap, plus PAD.
            float w = 12.179999f * cap, h = 1.4f * cap;
            // This is (PAD + CUT) / 1.4 = 0.9 / 1.4, so the split falls 0.7 caps below the cap
            // tops.
            float cutV = 0.64285713f;

            BufferBuilder buffer = begin(g, id);
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();

            if (halo > 0) {
                // Dark copies offset around a ring of radius 1.1.
                Paint dark = Paint.flat(0xFF000000);
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    float dx = (float) Math.cos(a) * 1.1f, dy = (float) Math.sin(a) * 1.1f;
                    // The ring radius is a fixed 1.1 pose units regardless of cap.
                    halves(buffer, m, x0 + dx, y0 + dy, w, h, cutV, shear, dark, alpha * halo * .2f);
                }
            }
            halves(buffer, m, x0, y0, w, h, cutV, shear, paint, alpha);
            end(buffer);
        }

        private static void halves(BufferBuilder buffer, Matrix4f m, float x0, float y0,
                float w, float h, float cutV, float shear, Paint paint, float alpha) {
            // The upper part moves right and the lower part moves left, each by half the shear.
            strip(buffer, m, x0 + shear * .5f, y0, w, h, 0, cutV, PAD, paint, alpha);
            strip(buffer, m, x0 - shear * .5f, y0, w, h, cutV, 1, PAD, paint, alpha);
        }

        /** Sliced into narrow quads so the paint can vary along the word;
         *  u is remapped past the side padding so the paint spans the ink. */
        private static void strip(BufferBuilder buffer, Matrix4f m, float x0, float y0,
                float w, float h, float v0, float v1, float padH, Paint paint, float alpha) {
            // This is the padding's share of the box width. For the title it is 0.2 / 12.18, which
            // is about 0.0164.
            float pad = padH / (WORD + 2 * padH);
            for (int i = 0; i < SLICES; i++) {
                float ua = (float) i / SLICES, ub = (float) (i + 1) / SLICES;
                // The paint coordinate runs 0 to 1 over the ink only. Slices that reach into the
                // padding fall outside that range, and tint clamps them.
                float pa = (ua - pad) / (1 - 2 * pad), pb = (ub - pad) / (1 - 2 * pad);
                vertex(buffer, m, x0 + w * ua, y0 + h * v0, ua, v0, tint(paint, pa, v0, alpha));
                vertex(buffer, m, x0 + w * ua, y0 + h * v1, ua, v1, tint(paint, pa, v1, alpha));
                vertex(buffer, m, x0 + w * ub, y0 + h * v1, ub, v1, tint(paint, pb, v1, alpha));
                vertex(buffer, m, x0 + w * ub, y0 + h * v0, ub, v0, tint(paint, pb, v0, alpha));
            }
        }

        private static int tint(Paint paint, float u, float v, float alpha) {
            int p = paint.at(Mth.m_14036_(u, 0, 1), Mth.m_14036_(v, 0, 1));
            // Only the alpha is scaled, while the RGB passes through unchanged.
            return Mth.m_14045_((int) ((p >>> 24) * alpha), 0, 255) << 24 | p & 0xFFFFFF;
        }

        /** Behind the word: a dark veil and a soft glow texture tinted by the
         *  paint's middle row. */
        public static void backdrop(GuiGraphics g, float cx, float top, float cap,
                Paint paint, float veil, float glow) {
            float cy = top + cap * .5f;
            // The veil spans 7.29 caps to each side of the center.
            if (veil > .004f) veil(g, cx, cy, 7.29f * cap, 1.5f * cap, veil);
            if (glow <= .004f) return;

            BufferBuilder buffer = begin(g, new ResourceLocation("rimulib", "textures/gui/tess_title_glow.png"));
            // The glow box is WORD plus 2 GLOW_PAD wide, which is 12.98 caps, and 1 + 2 × 0.6 =
            // 2.2 caps tall.
            float x0 = cx - 6.49f * cap, w = 12.98f * cap;
            float y0 = top - GLOW_PAD * cap, h = 2.2f * cap;
            strip(buffer, g.m_280168_().m_85850_().m_252922_(), x0, y0, w, h, 0, 1, GLOW_PAD,
                (u, v) -> paint.at(u, .5f), glow);
            end(buffer);
        }
    }

    // --- quads -------------------------------------------------------------
    //
    // Immediate-mode quads on the shared Tesselator.

    private static BufferBuilder begin(GuiGraphics g, ResourceLocation texture) {
        g.m_280262_();
        Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117960_(true, false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        return buffer;
    }

    private static BufferBuilder begin(GuiGraphics g) {
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return buffer;
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, float x, float y,
            float u, float v, int argb) {
        buffer.m_252986_(m, x, y, 0).m_7421_(u, v)
            .m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, float x, float y, int argb) {
        buffer.m_252986_(m, x, y, 0)
            .m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    private static void end(BufferBuilder buffer) {
        // The depth test is turned back on after every batch, whatever its state was before begin.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableDepthTest();
    }

    /** A horizontal bar from {@code x0} to {@code x1}, {@code thick} tall
     *  below {@code y}, painted along its length at v 0.5. */
    public static void rule(GuiGraphics g, float x0, float x1, float y, float thick, Paint paint, float alpha) {
        // There is one segment per 12 units, between 1 and 32. For example, 100 units gives 8
        // segments.
        int n = Math.max(1, Math.min(32, (int) (Math.abs(x1 - x0) / 12)));
        BufferBuilder buffer = begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < n; i++) {
            float ua = (float) i / n, ub = (float) (i + 1) / n;
            int ca = fade(paint.at(ua, .5f), alpha), cb = fade(paint.at(ub, .5f), alpha);
            float xa = x0 + (x1 - x0) * ua, xb = x0 + (x1 - x0) * ub;
            vertex(buffer, m, xa, y, ca);
            vertex(buffer, m, xa, y + thick, ca);
            vertex(buffer, m, xb, y + thick, cb);
            vertex(buffer, m, xb, y, cb);
        }
        end(buffer);
    }

    private static int fade(int argb, float alpha) {
        return Mth.m_14045_((int) ((argb >>> 24) * alpha), 0, 255) << 24 | argb & 0xFFFFFF;
    }

    /** Four corner brackets around ({@code x}, {@code y}). */
    public static void lock(GuiGraphics g, float x, float y, float size, float arm, float thick, int argb) {
        for (int k = 0; k < 4; k++) {
            // Bit 0 of k picks left or right and bit 1 picks top or bottom, so k = 0 is the
            // top-left corner.
            float sx = (k & 1) == 0 ? -1 : 1, sy = (k & 2) == 0 ? -1 : 1;
            float cx = x + sx * size, cy = y + sy * size;
            // Each corner gets one horizontal arm and one vertical arm, and both grow inward from
            // the corner point.
            box(g, cx - (sx > 0 ? arm : 0), cy - (sy > 0 ? thick : 0), arm, thick, argb);
            box(g, cx - (sx > 0 ? thick : 0), cy - (sy > 0 ? arm : 0), thick, arm, argb);
        }
    }

    /** A black field, {@code alpha} at the center, fading smoothly to nothing
     *  at the {@code halfW} x {@code halfH} edges. */
    public static void veil(GuiGraphics g, float cx, float cy, float halfW, float halfH, float alpha) {
        final int nx = 24, ny = 6;
        BufferBuilder buffer = begin(g);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < nx; i++) {
            // s and t run from -1 to 1 across the field.
            float sa = 2f * i / nx - 1, sb = 2f * (i + 1) / nx - 1;
            for (int j = 0; j < ny; j++) {
                float ta = 2f * j / ny - 1, tb = 2f * (j + 1) / ny - 1;
                vertex(buffer, m, cx + sa * halfW, cy + ta * halfH, dark(sa, ta, alpha));
                vertex(buffer, m, cx + sa * halfW, cy + tb * halfH, dark(sa, tb, alpha));
                vertex(buffer, m, cx + sb * halfW, cy + tb * halfH, dark(sb, tb, alpha));
                vertex(buffer, m, cx + sb * halfW, cy + ta * halfH, dark(sb, ta, alpha));
            }
        }
        end(buffer);
    }

    private static int dark(float s, float t, float alpha) {
        float ks = 1 - s * s, kt = 1 - t * t;
        // Each axis uses the factor k(2 - k) with k = 1 - s². It is 1 at the center, 0 at the
        // edges, and has zero slope at the center.
        return Mth.m_14045_((int) (alpha * ks * (2 - ks) * kt * (2 - kt) * 255), 0, 255) << 24;
    }

    /** Fills a rectangle at float position and size by scaling an 8x8 fill. */
    public static void box(GuiGraphics g, float x, float y, float w, float h, int argb) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0);
        // The fill is drawn as an 8 by 8 square, so it is scaled by w/8 and h/8 to reach the float
        // size.
        pose.m_85841_(w / 8f, h / 8f, 1);
        g.m_280509_(0, 0, 8, 8, argb);
        pose.m_85849_();
    }
}
