package cyou.rimuru.rimulib.mc1211.client.text;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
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

/**
 * Type for the HUD: text drawn from a pool of pre-baked font sizes chosen by on-screen
 * density and recolored per vertex by a {@link Paint}, a pre-rendered slanted title, and
 * simple gradient geometry.
 *
 * <p>The spectrum is interpolated in linear light with an eased step between its
 * control colors.
 */
public final class TessType {

    /** Control colors of the spectrum: red, orange, yellow, green, blue, indigo, violet. */
    public static final int[] SPECTRUM = {
            0xff222c, 0xff8010, 0xffe21e, 0x28ec54, 0x1c84ff, 0x5430ff, 0xba3cff
    };

    /** Pooled font sizes baked into the font ids, in tenths of a pixel per unit. */
    private static final int[] LEVELS = {10, 15, 20, 30, 40, 60};

    /** Baseline offset of the baked fonts, in font units. */
    private static final float BASELINE = 7f;

    /**
     * Packed full-bright light: sky and block light at their maximum, so glyphs ignore world
     * lighting.
     */
    private static final int LIGHT = 15728880;

    public enum Face {
        DISPLAY("display", 16f),
        LABEL("label", 9.5f),
        MONO("mono", 9.5f);

        private final Style[] styles = new Style[LEVELS.length];
        final float cap;

        Face(String name, float size) {
            for (int i = 0; i < LEVELS.length; i++) {
                styles[i] = Style.EMPTY.withFont(ResourceLocation.fromNamespaceAndPath("rimulib", "tess_" + name + "_" + LEVELS[i]));
            }
            // Cap height taken as 70% of the face size, e.g. 16 * 0.7 = 11.2 for DISPLAY.
            cap = size * 0.7f;
        }
    }

    /* ───────────── spectrum ───────────── */

    /** A color source over normalized coordinates: {@code u} across the text, {@code v} down from the cap top. */
    public interface Paint {
        /** ARGB at {@code u} and {@code v}, both in 0..1. */
        int at(float u, float v);

        /** A single flat color. */
        static Paint flat(int argb) {
            return (u, v) -> argb;
        }
    }

    private TessType() {
    }

    /** An eased linear interpolation along the wrapped spectrum, lifted towards white by {@code lift}. */
    public static int spectrum(float p, float lift) {
        int n = SPECTRUM.length;
        // Wraps p into 0..n even for negative input: with n = 7, p = -1 becomes 6, so the spectrum
        // loops from violet back to red.
        p -= n * (float) Math.floor(p / n);
        int i = (int) p;
        float k = p - i;
        // Smoothstep: k stays in 0..1 but eases at both ends, so colors linger near each control
        // color.
        k = k * k * (3f - 2f * k);
        // i can reach n only through float rounding of p just below n, so the modulo keeps the
        // index in range.
        int a = SPECTRUM[i % n];
        int b = SPECTRUM[(i + 1) % n];
        // Channels are mixed after squaring, an approximation of linear light, then squared back
        // by srgb, so midpoints are not muddied.
        float r = lin(a >> 16) + (lin(b >> 16) - lin(a >> 16)) * k;
        float g = lin(a >> 8) + (lin(b >> 8) - lin(a >> 8)) * k;
        float bl = lin(a) + (lin(b) - lin(a)) * k;
        // lift = 0 leaves the color alone and lift = 1 gives white.
        r += (1f - r) * lift;
        g += (1f - g) * lift;
        bl += (1f - bl) * lift;
        return 0xff000000 | (srgb(r) << 16) | (srgb(g) << 8) | srgb(bl);
    }

    /**
     * A spectrum paint flowing across the text from {@code phase}, {@code span} colors
     * per text width and a little further down each row, at a fixed alpha.
     */
    public static Paint prism(float phase, float span, float lift, float alpha) {
        // Alpha 0.5 gives 127 in the top byte; values outside 0..1 are clamped.
        int a = Mth.clamp((int) (alpha * 255f), 0, 255) << 24;
        // v shifts the phase by up to 0.35 of a color from the cap top to the baseline, tilting
        // the bands.
        return (u, v) -> a | (spectrum(phase + u * span + v * 0.35f, lift) & 0xffffff);
    }

