package cyou.rimuru.rimulib.client.text;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Custom text and decoration drawing.
 *
 * <p>Text is laid out as {@link TextRenderable.Styled} glyphs and injected into
 * the GUI render state directly, so we own the vertex colour and can paint each
 * vertex with a {@link Paint}.
 */
public final class TessType {
    /** Hues around the colour wheel, sRGB. */
    public static final int[] SPECTRUM = { 0xFF222C, 0xFF8010, 0xFFE21E, 0x28EC54, 0x1C84FF, 0x5430FF, 0xBA3CFF };

    /**
     * Available font raster sizes, in tenths of a pixel. Each face has one font per size,
     * {@code rimulib:tess_<face>_<size>}.
     */
    private static final int[] LEVELS = { 10, 15, 20, 30, 40, 60 };
    /** The baseline the run sits on, in em units; ascent stacks upward from it. */
    private static final float BASELINE = 7f;
    /** Every glyph draws full-brightness. */
    private static final int LIGHT = 0x00F000F0;

    /** A typeface: one font per level, and its capital height. */
    public enum Face {
        DISPLAY("display", 16f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        private final FontDescription[] levels = new FontDescription[LEVELS.length];
        /** Cached per level so drawing allocates no styles. */
        private final Style[] styles = new Style[LEVELS.length];
        /** Capital height in em units. */
        final float cap;

        Face(String name, float size) {
            for (int i = 0; i < LEVELS.length; i++) {
                levels[i] = new FontDescription.Resource(Identifier.fromNamespaceAndPath("rimulib", "tess_" + name + "_" + LEVELS[i]));
                styles[i] = Style.EMPTY.withFont(levels[i]);
            }
            this.cap = size * 0.7f;
        }
    }

    /** Per-pixel colour over a glyph's normalized face: {@code (u, v)} with v=0 at the cap top. */
    public interface Paint {
        int at(float u, float v);

        static Paint flat(int argb) { return (u, v) -> argb; }
    }

    private TessType() {}

    /** Cyclic spectrum sample at {@code phase}, Hermite-eased across each boundary. */
    public static int spectrum(float phase, float lift) {
        int count = SPECTRUM.length;
        // Wraps phase into [0, count) for negative values too: with seven hues, phase -1 gives 6,
        // so the wheel runs backwards without a negative index.
        float wheel = phase - (float) Math.floor(phase / count) * count;
        int first = (int) wheel;
        float f = wheel - first;
        // Smoothstep 3f²-2f³ keeps the slope zero at each hue, so the colour lingers on the stops
        // instead of passing through them at a constant rate.
        f *= f * (3f - 2f * f);

        int a = SPECTRUM[first % count];
        int b = SPECTRUM[(first + 1) % count];
        // Blends in squared (roughly linear) light rather than sRGB, so mid-blends stay bright
        // instead of dipping dark between two hues.
        float r = lin(a >> 16) + f * (lin(b >> 16) - lin(a >> 16));
        float g = lin(a >> 8) + f * (lin(b >> 8) - lin(a >> 8));
        float bl = lin(a) + f * (lin(b) - lin(a));

        // Lift moves each linear channel toward 1; lift 0 leaves the hue as is, and lift 1 gives
        // white.
        r += (1f - r) * lift;
        g += (1f - g) * lift;
        bl += (1f - bl) * lift;
        return 0xFF000000 | (srgb(r) << 16) | (srgb(g) << 8) | srgb(bl);
    }

    /**
     * Spectrum paint that advances left → right. {@code phase} offsets the starting hue,
     * {@code span} is how much of the wheel one full width covers, {@code lift} blends
     * towards white, and {@code alpha01} sets the opacity.
     */
    public static Paint prism(float phase, float span, float lift, float alpha01) {
        int alpha = Mth.clamp((int) (alpha01 * 255), 0, 255) << 24;
        // The v term shifts the hue slightly down the glyph, so the gradient slopes instead of
        // running straight across; only the hue bits survive, and the alpha comes from alpha01.
        return (u, v) -> alpha | (spectrum(phase + u * span + v * 0.35f, lift) & 0xFFFFFF);
    }

    /**
     * Squaring approximates the sRGB decode; srgb() undoes it with a square root, so the two must
     * stay paired.
     */
    private static float lin(int channel) { float s = (channel & 0xFF) / 255f; return s * s; }

