package cyou.rimuru.rimulib.client.text;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * HUD text and flat shapes.
 *
 * <p>Text is drawn from one of several rasterized sizes of each face; the size nearest the
 * draw's actual screen density is picked before laying out the glyphs.
 *
 * <p>{@link #diamond} and {@link #tri} are drawn as geometry, not glyphs, so they look the
 * same at every scale.
 */
public final class HudType {

    /** Rasterized sizes, ascending, in tenths of a device pixel per layout unit. */
    private static final int[] LEVELS = {10, 15, 20, 30, 40, 60};
    /** Baseline position in layout units from the top of a line. */
    private static final float BASELINE = 7.0F;
    /** Full block and sky light. */
    private static final int LIGHT = 0xF000F0;
    /** Laid-out strings kept at once. */
    private static final int KEPT = 256;

    /**
     * Output faces. Each is backed by one font per raster level, named
     * {@code rimulib:hud_<name>_<level>}.
     *
     * <p>{@link #cap} is the cap height in layout units.
     */
    public enum Face {
        DISPLAY("display", 16f, 0.643f),
        LABEL("label", 10f, 0.643f),
        MONO("mono", 9f, 0.698f);

        private final Style[] styles;
        public final float cap;

        Face(String name, float size, float capPerEm) {
            this.styles = new Style[LEVELS.length];
            for (int i = 0; i < LEVELS.length; i++)
                styles[i] = Style.EMPTY.withFont(new FontDescription.Resource(
                        Identifier.fromNamespaceAndPath("rimulib", "hud_" + name + "_" + LEVELS[i])));
            // DISPLAY gets 10.288, LABEL 6.43 and MONO 6.282 layout units.
            this.cap = size * capPerEm;
        }
    }

    public interface Paint {
        /**
         * u runs 0 to 1 across the laid width, and v runs from 0 at the cap top to 1 at the
         * baseline. Both are clamped to that range.
         */
        int at(float u, float v);

        static Paint flat(int color) { return (u, v) -> color; }

        /** Vertical gradient: {@code v} 0 top, 1 bottom. */
        static Paint down(int top, int bottom) { return (u, v) -> ARGB.srgbLerp(v, top, bottom); }
    }

    private HudType() {}

    /** @return device-space scale factor implied by the current pose. */
    public static float density(GuiGraphicsExtractor g) {
        Matrix3x2fc m = g.pose();
        // The root of the determinant's magnitude is the uniform scale of the 2D pose, with
        // rotation ignored. A pose scaled by 2 at gui scale 3 gives 6.
        return (float) Math.sqrt(Math.abs(m.m00() * m.m11() - m.m01() * m.m10()))
                * Minecraft.getInstance().getWindow().getGuiScale();
    }

    /**
     * Picks the level whose LEVELS[i]/10 is nearest to pixels. A tie keeps the smaller level, so
     * 2.5 snaps to 20, not 30. Anything below 1.0 uses 10, and anything above 6.0 uses 60.
     */
    private static int level(float pixels) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++)
            if (Math.abs(LEVELS[i] / 10f - pixels) < Math.abs(LEVELS[best] / 10f - pixels)) best = i;
        return best;
    }

    private record Laid(List<TextRenderable> glyphs, List<Mark> marks, float width) {}
    /** A diacritic drawn as an overlay bar: {@code 0} dot below, {@code 1} dot above, {@code 2} macron. */
    private record Mark(float x, int kind, boolean upper) {}
    private record Key(Face face, int level, String text, float tracking, boolean rtl) {}

    /** LRU of laid-out strings. */
    private static final LinkedHashMap<Key, Laid> LAID = new LinkedHashMap<>(512, 0.75F, true) {
        // Evicts the least recently used entry once a put takes the size past KEPT. Capacity 512
        // at load 0.75 resizes only above 384 entries, so the table never grows.
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Laid> eldest) { return size() > KEPT; }
    };

    private static Laid lay(Face face, int level, String text, float tracking) {
        // The layout route depends on the text direction, so it is part of the key.
        boolean rtl = Language.getInstance().isDefaultRightToLeft();
        Key key = new Key(face, level, text, tracking, rtl);
        Laid laid;
        // An access-ordered LinkedHashMap reorders entries on get, so reads need the lock as well
        // as writes.
        synchronized (LAID) {
            laid = LAID.get(key);
            if (laid != null && !stale(laid)) return laid;
            // A hit whose atlas page is closed drops every entry, not only this one, then falls
            // through to a fresh layout.
            if (laid != null) LAID.clear(); // the atlas was closed under us; every cached lay is suspect.
        }
        // Layout runs outside the lock, so two threads missing the same key both lay it and the
        // later put wins.
        laid = layNow(face, level, text, tracking, rtl);
        synchronized (LAID) {
            LAID.put(key, laid);
        }
        return laid;
    }

    /** {@code true} once the atlas page of the first textured glyph has been closed. */
    private static boolean stale(Laid laid) {
        // Only the first glyph with a texture is checked, and a lay with no textured glyph is
        // never stale.
        for (TextRenderable g : laid.glyphs) {
            GpuTextureView v = g.textureView();
            if (v != null) return v.isClosed();
        }
        return false;
    }

    private static Laid layNow(Face face, int level, String text, float tracking, boolean rtl) {
        Font font = Minecraft.getInstance().font;
        Style style = face.styles[level];
        List<TextRenderable> glyphs = new ArrayList<>();
        List<Mark> marks = new ArrayList<>();
        Font.GlyphVisitor visitor = new Font.GlyphVisitor() {
            @Override public void acceptGlyph(TextRenderable.Styled glyph) { glyphs.add(glyph); }
        };
        float width = 0f;
        int[] codePoints = text.codePoints().toArray();
        for (int ci = 0; ci < codePoints.length; ci++) {
            int codePoint = codePoints[ci];
            int base = codePoint;
            int markKind = -1;
            // Latin Extended Additional: draw the base letter and overlay the known diacritics.
            if (codePoint >= 0x1E00 && codePoint <= 0x1EFF) {
                String decomposed = Normalizer.normalize(Character.toString(codePoint), Normalizer.Form.NFD);
                base = decomposed.codePointAt(0);
                // This indexes chars, starting just after the base. Only the last dot below, dot
                // above or macron found is kept. Any other combining mark is dropped and the base
                // letter is drawn bare.
                for (int di = Character.charCount(base); di < decomposed.length(); di++)
                    markKind = switch (decomposed.charAt(di)) {
                        case '\u0323' -> 0;
                        case '\u0307' -> 1;
                        case '\u0304' -> 2;
                        default -> markKind;
                    };
            }
            float advance;
            // LTR text below the Hebrew block stays on plain forward text; everything else,
            // and the formatting sign, goes through a Component.
            if (rtl || base >= 0x590 || base == '§') {
                Component glyph = Component.literal(Character.toString(base)).withStyle(style);
                // Each code point is laid on its own at x = width, so glyphs run left to right by
                // accumulated advance even for right-to-left text.
                font.prepareText(glyph.getVisualOrderText(), width, 0f, -1, false, false, 0).visit(visitor);
                advance = font.getSplitter().stringWidth(glyph);
            } else {
                FormattedCharSequence glyph = FormattedCharSequence.forward(Character.toString(base), style);
                font.prepareText(glyph, width, 0f, -1, false, false, 0).visit(visitor);
                advance = font.getSplitter().stringWidth(glyph);
            }
            // The bar is centered on the glyph's advance, in layout units.
            if (markKind >= 0) marks.add(new Mark(width + advance * 0.5f - 0.15f, markKind, Character.isUpperCase(base)));
            // Tracking goes between glyphs, not after the last one: three glyphs of advance 5 with
            // tracking 1 give width 17.
            width += advance + (ci < codePoints.length - 1 ? tracking : 0f);
        }
        return new Laid(glyphs, marks, width);
    }

    /**
     * Advance width of {@code text} in gui pixels.
     *
     * @param face  the output face (see {@link Face})
     * @param scale gui pixels per layout unit; snapped to the nearest raster size
     * @param track extra space between glyphs, in layout units
     */
    public static float width(GuiGraphicsExtractor g, Face face, String text, float scale, float track) {
        // Uses the same raster level as draw, so for the same arguments it matches draw's returned
        // width.
        return lay(face, level(density(g) * scale), text, track).width * scale;
    }

    /**
     * Draw at {@code (x, topY)}, shifted left by {@code align} times the width, in a flat color.
     *
     * @return pixel width drawn
     */
    public static float draw(GuiGraphicsExtractor g, Face face, String text, float x, float topY,
                             float align, float scale, float track, int rgb) {
        // The alpha comes from the top byte of rgb, so a plain 0xRRGGBB value has alpha 0 and
        // draws nothing, while 0x80FFFFFF gives about 0.5. The color itself is forced opaque, so
        // only the alpha argument fades it.
        return draw(g, face, text, x, topY, align, scale, track, Paint.flat(rgb | 0xFF000000), (rgb >>> 24) / 255f, 0);
    }

    /**
     * Draw with a {@link Paint}; a positive {@code rim} adds a faint dark halo stamped eight
     * times around the text.
     *
     * @return pixel width drawn
     */
    public static float draw(GuiGraphicsExtractor g, Face face, String text, float x, float topY,
                             float align, float scale, float track, Paint paint, float alpha, float rim) {
        // Alpha this low rounds to zero in the vertex color.
        if (alpha <= 0.004f || text.isEmpty()) return 0f;
        Laid laid = lay(face, level(density(g) * scale), text, track);
        float w = laid.width * scale;
        // align 0 keeps x as the left edge, 0.5 centers the text on x, and 1 puts x at the right
        // edge. The vertical shift maps layout y BASELINE onto topY, so topY is where the baseline
        // lands, not the glyph tops.
        Matrix3x2f pose = new Matrix3x2f(g.pose()).translate(x - w * align, topY - BASELINE * scale).scale(scale);
        ScreenRectangle scissor = g.scissorStack.peek();
        if (rim > 0f) {
            Paint ink = Paint.flat(0xFF000000);
            // 0.9 / scale layout units comes out as 0.9 gui pixels after the pose's scale. rim 1
            // gives 28% of alpha, and rim above 1 adds nothing more.
            ring(g, pose, laid, ink, 0.9f / scale, face, alpha * Math.min(rim, 1f) * 0.28f, scissor);
        }
        // Drawn after the rim so it lands on top of it.
        put(g, pose, laid, paint, face, alpha, scissor);
        return w;
    }

    /**
     * Draw with an edge in its own color: {@code edge} ARGB, {@code edgePx} device pixels wide.
     * The main pass lands last over every edge copy.
     *
     * @return pixel width drawn
     */
    public static float drawEdged(GuiGraphicsExtractor g, Face face, String text, float x, float topY,
                         float align, float scale, float track, Paint paint, float alpha, int edge, float edgePx) {
        if (alpha <= 0.004f || text.isEmpty()) return 0f;
        Laid laid = lay(face, level(density(g) * scale), text, track);
        float w = laid.width * scale;
        Matrix3x2f pose = new Matrix3x2f(g.pose()).translate(x - w * align, topY - BASELINE * scale).scale(scale);
        ScreenRectangle scissor = g.scissorStack.peek();
        // Converts device pixels to layout units. Density 2, scale 1.5 and edgePx 1 give r = 1/3,
        // which the pose scales back to one device pixel.
        float r = edgePx / Math.max(density(g) * scale, 0.001f);
        // The edge's own alpha byte multiplies alpha. An edge with alpha 0 still submits eight
        // invisible copies.
        ring(g, pose, laid, Paint.flat(edge | 0xFF000000), r, face, alpha * (edge >>> 24) / 255f, scissor);
        put(g, pose, laid, paint, face, alpha, scissor);
        return w;
    }

    /** The 8-way offset stamp both rim passes share. */
    private static void ring(GuiGraphicsExtractor g, Matrix3x2f pose, Laid laid, Paint dark, float r,
                             Face face, float alpha, ScreenRectangle scissor) {
        // Eight copies at 45 degree steps on a circle of radius r, in layout units.
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4.0;
            Matrix3x2f stamped = new Matrix3x2f(pose).translate((float) Math.cos(a) * r, (float) Math.sin(a) * r);
            put(g, stamped, laid, dark, face, alpha, scissor);
        }
    }

    private static void put(GuiGraphicsExtractor g, Matrix3x2f pose, Laid laid, Paint paint, Face face,
                            float alpha, ScreenRectangle scissor) {
        // Vertical paint spans from the cap top to the baseline.
        float capTop = BASELINE - face.cap;
        for (TextRenderable glyph : laid.glyphs)
            g.guiRenderState.addGlyphToCurrentLayer(new Glyph(pose, glyph, paint, laid.width, capTop, face.cap, alpha, scissor));
        // Diacritics as small bars: below the baseline for the dot below, above the letter otherwise.
        if (!laid.marks.isEmpty()) {
            float d = face.cap * 0.16f;
            for (Mark m : laid.marks) {
                // For LABEL, cap 6.43 gives d of about 1.03. A dot below sits 0.64 under the
                // baseline, and a mark on a capital sits 1.67 above the cap top. Lowercase marks
                // start from BASELINE - 0.72 cap.
                float y = m.kind == 0 ? BASELINE + face.cap * 0.10f
                        : (m.upper ? capTop : BASELINE - face.cap * 0.72f) - face.cap * 0.10f - d;
                float x2 = m.kind == 2 ? d * 3f : d; // the macron is a wider bar.
                // The mark samples the paint at its own x, with v 1 for a dot below and v 0
                // otherwise, so a vertical gradient colors it like the bottom or top of the text.
                int mc = fade(paint.at(Mth.clamp(m.x / Math.max(laid.width, 0.001f), 0f, 1f),
                        m.kind == 0 ? 1f : 0f), alpha);
                g.guiRenderState.addGlyphToCurrentLayer(new Shade(pose, m.x - x2 * 0.5f, y, m.x + x2 * 0.5f, y + d, mc, mc, mc, mc, scissor));
            }
        }
    }

    private record Glyph(Matrix3x2fc pose, TextRenderable glyph, Paint paint, float width,
                         float capTop, float cap, float alpha, ScreenRectangle scissor) implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            // Reuse the thread's scratch pose and painter; a nested call falls back to fresh ones.
            Scratch s = SCRATCH.get();
            if (s.busy) {
                glyph.render(new Matrix4f().mul(pose), new Painted().on(out, this), LIGHT, true);
                return;
            }
            s.busy = true;
            try {
                glyph.render(s.pose.identity().mul(pose), s.painted.on(out, this), LIGHT, true);
            } finally {
                s.painted.on(null, null); // scratch must not pin the caller's buffer
                s.busy = false;
            }
        }

        @Override public RenderPipeline pipeline() { return glyph.guiPipeline(); }

        @Override public TextureSetup textureSetup() {
            return HudType.setup(glyph.textureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }

        @Override public ScreenRectangle scissorArea() { return scissor; }

        @Override public ScreenRectangle bounds() { return null; }
    }

    /** Per-thread reusable state for {@link Glyph#buildVertices}. */
    private static final class Scratch {
        final Matrix4f pose = new Matrix4f();
        final Painted painted = new Painted();
        boolean busy;
    }
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** Small round-robin cache of texture setups, keyed by identity of page and sampler. */
    private static final int SETUPS = 8;
    private static final GpuTextureView[] SETUP_PAGE = new GpuTextureView[SETUPS];
    private static final GpuSampler[] SETUP_SAMPLER = new GpuSampler[SETUPS];
    private static final TextureSetup[] SETUP = new TextureSetup[SETUPS];
    private static int setupNext;

    private static synchronized TextureSetup setup(GpuTextureView page, GpuSampler sampler) {
        for (int i = 0; i < SETUPS; i++)
            if (SETUP_PAGE[i] == page && SETUP_SAMPLER[i] == sampler && SETUP[i] != null) return SETUP[i];
        TextureSetup made = TextureSetup.singleTextureWithLightmap(page, sampler);
        SETUP_PAGE[setupNext] = page;
        SETUP_SAMPLER[setupNext] = sampler;
        SETUP[setupNext] = made;
        // Once all eight slots are used, the oldest is overwritten first.
        setupNext = (setupNext + 1) % SETUPS;
        return made;
    }

    /** Per-vertex color rewrite: paint and alpha applied over the glyph's own color. */
    private static final class Painted implements VertexConsumer {
        private VertexConsumer out;
        private Glyph glyph;
        private float x, y;
        private final Vector3f at = new Vector3f();

        Painted on(VertexConsumer out, Glyph glyph) { this.out = out; this.glyph = glyph; return this; }

        @Override public VertexConsumer addVertex(Matrix4fc pose, float vx, float vy, float vz) {
            x = vx;
            y = vy;
            // A BufferBuilder gets the position already transformed.
            if (out instanceof BufferBuilder) {
                pose.transformPosition(vx, vy, vz, at);
                out.addVertex(at.x(), at.y(), at.z());
            } else out.addVertex(pose, vx, vy, vz);
            return this;
        }
        @Override public VertexConsumer addVertex(float vx, float vy, float vz) { x = vx; y = vy; out.addVertex(vx, vy, vz); return this; }
        /** The paint's color at the last vertex position, with the glyph's alpha times the paint's times the draw's. */
        @Override public VertexConsumer setColor(int argb) {
            // x and y are the untransformed layout position from the last addVertex, so setColor
            // must follow addVertex. v runs from 0 at the cap top to 1 at the baseline, and
            // descenders clamp to 1.
            float u = Mth.clamp(x / Math.max(glyph.width, 0.001f), 0f, 1f);
            float v = Mth.clamp((y - glyph.capTop) / glyph.cap, 0f, 1f);
            int paint = glyph.paint.at(u, v);
            // The glyph's own RGB is discarded and only its alpha survives. Paint alpha 255, glyph
            // alpha 255 and draw alpha 0.5 give 127.
            int a = Mth.clamp((int) ((paint >>> 24) * (argb >>> 24) / 255f * glyph.alpha), 0, 255);
            out.setColor(a << 24 | paint & 0x00FFFFFF);
            return this;
        }
        public VertexConsumer setColor(int r, int g, int b, int a) { return setColor(ARGB.color(a, r, g, b)); }
        @Override public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { out.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { out.setUv2(u, v); return this; }
        @Override public VertexConsumer setUv3(float u, float v) { out.setUv3(u, v); return this; }
        @Override public VertexConsumer setNormal(float nx, float ny, float nz) { out.setNormal(nx, ny, nz); return this; }
        @Override public VertexConsumer setLineWidth(float width) { out.setLineWidth(width); return this; }
    }

    /** Multiplies the alpha of {@code argb} by {@code by}. */
    public static int fade(int argb, float by) {
        // A factor above 1 clamps alpha at 255, and the product is truncated.
        return Mth.clamp((int) ((argb >>> 24) * by), 0, 255) << 24 | argb & 0x00FFFFFF;
    }

    /** Flat fill through the same scissor and pose as text. */
    public static void box(GuiGraphicsExtractor g, float x, float y, float w, float h, int argb) {
        // Nothing is submitted for a zero alpha byte or for a width or height that is not
        // positive.
        if (argb >>> 24 == 0 || w <= 0 || h <= 0) return;
        g.guiRenderState.addGlyphToCurrentLayer(new Shade(new Matrix3x2f(g.pose()), x, y, x + w, y + h, argb, argb, argb, argb, g.scissorStack.peek()));
    }

    /** A horizontal rule between {@code x0} and {@code x1}, {@code thick} high. */
    public static void rule(GuiGraphicsExtractor g, float x0, float x1, float y, float thick, int argb) {
        // x0 and x1 may come in either order.
        box(g, Math.min(x0, x1), y, Math.abs(x1 - x0), thick, argb);
    }

    /** A flat-colored quad given by four corners in order. */
    public static void quad(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int argb) {
        if (argb >>> 24 == 0) return;
        g.guiRenderState.addGlyphToCurrentLayer(new Poly(new Matrix3x2f(g.pose()), ax, ay, bx, by, cx, cy, dx, dy, argb, g.scissorStack.peek()));
    }

    /**
     * A square turned 45 degrees with radius {@code r}. {@code ring > 0} leaves only a band
     * of that width, built from four {@link #quad}s.
     */
    public static void diamond(GuiGraphicsExtractor g, float cx, float cy, float r, float ring, int argb) {
        if (ring <= 0f) {
            quad(g, cx, cy - r, cx - r, cy, cx, cy + r, cx + r, cy, argb);
            return;
        }
        // 1.41 approximates √2. A band ring wide, measured across an edge, moves the inner corners
        // ring·√2 toward the center, so r 10 and ring 2 give 7.18. A ring wider than r/1.41 clamps
        // to 0 and fills the diamond.
        float i = Math.max(r - ring * 1.41f, 0f);
        // Each quad is one edge's band: the two outer corners, then the two inner ones.
        quad(g, cx, cy - r, cx - r, cy, cx - i, cy, cx, cy - i, argb);
        quad(g, cx - r, cy, cx, cy + r, cx, cy + i, cx - i, cy, argb);
        quad(g, cx, cy + r, cx + r, cy, cx + i, cy, cx, cy + i, argb);
        quad(g, cx + r, cy, cx, cy - r, cx, cy - i, cx + i, cy, argb);
    }

    /** A filled triangle pointing by {@code dir}: 0 right, 1 down, 2 left, 3 up. */
    public static void tri(GuiGraphicsExtractor g, float cx, float cy, float size, int dir, int argb) {
        float h = size * 0.5f;
        // dir & 3 accepts any int, so -1 points up and 4 points right.
        switch (dir & 3) {
            // The last two corners repeat, so the quad collapses to a triangle size wide and
            // 0.8·size long in the pointing direction.
            case 0 -> quad(g, cx - h * 0.8f, cy - h, cx - h * 0.8f, cy + h, cx + h * 0.8f, cy, cx + h * 0.8f, cy, argb);
            case 1 -> quad(g, cx - h, cy - h * 0.8f, cx, cy + h * 0.8f, cx + h, cy - h * 0.8f, cx + h, cy - h * 0.8f, argb);
            case 2 -> quad(g, cx + h * 0.8f, cy - h, cx - h * 0.8f, cy, cx + h * 0.8f, cy + h, cx + h * 0.8f, cy + h, argb);
            default -> quad(g, cx - h, cy + h * 0.8f, cx + h, cy + h * 0.8f, cx, cy - h * 0.8f, cx, cy - h * 0.8f, argb);
        }
    }

    /**
     * A dark veil over the box {@code cx ± halfW, cy ± halfH}, drawn as a {@code 24x6} grid of
     * shaded cells: darkest at the center, fading out toward the edges.
     */
    public static void veil(GuiGraphicsExtractor g, float cx, float cy, float halfW, float halfH, float alpha) {
        final int nx = 24, ny = 6;
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        ScreenRectangle scissor = g.scissorStack.peek();
        for (int i = 0; i < nx; i++) {
            // sa..sb and ta..tb are the cell's span in the range -1..1 across the box.
            float sa = 2f * i / nx - 1f, sb = 2f * (i + 1) / nx - 1f;
            for (int j = 0; j < ny; j++) {
                float ta = 2f * j / ny - 1f, tb = 2f * (j + 1) / ny - 1f;
                g.guiRenderState.addGlyphToCurrentLayer(new Shade(pose,
                        cx + sa * halfW, cy + ta * halfH, cx + sb * halfW, cy + tb * halfH,
                        dark(sa, ta, alpha), dark(sa, tb, alpha), dark(sb, ta, alpha), dark(sb, tb, alpha),
                        scissor));
            }
        }
    }

    private static int dark(float s, float t, float alpha) {
        // k(2-k) with k = 1-s² gives full alpha at the center and 0 at the rim; s = 0.5 gives
        // 0.9375. Only alpha is set, so the veil is black.
        float ks = 1f - s * s, kt = 1f - t * t; // eased falloff toward the edges
        return Mth.clamp((int) (alpha * ks * (2f - ks) * kt * (2f - kt) * 255f), 0, 255) << 24;
    }

    /** An axis rectangle with one color per corner. */
    private record Shade(Matrix3x2fc pose, float x0, float y0, float x1, float y1, int c00, int c01, int c10, int c11,
                         ScreenRectangle scissor) implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            // Corners are named c<x><y>, so c01 is (x0, y1) and c10 is (x1, y0).
            out.addVertexWith2DPose(pose, x0, y0).setColor(c00);
            out.addVertexWith2DPose(pose, x0, y1).setColor(c01);
            out.addVertexWith2DPose(pose, x1, y1).setColor(c11);
            out.addVertexWith2DPose(pose, x1, y0).setColor(c10);
        }
        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        @Override public ScreenRectangle scissorArea() { return scissor; }
        @Override public ScreenRectangle bounds() { return null; }
    }

    /** A quad from four absolute corners, submitted in the given order. */
    private record Poly(Matrix3x2fc pose, float ax, float ay, float bx, float by, float cx, float cy,
                        float dx, float dy, int argb, ScreenRectangle scissor) implements GuiElementRenderState {
        @Override public void buildVertices(VertexConsumer out) {
            out.addVertexWith2DPose(pose, ax, ay).setColor(argb);
            out.addVertexWith2DPose(pose, bx, by).setColor(argb);
            out.addVertexWith2DPose(pose, cx, cy).setColor(argb);
            out.addVertexWith2DPose(pose, dx, dy).setColor(argb);
        }
        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        @Override public ScreenRectangle scissorArea() { return scissor; }
        @Override public ScreenRectangle bounds() { return null; }
    }

}
