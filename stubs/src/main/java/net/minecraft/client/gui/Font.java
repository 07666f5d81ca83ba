// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Lays out text at a fixed advance per code point ({@link #ADVANCE} units, glyphs
 * {@link #GLYPH_WIDTH} by {@link #GLYPH_HEIGHT}). Each font's glyphs sit on one atlas page named
 * after the font; a font whose {@code assets/<ns>/font/<path>.json} is missing falls back to the
 * default font's page.
 */
public class Font {

    public static final int ADVANCE = 6;
    public static final int GLYPH_WIDTH = 5;
    public static final int GLYPH_HEIGHT = 8;

    public final int lineHeight = 9;

    private final StringSplitter splitter = new StringSplitter(ADVANCE);
    private final Map<FontDescription, GpuTextureView> pages = new ConcurrentHashMap<>();

    /** Takes each glyph of a prepared text. */
    public interface GlyphVisitor {
        default void acceptGlyph(TextRenderable.Styled glyph) {
        }
    }

    /** Text laid out and ready to hand its glyphs over. */
    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    /** One placed glyph: a quad at (x, y) in {@code color}, sampling its font's page. */
    public record PlacedGlyph(int codePoint, Style style, float x, float y, int color, GpuTextureView textureView)
            implements TextRenderable.Styled {
        @Override
        public void render(Matrix4f pose, VertexConsumer out, int light, boolean flat) {
            out.addVertex(pose, x, y, 0F).setColor(color).setUv(0F, 0F).setUv2(light & 0xFFFF, light >>> 16);
            out.addVertex(pose, x, y + GLYPH_HEIGHT, 0F).setColor(color).setUv(0F, 1F).setUv2(light & 0xFFFF, light >>> 16);
            out.addVertex(pose, x + GLYPH_WIDTH, y + GLYPH_HEIGHT, 0F).setColor(color).setUv(1F, 1F).setUv2(light & 0xFFFF, light >>> 16);
            out.addVertex(pose, x + GLYPH_WIDTH, y, 0F).setColor(color).setUv(1F, 0F).setUv2(light & 0xFFFF, light >>> 16);
        }

        @Override
        public RenderPipeline guiPipeline() {
            return RenderPipelines.GUI_TEXT;
        }
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** Breaks {@code text} into lines no wider than {@code maxWidth}, at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && width(joined) > maxWidth) {
                lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(joined);
            }
        }
        lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        return lines;
    }

    /**
     * Lays {@code text} out from (x, y). A colour without alpha is drawn opaque; blank code points
     * make a glyph only when {@code includeEmpty}.
     */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
                                    boolean includeEmpty, int backgroundColor) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        List<TextRenderable.Styled> glyphs = new ArrayList<>();
        float[] at = {x};
        text.accept((index, style, codePoint) -> {
            if (includeEmpty || !Character.isWhitespace(codePoint)) {
                int tint = style.getColor() != null ? (argb & 0xFF000000) | style.getColor() : argb;
                glyphs.add(new PlacedGlyph(codePoint, style, at[0], y, tint, page(style.getFont())));
            }
            at[0] += ADVANCE;
            return true;
        });
        return visitor -> glyphs.forEach(visitor::acceptGlyph);
    }

    /** The atlas page of {@code font}: named after it when its definition exists, else the default's. */
    public GpuTextureView page(FontDescription font) {
        FontDescription known = font instanceof FontDescription.Resource r && defined(r.id()) ? font : FontDescription.DEFAULT;
        return pages.computeIfAbsent(known, f -> new GpuTextureView(new GpuTexture(((FontDescription.Resource) f).id().toString())));
    }

    private static boolean defined(Identifier id) {
        return id.equals(((FontDescription.Resource) FontDescription.DEFAULT).id())
                || Font.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/font/" + id.getPath() + ".json") != null;
    }
}