    private static int srgb(float linear) {
        // Clamps before the square root so an overshoot from interpolation or lift never yields
        // NaN; the +0.5 rounds to nearest.
        return Mth.clamp((int) (Math.sqrt(Mth.clamp(linear, 0f, 1f)) * 255.0 + 0.5), 0, 255);
    }

    /** One laid-out run: the glyph quads and the advance to the end of the last. */
    private record Laid(List<TextRenderable> glyphs, float width) {}

    /** Window pixels per GUI unit: the pose's scale times the window's GUI scale. */
    private static float density(GuiGraphicsExtractor g) {
        Matrix3x2f m = new Matrix3x2f(g.pose());
        // The square root of the absolute determinant is the pose's uniform scale, even when
        // rotated or mirrored; a pose scaled 2× at GUI scale 3 gives density 6.
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()))
                * Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Nearest ladder rung to a wanted raster size in pixels. */
    private static int level(float wanted) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            // Strict less-than keeps the smaller rung on a tie, so 2.5 px picks level 2.0 over
            // 3.0.
            if (Math.abs(LEVELS[i] / 10f - wanted) < Math.abs(LEVELS[best] / 10f - wanted)) best = i;
        }
        return best;
    }

    /** Lays out one run at the given rung, one codepoint per section so tracking stays even. */
    private static Laid lay(Face face, int level, String text, float tracking) {
        Font font = Minecraft.getInstance().font;
        Style style = face.styles[level];
        List<TextRenderable> glyphs = new ArrayList<>();
        Font.GlyphVisitor take = new Font.GlyphVisitor() {
            @Override public void acceptGlyph(TextRenderable.Styled glyph) { glyphs.add(glyph); }
        };
        float x = 0f;
        int[] cps = text.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            // Each codepoint goes through prepareText on its own so tracking can be added between
            // them; a surrogate pair stays one codepoint.
            Component ch = Component.literal(Character.toString(cps[i])).withStyle(style);
            font.prepareText(ch.getVisualOrderText(), x, 0f, -1, false, false, 0).visit(take);
            // No tracking after the last glyph, so the width ends at the last advance and centring
            // stays symmetric.
            x += font.getSplitter().stringWidth(ch) + (i < cps.length - 1 ? tracking : 0f);
        }
        return new Laid(glyphs, x);
    }

    /** Advance width in model units of {@link #draw}'s {@code scale} — for centring and backdrops. */
    public static float width(GuiGraphicsExtractor g, Face face, String text, float scale, float tracking) {
        // The rung chosen here matches draw() only when called with the same pose, since density
        // reads the current pose.
        return lay(face, level(density(g) * scale), text, tracking).width * scale;
    }

    /**
     * Draws {@code text} at {@code x} with its baseline at {@code y}. {@code align} pins the x
     * to the run's left (0), centre (0.5) or right (1) edge. Returns the drawn width.
     */
    public static float draw(GuiGraphicsExtractor g, Face face, String text, float x, float y, float align,
                             float scale, float tracking, Paint paint, float alpha, float halo) {
        // Under about 1/255 opacity nothing would show, so the layout is skipped.
        if (alpha <= 0.004f || text.isEmpty()) return 0f;

        // The raster rung follows on-screen pixels, not GUI units, so a scaled-up pose picks a
        // sharper font.
        float px = density(g) * scale;
        Laid laid = lay(face, level(px), text, tracking);
        float w = laid.width * scale;

        // Glyphs are laid out with their top at 0, so lifting by BASELINE·scale puts the baseline
        // at y.
        Matrix3x2f pose = new Matrix3x2f(g.pose()).translate(x - w * align, y - BASELINE * scale).scale(scale);
        // Top of the capitals in em units.
        float capTop = BASELINE - face.cap;

        // Optional dark halo: one tight ring, plus a wider one when halo exceeds 1.
        if (halo > 0f) {
            Paint dark = Paint.flat(0xFF000000);
            // Ring offsets are divided by scale because ring translates inside the scaled pose, so
            // the halo stays 0.9 GUI units whatever the text size.
            ring(g, pose, laid, dark, 0.9f / scale, capTop, face.cap, alpha * Math.min(halo, 1f) * 0.28f);
            if (halo > 1f) {
                // The wider ring fades in only as halo goes from 1 to 2, at a lower weight than
                // the tight ring.
                ring(g, pose, laid, dark, 2.4f / scale, capTop, face.cap, alpha * (halo - 1f) * 0.16f);
            }
        }

        for (TextRenderable glyph : laid.glyphs) {
            // Halos were queued first, so they sit under the text in the same layer.
            g.guiRenderState.addGlyphToCurrentLayer(new Glyph(pose, glyph, paint, laid.width, capTop, face.cap, alpha));
        }
        return w;
    }

    /** Dark aureole: the run stamped at eight cardinal/diagonal offsets in the current pose. */
    private static void ring(GuiGraphicsExtractor g, Matrix3x2f pose, Laid laid, Paint dark, float r, float capTop, float cap, float alpha) {
        for (int k = 0; k < 8; k++) {
            // Eight steps of π/4 cover the four axes and four diagonals at radius r.
            double a = k * Math.PI / 4.0;
            Matrix3x2f at = new Matrix3x2f(pose).translate((float) Math.cos(a) * r, (float) Math.sin(a) * r);
            for (TextRenderable glyph : laid.glyphs) {
                g.guiRenderState.addGlyphToCurrentLayer(new Glyph(at, glyph, dark, laid.width, capTop, cap, alpha));
            }
        }
    }

    /**
     * One glyph drawn through its render-pipeline layer, so every quad is ours to
     * colour. We paint with {@link Painted}, which samples {@link Paint} per vertex.
     */
    private record Glyph(Matrix3x2fc pose, TextRenderable glyph, Paint paint, float width, float capTop, float cap, float alpha)
            implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            // The pose is widened to a 4×4 matrix because the glyph's render takes Matrix4f; the
            // colour is overridden per vertex by Painted.
            glyph.render(new Matrix4f().mul(pose), new Painted(out, this), LIGHT, true);
        }
        @Override public RenderPipeline pipeline() { return glyph.guiPipeline(); }
        @Override public TextureSetup textureSetup() {
            // Lightmap setup pairs with LIGHT for full brightness; linear filtering smooths glyphs
            // drawn between raster rungs.
            return TextureSetup.singleTextureWithLightmap(glyph.textureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }
        @Override public ScreenRectangle scissorArea() { return null; }
        @Override public ScreenRectangle bounds() { return null; }
    }

    /**
     * A {@link VertexConsumer} that replaces each vertex's colour with the paint sampled
     * at that vertex's local position, scaled by the vertex's own alpha and the glyph's alpha.
     */
    private static final class Painted implements VertexConsumer {
        private final VertexConsumer out;
        private final Glyph glyph;
        private float x, y;

        Painted(VertexConsumer out, Glyph glyph) { this.out = out; this.glyph = glyph; }

        @Override public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
            // The position is kept because setColor is called after addVertex, and the paint needs
            // that vertex's local coordinates.
            this.x = x; this.y = y;
            out.addVertex(pose, x, y, z);
            return this;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            this.x = x; this.y = y;
            out.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int argb) {
            // u spans the whole run, not one glyph, so a gradient flows across the word; the guard
            // avoids dividing by zero for a zero-width run.
            float u = Mth.clamp(x / Math.max(glyph.width, 0.001f), 0f, 1f);
            // v is 0 at the cap top and 1 at the baseline, clamped so ascenders and descenders
            // take the edge colour.
            float v = Mth.clamp((y - glyph.capTop) / glyph.cap, 0f, 1f);
            int p = glyph.paint.at(u, v);
            // The output alpha multiplies paint alpha, vertex alpha and glyph alpha, so fades in
            // the font texture still apply.
            int a = Mth.clamp((int) (((p >>> 24) * (argb >>> 24) / 255f) * glyph.alpha), 0, 255);
            out.setColor((a << 24) | (p & 0xFFFFFF));
            return this;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) { return setColor(ARGB.color(a, r, g, b)); }
        @Override public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { out.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { out.setUv2(u, v); return this; }
        @Override public VertexConsumer setUv3(float u, float v) { out.setUv3(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { out.setNormal(x, y, z); return this; }
        @Override public VertexConsumer setLineWidth(float width) { out.setLineWidth(width); return this; }
    }

    /**
     * The wordmark: a pre-rendered texture picked at the size nearest the drawn cap,
     * sliced vertically and tinted across by a {@link Paint}.
     */
    public static final class Title {
        /** Wordmark width, in cap units. */
        public static final float WORD = 11.78f;
        /** Margin around the wordmark in its texture, in cap units. */
        static final float PAD = 0.2f;
        /** Height of the upper part, in cap units — where the two halves split. */
        static final float CUT = 0.7f;
        /** Cap heights, in pixels, of the baked title textures. */
        private static final int[] HEIGHTS = { 16, 24, 40, 60, 90, 135, 200 };
        /** Vertical slices per draw: smooth gradient, no visible banding. */
        private static final int SLICES = 24;

        /** Margin of the glow texture around the wordmark, in cap units. */
        static final float GLOW_PAD = 0.6f;

        private Title() {}

        /** Draws the wordmark centred on {@code cx}, top at {@code top}, cap height {@code cap},
         *  split at {@link #CUT} into an upper and a lower part shifted apart horizontally by
         *  {@code shear}. {@code halo} > 0 draws a dark ring first. */
        public static void draw(GuiGraphicsExtractor g, float cx, float top, float cap, float shear, Paint paint, float alpha, float halo) {
            if (alpha <= 0.004f) return;

            float px = cap * density(g);
            // Same nearest-match rule as level(): ties keep the smaller baked height.
            int best = 0;
            for (int i = 1; i < HEIGHTS.length; i++) {
                if (Math.abs(HEIGHTS[i] - px) < Math.abs(HEIGHTS[best] - px)) best = i;
            }
            GpuTextureView view = Minecraft.getInstance().getTextureManager()
                    .getTexture(Identifier.fromNamespaceAndPath("rimulib", "textures/gui/tess_title_" + HEIGHTS[best] + ".png"))
                    .getTextureView();

            // The quad covers the texture's padded extent, so the wordmark itself starts PAD·cap
            // inside it.
            float x0 = cx - (WORD + 2f * PAD) * 0.5f * cap;
            float y0 = top - PAD * cap;
            float w = (WORD + 2f * PAD) * cap;
            float h = (1f + 2f * PAD) * cap;
            // The split line in texture V, for example (0.7+0.2)/1.4 ≈ 0.643.
            float cutV = (CUT + PAD) / (1f + 2f * PAD);
            Matrix3x2f pose = new Matrix3x2f(g.pose());

            // Silhouette ring: the wordmark stamped in black at eight cardinal/diagonal offsets.
            if (halo > 0f) {
                Paint dark = Paint.flat(0xFF000000);
                // The ring radius is in GUI units, not scaled by cap, unlike the text halo.
                float r = 1.1f;
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4.0;
                    float dx = (float) Math.cos(a) * r;
                    float dy = (float) Math.sin(a) * r;
                    halves(g, view, pose, x0 + dx, y0 + dy, w, h, cutV, shear, dark, alpha * halo * 0.2f);
                }
            }
            halves(g, view, pose, x0, y0, w, h, cutV, shear, paint, alpha);
        }

        private static void halves(GuiGraphicsExtractor g, GpuTextureView view, Matrix3x2f pose,
                                   float x0, float y0, float w, float h, float cutV, float shear, Paint paint, float alpha) {
            // The upper half moves right by shear/2 and the lower half moves left, so the split
            // opens symmetrically.
            strip(g, view, pose, x0 + shear * 0.5f, y0, w, h, 0f, cutV, paint, alpha);
            strip(g, view, pose, x0 - shear * 0.5f, y0, w, h, cutV, 1f, paint, alpha);
        }

        /** One vertically-cropped strip, painted slice by slice across its own span. */
        private static void strip(GuiGraphicsExtractor g, GpuTextureView view, Matrix3x2f pose,
                                  float x0, float y0, float w, float h, float v0, float v1, Paint paint, float alpha) {
            // Paint u is remapped to exclude the padding, so u 0..1 spans only the word, about
            // 0.0164 of each side here.
            float pad = PAD / (WORD + 2f * PAD);
            for (int i = 0; i < SLICES; i++) {
                float ua = (float) i / SLICES;
                float ub = (float) (i + 1) / SLICES;
                g.guiRenderState.addGlyphToCurrentLayer(new Quad(pose, view,
                        x0 + w * ua, y0 + h * v0, x0 + w * ub, y0 + h * v1, ua, v0, ub, v1,
                        tint(paint, (ua - pad) / (1f - 2f * pad), v0, alpha),
                        tint(paint, (ua - pad) / (1f - 2f * pad), v1, alpha),
                        tint(paint, (ub - pad) / (1f - 2f * pad), v0, alpha),
                        tint(paint, (ub - pad) / (1f - 2f * pad), v1, alpha)));
            }
        }

        private static int tint(Paint paint, float u, float v, float alpha) {
            int p = paint.at(Mth.clamp(u, 0f, 1f), Mth.clamp(v, 0f, 1f));
            // Unlike Painted, this keeps the paint's own alpha times alpha, with no texture alpha
            // factor, because the texture is sampled by the pipeline.
            return (Mth.clamp((int) (((p >>> 24) * alpha)), 0, 255) << 24) | (p & 0xFFFFFF);
        }

        /** The panel behind the wordmark: a dark vignette veil and a glow texture tinted
         *  across by {@code paint}. */
        public static void backdrop(GuiGraphicsExtractor g, float cx, float top, float cap, Paint paint, float veil, float glow) {
            float cy = top + cap * 0.5f;
            // The veil is 14.58 caps wide and 3 caps tall, centred on the middle of the cap.
            if (veil > 0.004f) TessType.veil(g, cx, cy, 7.29f * cap, cap * 1.5f, veil);
            if (glow <= 0.004f) return;

            GpuTextureView view = Minecraft.getInstance().getTextureManager()
                    .getTexture(Identifier.fromNamespaceAndPath("rimulib", "textures/gui/tess_title_glow.png"))
                    .getTextureView();
            // The glow texture's whole span, centred on the wordmark.
            float x0 = cx - (WORD + 2f * GLOW_PAD) * 0.5f * cap;
            float w = (WORD + 2f * GLOW_PAD) * cap;
            float y0 = top - GLOW_PAD * cap;
            float h = (1f + 2f * GLOW_PAD) * cap;
            Matrix3x2f pose = new Matrix3x2f(g.pose());

            // Horizontal bands tinted by the paint across the wordmark's width.
            float pad = GLOW_PAD / (WORD + 2f * GLOW_PAD);
            for (int i = 0; i < SLICES; i++) {
                float ua = (float) i / SLICES;
                float ub = (float) (i + 1) / SLICES;
                // Tinted at mid-height only, so colour varies across the glow but not down it.
                int ca = tint(paint, (ua - pad) / (1f - 2f * pad), 0.5f, glow);
                int cb = tint(paint, (ub - pad) / (1f - 2f * pad), 0.5f, glow);
                g.guiRenderState.addGlyphToCurrentLayer(new Quad(pose, view,
                        x0 + w * ua, y0, x0 + w * ub, y0 + h, ua, 0f, ub, 1f, ca, ca, cb, cb));
            }
        }
    }

    /**
     * A textured quad with per-corner colours, drawn on the textured GUI pipeline.
     */
    private record Quad(Matrix3x2fc pose, GpuTextureView view, float x0, float y0, float x1, float y1,
                        float u0, float v0, float u1, float v1, int c00, int c01, int c10, int c11) implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            // Corner order goes down the left side, then up the right side, matching Shade;
            // c10/c11 name the x1 corners.
            out.addVertexWith2DPose(pose, x0, y0).setUv(u0, v0).setColor(c00);
            out.addVertexWith2DPose(pose, x0, y1).setUv(u0, v1).setColor(c01);
            out.addVertexWith2DPose(pose, x1, y1).setUv(u1, v1).setColor(c11);
            out.addVertexWith2DPose(pose, x1, y0).setUv(u1, v0).setColor(c10);
        }
        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI_TEXTURED; }
        @Override public TextureSetup textureSetup() {
            return TextureSetup.singleTexture(view,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }
        @Override public ScreenRectangle scissorArea() { return null; }
        @Override public ScreenRectangle bounds() {
            int ix = Mth.floor(Math.min(x0, x1));
            int iy = Mth.floor(Math.min(y0, y1));
            // Bounds are rounded outwards to whole pixels, then carried through the pose.
            return new ScreenRectangle(ix, iy, Mth.ceil(Math.max(x0, x1)) - ix, Mth.ceil(Math.max(y0, y1)) - iy)
                    .transformMaxBounds(pose);
        }
    }

    /**
     * A horizontal gradient rule: a few quads sliced across the width, each edge carrying
     * {@code paint(u)}, faded by {@code alpha}.
     */
    public static void rule(GuiGraphicsExtractor g, float x0, float x1, float y, float thick,
                            Paint paint, float alpha) {
        // About one slice per 12 units, from 1 to 32, so short rules stay a single quad and long
        // ones cap the quad count.
        int n = Math.max(1, Math.min(32, (int) (Math.abs(x1 - x0) / 12f)));
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        for (int i = 0; i < n; i++) {
            float ua = i / (float) n;
            float ub = (i + 1) / (float) n;
            int ca = fade(paint.at(ua, 0.5f), alpha);
            int cb = fade(paint.at(ub, 0.5f), alpha);
            g.guiRenderState.addGlyphToCurrentLayer(new Shade(pose,
                    x0 + (x1 - x0) * ua, y, x0 + (x1 - x0) * ub, y + thick, ca, ca, cb, cb));
        }
    }

    private static int fade(int argb, float alpha) {
        return (Mth.clamp((int) ((argb >>> 24) * alpha), 0, 255) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Four corner brackets around {@code (x, y)}: each corner {@code size} units from the
     * centre along both axes, with arms {@code arm} long and {@code thick} wide.
     */
    public static void lock(GuiGraphicsExtractor g, float x, float y, float size, float arm, float thick, int argb) {
        for (int k = 0; k < 4; k++) {
            // The bits of k pick the four sign pairs, giving each corner once.
            float sx = (k & 1) == 0 ? -1f : 1f;
            float sy = (k & 2) == 0 ? -1f : 1f;
            float cx = x + sx * size;
            float cy = y + sy * size;
            // Negative offsets for positive signs make the arms point inward from the outer
            // corner.
            box(g, cx - (sx > 0 ? arm : 0), cy - (sy > 0 ? thick : 0), arm, thick, argb);
            box(g, cx - (sx > 0 ? thick : 0), cy - (sy > 0 ? arm : 0), thick, arm, argb);
        }
    }

    // ── Quad render primitives ───────────────────────────────────────────

    private record Shade(Matrix3x2fc pose, float x0, float y0, float x1, float y1,
                         int c00, int c01, int c10, int c11) implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            out.addVertexWith2DPose(pose, x0, y0).setColor(c00);
            out.addVertexWith2DPose(pose, x0, y1).setColor(c01);
            out.addVertexWith2DPose(pose, x1, y1).setColor(c11);
            out.addVertexWith2DPose(pose, x1, y0).setColor(c10);
        }
        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        @Override public ScreenRectangle scissorArea() { return null; }
        @Override public ScreenRectangle bounds() {
            int ix = Mth.floor(Math.min(x0, x1));
            int iy = Mth.floor(Math.min(y0, y1));
            return new ScreenRectangle(ix, iy, Mth.ceil(Math.max(x0, x1)) - ix,
                    Mth.ceil(Math.max(y0, y1)) - iy).transformMaxBounds(pose);
        }
    }

    /**
     * A black veil falling from {@code alpha01} at the centre to transparent at the edges,
     * built from a grid of per-corner-coloured quads.
     */
    public static void veil(GuiGraphicsExtractor g, float cx, float cy, float halfW, float halfH, float alpha01) {
        int nx = 24, ny = 6;
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        for (int i = 0; i < nx; i++) {
            // sa and ta run from -1 to 1 across the veil, so the centre is 0.
            float sa = 2f * i / nx - 1f;
            float sb = 2f * (i + 1) / nx - 1f;
            for (int j = 0; j < ny; j++) {
                float ta = 2f * j / ny - 1f;
                float tb = 2f * (j + 1) / ny - 1f;
                g.guiRenderState.addGlyphToCurrentLayer(new Shade(pose,
                        cx + sa * halfW, cy + ta * halfH, cx + sb * halfW, cy + tb * halfH,
                        dark(sa, ta, alpha01), dark(sa, tb, alpha01),
                        dark(sb, ta, alpha01), dark(sb, tb, alpha01)));
            }
        }
    }

    /** Black, with alpha easing from full at the centre to zero at the edges along each axis. */
    private static int dark(float s, float t, float alpha01) {
        float ks = 1f - s * s, kt = 1f - t * t;
        // Flat out of the centre, easing home at every edge.
        return Mth.clamp((int) (alpha01 * ks * (2f - ks) * kt * (2f - kt) * 255f), 0, 255) << 24;
    }

    public static void box(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
        // Fills an 8×8 square through a scaled pose, so position and size need not be whole pixels.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(w / 8f, h / 8f);
        g.fill(0, 0, 8, 8, argb);
        pose.popMatrix();
    }
}
