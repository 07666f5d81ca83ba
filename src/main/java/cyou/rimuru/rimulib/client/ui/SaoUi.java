package cyou.rimuru.rimulib.client.ui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The white-space screen kit: every white-space screen draws through this. It holds the
 * font ladder, the colour helpers and the shape drawing, where plates, shadows, discs,
 * arcs, wipes, shards, reticles and rules all go through one pipeline (core/white_space),
 * with the shape mode, its flags and its parameters packed into the vertex colour.
 *
 * All state is client-static.
 */
public final class SaoUi {

    public static void init() {
        // calling this loads the class, which registers the pipelines
    }

    /** Palette. */
    public static final int
            BACKDROP   = 0xFFFFFF,
            PLATE      = 0xFBFBFC,
            HEADER     = 0xEEF0F3, // title slab
            BORDER     = 0xC9CED6, // neutral rules
            INK        = 0x3B4048,
            INK_DIM    = 0x8A9099,
            INK_OFF    = 0xB5BAC2,
            GOLD       = 0xF4B63F,
            GOLD_PALE  = 0xFFF4DC,
            SHADOW     = 0x1A2230,
            READY      = 0x2E9E5B,
            CLASH      = 0xD94848,
            GLASS      = 0xF2F8FF,
            FLOAT      = 0xFFFFFF,
            FLOAT_DIM  = 0xDDE2EA;

    // ─── the font ladder (white_space_text/caption/title) ───

    /** Font scales in tenths; the one nearest to the resolved scale is used. */
    private static final int[] LEVELS = { 10, 15, 20, 25, 30, 40, 50 };
    /**
     * fonts() reads LEVELS, so these must stay declared after it.
     */
    private static final FontDescription[] TEXT    = fonts("text");
    private static final FontDescription[] CAPTION = fonts("caption");
    private static final FontDescription[] TITLE   = fonts("title");
    /**
     * This is an index into LEVELS.
     */
    private static int level = 2; // 20 = 2.0× until resolution() says otherwise