    private static float lin(int c) {
        float s = (c & 255) / 255f;
        return s * s;
    }

    private static int srgb(float l) {
        return Mth.clamp((int) (Math.sqrt(Mth.clamp(l, 0f, 1f)) * 255.0 + 0.5), 0, 255);
    }

    /* ───────────── layout ───────────── */

    private record Laid(Component[] letters, float[] xs, float width) {
    }

    /** Physical pixels per unit at the live window scale and the matrix's own scale. */
    private static float density(GuiGraphics g) {
        Matrix4f m = g.pose().last().pose();
        // Square root of the 2x2 determinant is the mean linear scale of the pose, so a rotation
        // alone leaves it unchanged.
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()))
                * (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    private static int level(float pixels) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            // Ties keep the smaller level, because only a strictly closer size replaces best.
            if (Math.abs(LEVELS[i] / 10f - pixels) < Math.abs(LEVELS[best] / 10f - pixels)) {
                best = i;
            }
        }
        return best;
    }

    /** Lays out each code point as its own letter, advancing by its width plus {@code tracking} between letters. */
    private static Laid lay(Face face, int level, String s, float tracking) {
        Font font = Minecraft.getInstance().font;
        Style style = face.styles[level];
        int[] points = s.codePoints().toArray();
        Component[] letters = new Component[points.length];
        float[] xs = new float[points.length];
        float x = 0f;
        for (int i = 0; i < points.length; i++) {
            letters[i] = Component.literal(Character.toString(points[i])).withStyle(style);
            xs[i] = x;
            // Tracking is added only between letters, so the total width has no trailing gap.
            x += font.getSplitter().stringWidth(letters[i]) + (i < points.length - 1 ? tracking : 0f);
        }
        return new Laid(letters, xs, x);
    }

    /** The width {@link #draw} will occupy - for measuring before placing. */
    public static float width(GuiGraphics g, Face face, String s, float scale, float tracking) {
        // Must pick the same level as draw, or the measured width will differ from the drawn one.
        return lay(face, level(density(g) * scale), s, tracking).width * scale;
    }

    /**
     * Draws {@code s} with its left edge at {@code x - align*width} and its baseline at
     * {@code y}. A positive {@code halo} adds a dark outline of eight offset copies, and
     * above 1 a second, wider one. Returns the drawn width.
     */
    public static float draw(GuiGraphics g, Face face, String s, float x, float y, float align, float scale, float tracking, Paint paint, float alpha, float halo) {
        // Anything under about one step of 8-bit alpha would draw nothing visible, so it is
        // skipped.
        if (alpha <= 0.004f || s.isEmpty()) {
            return 0f;
        }
        Laid laid = lay(face, level(density(g) * scale), s, tracking);
        float w = laid.width * scale;
        Matrix4f pose = new Matrix4f(g.pose().last().pose())
                .translate(x - w * align, y - BASELINE * scale, 0f)
                .scale(scale, scale, 1f);
        float capTop = BASELINE - face.cap;
        // Flushes pending GUI draws so this text layers above them.
        g.flush();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        if (halo > 0f) {
            Paint dark = Paint.flat(0xff000000);
            // Offsets are divided by scale so the halo keeps the same width after the pose scale,
            // here 0.9 units.
            ring(buffers, pose, laid, dark, 0.9f / scale, capTop, face.cap, alpha * Math.min(halo, 1f) * 0.28f);
            if (halo > 1f) {
                ring(buffers, pose, laid, dark, 2.4f / scale, capTop, face.cap, alpha * (halo - 1f) * 0.16f);
            }
        }
        letters(buffers, pose, laid, paint, capTop, face.cap, alpha);
        // Halo copies are drawn before the letters, so the letters sit on top within this batch.
        buffers.endBatch();
        return w;
    }

    private static void ring(MultiBufferSource buffers, Matrix4f pose, Laid laid, Paint dark, float r, float capTop, float cap, float alpha) {
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4.0;
            letters(buffers, new Matrix4f(pose).translate((float) Math.cos(a) * r, (float) Math.sin(a) * r, 0f), laid, dark, capTop, cap, alpha);
        }
    }

    private static void letters(MultiBufferSource buffers, Matrix4f pose, Laid laid, Paint paint, float capTop, float cap, float alpha) {
        Font font = Minecraft.getInstance().font;
        // Each buffer the font asks for is wrapped so its colors are replaced by the paint.
        MultiBufferSource painted = type -> new Painted(buffers.getBuffer(type), paint, laid.width, capTop, cap, alpha);
        for (int i = 0; i < laid.letters.length; i++) {
            // Color -1 is white; Painted overwrites it, using only the glyph alpha.
            font.drawInBatch(laid.letters[i].getVisualOrderText(), laid.xs[i], 0f, -1, false, pose, painted, Font.DisplayMode.NORMAL, 0, LIGHT);
        }
    }

    /**
     * Forwards vertices while replacing each color with the paint sampled at the vertex
     * position, scaled by the glyph's own alpha and {@code alpha}.
     */
    private static final class Painted implements VertexConsumer {
        private final VertexConsumer out;
        private final Paint paint;
        private final float width;
        private final float capTop;
        private final float cap;
        private final float alpha;
        private float x;
        private float y;

        Painted(VertexConsumer out, Paint paint, float width, float capTop, float cap, float alpha) {
            this.out = out;
            this.paint = paint;
            this.width = width;
            this.capTop = capTop;
            this.cap = cap;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            // The untransformed position is kept so setColor can sample the paint in text space.
            this.x = x;
            this.y = y;
            out.addVertex(pose, x, y, z);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The 0.001 floor avoids dividing by zero for zero-width text.
            float u = Mth.clamp(x / Math.max(width, 0.001f), 0f, 1f);
            float v = Mth.clamp((y - capTop) / cap, 0f, 1f);
            int p = paint.at(u, v);
            // The paint alpha is multiplied by the glyph alpha a, then by the draw alpha.
            int pa = Mth.clamp((int) (((p >>> 24) * a / 255f) * alpha), 0, 255);
            out.setColor((p >> 16) & 255, (p >> 8) & 255, p & 255, pa);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }

    /* ───────────── slanted billboards ───────────── */

    /**
     * A pre-rendered title word, drawn from the {@code tess_title_*.png} texture nearest
     * in size, split into two halves sheared apart horizontally. Each half is tessellated
     * into column strips so the paint can vary along the word.
     */
    public static final class Title {
        /** Width of the baked word, in cap heights. */
        public static final float WORD = 11.78f;
        static final float PAD = 0.2f;
        /** Where the two halves meet, in cap heights below the top. */
        static final float CUT = 0.7f;
        /** Padding around the glow texture, in cap heights. */
        static final float GLOW_PAD = 0.6f;
        private static final int[] HEIGHTS = {16, 24, 40, 60, 90, 135, 200};
        private static final int SLICES = 24;

        private Title() {
        }

        /**
         * The slanted word. {@code paint} runs across the word itself, not the padded
         * quad.
         */
        public static void draw(GuiGraphics g, float cx, float top, float cap, float shear, Paint paint, float alpha, float halo) {
            if (alpha <= 0.004f) {
                return;
            }
            // Chooses the baked texture height closest to the cap's size in physical pixels.
            float px = cap * density(g);
            int best = 0;
            for (int i = 1; i < HEIGHTS.length; i++) {
                if (Math.abs(HEIGHTS[i] - px) < Math.abs(HEIGHTS[best] - px)) {
                    best = i;
                }
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("rimulib", "textures/gui/tess_title_" + HEIGHTS[best] + ".png");
            float x0 = cx - (WORD / 2f + PAD) * cap;
            float y0 = top - PAD * cap;
            float w = (WORD + 2f * PAD) * cap;
            float h = 1.4f * cap;
            // (CUT + PAD) / 1.4: the cut as a fraction of the quad height
            float cutV = 0.64285713f;
            BufferBuilder buffer = begin(g, id);
            Matrix4f m = g.pose().last().pose();
            if (halo > 0f) {
                Paint dark = Paint.flat(0xff000000);
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4.0;
                    float dx = (float) Math.cos(a) * 1.1f;
                    float dy = (float) Math.sin(a) * 1.1f;
                    // The halo uses fixed 1.1-unit offsets and is drawn into the same buffer
                    // before the word.
                    halves(buffer, m, x0 + dx, y0 + dy, w, h, cutV, shear, dark, alpha * halo * 0.2f);
                }
            }
            halves(buffer, m, x0, y0, w, h, cutV, shear, paint, alpha);
            end(buffer);
        }

        private static void halves(BufferBuilder buffer, Matrix4f m, float x0, float y0, float w, float h, float cutV, float shear, Paint paint, float alpha) {
            // The upper half shifts right by half the shear and the lower half left, so they split
            // apart by the full shear.
            strip(buffer, m, x0 + shear * 0.5f, y0, w, h, 0f, cutV, PAD, paint, alpha);
            strip(buffer, m, x0 - shear * 0.5f, y0, w, h, cutV, 1f, PAD, paint, alpha);
        }

        private static void strip(BufferBuilder buffer, Matrix4f m, float x0, float y0, float w, float h, float v0, float v1, float padH, Paint paint, float alpha) {
            // Padding as a fraction of the quad width, so pa and pb run 0..1 over the word itself.
            float pad = padH / (WORD + 2f * padH);
            for (int i = 0; i < SLICES; i++) {
                float ua = i / (float) SLICES;
                float ub = (i + 1) / (float) SLICES;
                // Outside the word pa leaves 0..1; tint clamps it, so the padding gets the edge
                // colors.
                float pa = (ua - pad) / (1f - 2f * pad);
                float pb = (ub - pad) / (1f - 2f * pad);
                vertex(buffer, m, x0 + w * ua, y0 + h * v0, ua, v0, tint(paint, pa, v0, alpha));
                vertex(buffer, m, x0 + w * ua, y0 + h * v1, ua, v1, tint(paint, pa, v1, alpha));
                vertex(buffer, m, x0 + w * ub, y0 + h * v1, ub, v1, tint(paint, pb, v1, alpha));
                vertex(buffer, m, x0 + w * ub, y0 + h * v0, ub, v0, tint(paint, pb, v0, alpha));
            }
        }

        private static int tint(Paint paint, float u, float v, float alpha) {
            int p = paint.at(Mth.clamp(u, 0f, 1f), Mth.clamp(v, 0f, 1f));
            return Mth.clamp((int) ((p >>> 24) * alpha), 0, 255) << 24 | (p & 0xffffff);
        }

        /**
         * What sits behind the title: a soft dark veil and a glow in the paint's colors.
         * Each part has its own alpha and is skipped when that alpha is negligible.
         */
        public static void backdrop(GuiGraphics g, float cx, float top, float cap, Paint paint, float veil, float glow) {
            float cy = top + cap * 0.5f;
            if (veil > 0.004f) {
                TessType.veil(g, cx, cy, 7.29f * cap, cap * 1.5f, veil);
            }
            if (glow <= 0.004f) {
                return;
            }
            BufferBuilder buffer = begin(g, ResourceLocation.fromNamespaceAndPath("rimulib", "textures/gui/tess_title_glow.png"));
            float x0 = cx - (WORD / 2f + GLOW_PAD) * cap;
            float w = (WORD + 2f * GLOW_PAD) * cap;
            float y0 = top - GLOW_PAD * cap;
            float h = (1.4f + 2f * GLOW_PAD) * cap;
            // The glow paint samples at v = 0.5, varying only across the word.
            strip(buffer, g.pose().last().pose(), x0, y0, w, h, 0f, 1f, GLOW_PAD, (u, v) -> paint.at(u, 0.5f), glow);
            end(buffer);
        }
    }

    /* ───────────── geometry ───────────── */

    /**
     * Textured quads with per-vertex color and linear filtering on the texture, flushed
     * first so earlier draws stay under them.
     */
    private static BufferBuilder begin(GuiGraphics g, ResourceLocation texture) {
        g.flush();
        // Linear filtering on, no mipmaps, so the scaled textures are smooth.
        Minecraft.getInstance().getTextureManager().getTexture(texture).setFilter(true, false);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static BufferBuilder begin(GuiGraphics g) {
        g.flush();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, float x, float y, float u, float v, int argb) {
        buffer.addVertex(m, x, y, 0f).setUv(u, v).setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, float x, float y, int argb) {
        buffer.addVertex(m, x, y, 0f).setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24);
    }

    private static void end(BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        // Depth test comes back on, undoing disableDepthTest in begin.
        RenderSystem.enableDepthTest();
    }

    /** A horizontal bar shaded by {@code paint} along its length. */
    public static void rule(GuiGraphics g, float x0, float x1, float y, float thick, Paint paint, float alpha) {
        // About one slice per 12 units, clamped to 1..32 slices.
        int n = Math.max(1, Math.min(32, (int) (Math.abs(x1 - x0) / 12f)));
        BufferBuilder buffer = begin(g);
        Matrix4f m = g.pose().last().pose();
        for (int i = 0; i < n; i++) {
            float ua = i / (float) n;
            float ub = (i + 1) / (float) n;
            int ca = fade(paint.at(ua, 0.5f), alpha);
            int cb = fade(paint.at(ub, 0.5f), alpha);
            float xa = x0 + (x1 - x0) * ua;
            float xb = x0 + (x1 - x0) * ub;
            vertex(buffer, m, xa, y, ca);
            vertex(buffer, m, xa, y + thick, ca);
            vertex(buffer, m, xb, y + thick, cb);
            vertex(buffer, m, xb, y, cb);
        }
        end(buffer);
    }

    private static int fade(int argb, float alpha) {
        return Mth.clamp((int) ((argb >>> 24) * alpha), 0, 255) << 24 | (argb & 0xffffff);
    }

    /** Four L-shaped corner brackets around ({@code x}, {@code y}). */
    public static void lock(GuiGraphics g, float x, float y, float size, float arm, float thick, int argb) {
        for (int k = 0; k < 4; k++) {
            float sx = (k & 1) == 0 ? -1f : 1f;
            float sy = (k & 2) == 0 ? -1f : 1f;
            float cx = x + sx * size;
            float cy = y + sy * size;
            // Each corner flips which side the arms extend from, so both arms point in from the
            // corner.
            box(g, cx - (sx > 0 ? arm : 0f), cy - (sy > 0 ? thick : 0f), arm, thick, argb);
            box(g, cx - (sx > 0 ? thick : 0f), cy - (sy > 0 ? arm : 0f), thick, arm, argb);
        }
    }

    /**
     * Darkens a rectangle around ({@code cx}, {@code cy}), strongest at the center and
     * fading to nothing at its edges.
     */
    public static void veil(GuiGraphics g, float cx, float cy, float halfW, float halfH, float alpha) {
        int nx = 24;
        int ny = 6;
        BufferBuilder buffer = begin(g);
        Matrix4f m = g.pose().last().pose();
        for (int i = 0; i < nx; i++) {
            float sa = 2f * i / nx - 1f;
            float sb = 2f * (i + 1) / nx - 1f;
            for (int j = 0; j < ny; j++) {
                float ta = 2f * j / ny - 1f;
                float tb = 2f * (j + 1) / ny - 1f;
                vertex(buffer, m, cx + sa * halfW, cy + ta * halfH, dark(sa, ta, alpha));
                vertex(buffer, m, cx + sa * halfW, cy + tb * halfH, dark(sa, tb, alpha));
                vertex(buffer, m, cx + sb * halfW, cy + tb * halfH, dark(sb, tb, alpha));
                vertex(buffer, m, cx + sb * halfW, cy + ta * halfH, dark(sb, ta, alpha));
            }
        }
        end(buffer);
    }

    private static int dark(float s, float t, float alpha) {
        // 1 - s² is 1 at the center and 0 at the edges; k(2 - k) eases it, so the veil is black
        // only in the center and fully clear at its rim.
        float ks = 1f - s * s;
        float kt = 1f - t * t;
        return Mth.clamp((int) (alpha * ks * (2f - ks) * kt * (2f - kt) * 255f), 0, 255) << 24;
    }

    /** A solid fill with fractional position and size. */
    public static void box(GuiGraphics g, float x, float y, float w, float h, int argb) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0f);
        // Fills an 8x8 unit square, then scales it to the target size, allowing fractional
        // position and size despite fill's int coordinates.
        pose.scale(w / 8f, h / 8f, 1f);
        g.fill(0, 0, 8, 8, argb);
        pose.popPose();
    }
}