    private static FontDescription[] fonts(String face) {
        FontDescription[] out = new FontDescription[LEVELS.length];
        for (int i = 0; i < LEVELS.length; i++)
            out[i] = new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("rimulib", "white_space_" + face + "_" + LEVELS[i]));
        return out;
    }

    /** Sets the font level nearest to the given scale. */
    public static void resolution(float pixelsPerDesign) { level = levelFor(pixelsPerDesign); }

    /**
     * Ties go to the lower level: 1.75 is as close to 15 as to 20 and picks 15. Scales past either
     * end use 10 or 50.
     */
    private static int levelFor(float pixelsPerDesign) {
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++)
            if (Math.abs(LEVELS[i] / 10f - pixelsPerDesign) < Math.abs(LEVELS[best] / 10f - pixelsPerDesign)) best = i;
        return best;
    }

    /** Caption sized for the given GUI scale rather than the resolved one. */
    public static MutableComponent screenCaption(Component c, float guiScale) {
        int at = levelFor(guiScale);
        return c.copy().withStyle(style -> style.withFont(CAPTION[at]));
    }

    /** Body measure: names, values, sentences. */
    public static MutableComponent text(Component c) { return c.copy().withStyle(style -> style.withFont(TEXT[level])); }
    public static MutableComponent text(String s) { return text(Component.literal(s)); }
    /** Chrome measure: labels, headers, section notices. */
    public static MutableComponent caption(Component c) { return c.copy().withStyle(style -> style.withFont(CAPTION[level])); }
    public static MutableComponent caption(String s) { return caption(Component.literal(s)); }
    /** Title measure: screen titles. */
    public static MutableComponent title(String s) { return Component.literal(s).withStyle(style -> style.withFont(TITLE[level])); }

    /** Spaced-caps house style: "BUY" → "B U Y"; a space becomes a wider gap. */
    public static String spaced(String s) {
        // Locale.ROOT keeps the uppercasing independent of the user's locale. "Buy now" becomes "B
        // U Y    N O W", with four spaces at the gap; an empty string stays empty.
        String up = s.toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            b.append(c == ' ' ? "  " : String.valueOf(c));
            if (i < up.length() - 1) b.append(' ');
        }
        return b.toString();
    }

    // ─── colour helpers ───

    /** 24-bit colour with alpha 0..1 → 0xAARRGGBB. */
    public static int argb(float alpha, int rgb) {
        // The top byte of rgb is dropped. An alpha of 0.5 becomes 128, so argb(0.5f, INK) is
        // 0x803B4048.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Lerps two colours (t in 0..1) → 0x00RRGGBB. */
    public static int mix(int from, int to, float t) {
        // The alpha bytes of both inputs are ignored; mix(0xFFFFFF, 0, 0.5f) gives 0x808080.
        t = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(t, (from >> 16) & 255, (to >> 16) & 255));
        int g = Math.round(Mth.lerp(t, (from >> 8) & 255, (to >> 8) & 255));
        int b = Math.round(Mth.lerp(t, from & 255, to & 255));
        return (r << 16) | (g << 8) | b;
    }

    // ─── the one shape ───

    private static final Identifier NOISE =
            Identifier.fromNamespaceAndPath("rimulib", "textures/gui/white_space_noise.png");
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("rimulib", "pipeline/white_space"))
            .withVertexShader(Identifier.fromNamespaceAndPath("rimulib", "core/white_space"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("rimulib", "core/white_space")).build());

    /** The title-glyph pipeline. */
    public static final RenderPipeline TITLE_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GUI_TEXT_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("rimulib", "pipeline/white_space_title"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("rimulib", "core/white_space_title")).build());

    /**
     * Modes fill the low nibble of the packed top byte, so they must stay below 16.
     */
    private static final int PLATE_MODE = 0, SHADOW_MODE = 1, DISC_MODE = 2, ARC_MODE = 3,
            WIPE_MODE = 4, SHARD_MODE = 5, RETICLE_MODE = 6, RULE_MODE = 7,
            LINE_MODE = 8;

    /**
     * Each group is read only by its own draw call, and values overlap between groups. Only 3 flag
     * bits survive packing in shape.
     */
    public static final int
            C2 = 0, C4 = 1, C8 = 2, PILL = 3,
            MIRROR = 0x4,
            FILL = 0, RING = 1, GLOW = 2, RING_THICK = 3, FACE = 4,
            CRACKING = 0x1, FLAT = 0x2,
            RULE_IN = 0x1, RULE_OUT = 0x2, RULE_FLAT = 0x4,
            TRI = 0x40;

    /** Rounded plate fill; {@code rule} adds the border. */
    public static void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float alpha, int corner, boolean rule) {
        // corner keeps two bits (C2..PILL), and rule takes flag bit 0x4.
        int c = rgb565(rgb);
        shape(g, PLATE_MODE, (corner & 3) | (rule ? 0x4 : 0), x, y, w, h, c >> 8, c, alpha8(alpha));
    }

    /** Shadow out to 8px (16 when {@code wide}) around (x,y,w,h). */
    public static void shadow(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float alpha, int corner, boolean wide) {
        // The rect grows by m on every side: a width of 100 with wide set becomes 132, starting at
        // x − 16.
        int m = wide ? 16 : 8;
        int c = rgb565(rgb);
        shape(g, SHADOW_MODE, (corner & 3) | (wide ? 0x4 : 0), x - m, y - m, w + 2 * m, h + 2 * m, c >> 8, c, alpha8(alpha));
    }

    /** Disc of diameter {@code d}; {@code mode} is FILL, RING, GLOW, RING_THICK or FACE. */
    public static void disc(GuiGraphicsExtractor g, int x, int y, int d, int rgb, float alpha, int mode) {
        int c = rgb565(rgb);
        shape(g, DISC_MODE, mode, x, y, d, d, c >> 8, c, alpha8(alpha));
    }

    /** Arc ring covering {@code fraction} of the sweep; alpha is passed in eighths. Nothing while alpha ≤ 0. */
    public static void arc(GuiGraphicsExtractor g, int x, int y, int d, int rgb, float fraction, float alpha) {
        // Alpha goes into the flag bits and fraction into the blue byte, which shape draws even at
        // 0.
        if (alpha <= 0f) return;
        int c = rgb565(rgb);
        shape(g, ARC_MODE, eighths(alpha), x, y, d, d, c >> 8, c, alpha8(fraction));
    }

    /** Full-area progress wipe; progress is packed as 16 bits. */
    public static void wipe(GuiGraphicsExtractor g, int w, int h, float progress, float alpha) {
        // For example, 0.5 becomes 32768, which is 0x8000: the high byte goes in red and the low
        // byte in green.
        int packed = Math.round(Mth.clamp(progress, 0f, 1f) * 65535f);
        shape(g, WIPE_MODE, 0, 0, 0, w, h, packed >> 8, packed, alpha8(alpha));
    }

    /** 64×64 shard over {@code rgb}; {@code flags} takes CRACKING/FLAT. */
    public static void shard(GuiGraphicsExtractor g, int rgb, float alpha, int flags) {
        int c = rgb565(rgb);
        shape(g, SHARD_MODE, flags, 0, 0, 64, 64, c >> 8, c, alpha8(alpha));
    }

    /** Draws the mirror-shard art: the centre goes into the texture offset, tilt, zoom and
     *  alpha into the colour. Nothing while alpha rounds to 0. */
    public static void mirrorShard(GuiGraphicsExtractor g, float cx, float cy, float tilt, float zoom, float alpha, boolean cracking) {
        // cx and cy are 0..1 fractions, packed to 11 bits each.
        int px = Mth.clamp(Math.round(cx * 2047f), 0, 2047);
        int py = Mth.clamp(Math.round(cy * 2047f), 0, 2047);
        // The half-turn shift puts tilt 0 at 128 and ±π at 0.
        float turn = Mth.positiveModulo(tilt / (2f * Mth.PI) + 0.5f, 1f);
        int turnByte = Mth.clamp(Math.round(turn * 255f), 0, 255);
        // zoom 0.80..1.30 maps to 0..255
        int zoomByte = Mth.clamp(Math.round((zoom - 0.80f) / 0.50f * 255f), 0, 255);
        int alphaByte = alpha8(alpha);
        // This is checked after packing, so any alpha under about 0.002 draws nothing.
        if (alphaByte <= 0) return;
        // The shift binds before the ors, so the top byte is 0xC5, or 0xD5 when cracking:
        // SHARD_MODE with the MIRROR flag set.
        int color = ((0x80 | (MIRROR | (cracking ? 1 : 0)) << 4 | 5) << 24)
                | (turnByte << 16) | (zoomByte << 8) | alphaByte;
        // A texture size of 128 makes the sampled coordinate run from px + 0.25 to px + 0.75, so
        // its whole part is px; the same holds for py.
        g.blit(PIPELINE, WhiteSpaceMirror.ID, 0, 0,
                128f * (px + 0.25f), 128f * (py + 0.25f), 64, 64, 128, 128, color);
    }

    /** Targeting reticle in a 24px box centred on (cx,cy); {@code alpha} is passed in eighths.
     *  Nothing while alpha ≤ 0. */
    public static void reticle(GuiGraphicsExtractor g, int cx, int cy, int rgb, float hover, float alpha) {
        // Alpha goes into the flag bits and hover into the blue byte, which shape draws even at 0.
        if (alpha <= 0f) return;
        int c = rgb565(rgb);
        shape(g, RETICLE_MODE, eighths(alpha), cx - 12, cy - 12, 24, 24, c >> 8, c, alpha8(hover));
    }

    /** Horizontal rule without fade edges. */
    public static void rule(GuiGraphicsExtractor g, int x, int y, int w, int rgb, float drawn, float alpha) {
        ruleSegment(g, x, y, w, rgb, drawn, alpha, 0);
    }

    /** Horizontal rule with fade edges (RULE_IN, RULE_OUT, RULE_FLAT); the colour is mixed
     *  from white toward {@code rgb} by {@code alpha}. Nothing while either value is ≤ 0. */
    public static void ruleSegment(GuiGraphicsExtractor g, int x, int y, int w, int rgb, float drawn, float alpha, int fade) {
        // Here alpha only tints from white toward rgb; drawn is what reaches the blue byte.
        if (alpha <= 0f || drawn <= 0f) return;
        int c = rgb565(mix(0xFFFFFF, rgb, alpha));
        // Using y − 3 with a height of 6 centres the strip on y.
        shape(g, RULE_MODE, fade, x, y - 3, w, 6, c >> 8, c, alpha8(drawn));
    }

    /** Single-edge line (LINE_MODE). */
    public static void line(GuiGraphicsExtractor g, int x, int y, int w, int rgb, float alpha, int fade) {
        int c = rgb565(rgb);
        // There is no early return, but shape still skips this when alpha rounds to 0, because
        // LINE_MODE is not one of the exempt modes.
        shape(g, LINE_MODE, fade, x, y - 3, w, 6, c >> 8, c, alpha8(alpha));
    }

    private static int rgb565(int rgb) {
        // Packs to 16-bit 5-6-5, sent as a high byte in red and a low byte in green. For example,
        // GOLD 0xF4B63F becomes 0xF5A7.
        return ((rgb >> 19) & 31) << 11 | ((rgb >> 10) & 63) << 5 | ((rgb >> 3) & 31);
    }

    /** 0..1 → 0..255. */
    private static int alpha8(float a) {
        return Mth.clamp(Math.round(a * 255f), 0, 255);
    }

    /** 0..1 → 0..7. */
    private static int eighths(float a) {
        // Alpha 1 gives 7 and 0.5 gives 3. Anything below 0.1875 gives 0, so a faint positive
        // alpha still draws at the lowest step.
        return Mth.clamp(Math.round(a * 8f) - 1, 0, 7);
    }

    /**
     * Flags keep only their low 3 bits and mode its low 4, under the marker bit. With the texture
     * size set to 2w, the sampled coordinate runs from w + 0.25 to w + 0.75, so its whole part is
     * the width; the height works the same way.
     */
    private static void shape(GuiGraphicsExtractor g, int mode, int flags, int x, int y, int w, int h, int red, int green, int blue) {
        // wipe, arc, reticle and rule draw even when the last byte is 0
        if (w <= 0 || h <= 0 || (mode != WIPE_MODE && mode != ARC_MODE && mode != RETICLE_MODE && mode != RULE_MODE && blue <= 0)) return;
        // top byte: marker bit, flags and mode; then the three parameter bytes
        int color = ((0x80 | (flags & 0x7) << 4 | mode) << 24) | ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);
        // the texture offset is derived from the rect size
        g.blit(PIPELINE, NOISE, x, y, 2f * w * (w + 0.25f), 2f * h * (h + 0.25f), w, h, 2 * w, 2 * h, color);
    }
}
