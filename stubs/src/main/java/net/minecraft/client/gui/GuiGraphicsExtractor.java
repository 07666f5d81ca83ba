// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState.Kind;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects one frame of GUI drawing into a {@link GuiRenderState}: each call is kept there as a
 * {@link GuiRenderState.Draw} with its box carried through the current pose.
 */
public class GuiGraphicsExtractor {

    /** The clip rectangles in force; the innermost on top. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle area) {
            // The area is pushed as given, unlike Minecraft, which pushes its intersection with
            // the current top clip.
            stack.push(area);
            return area;
        }

        public ScreenRectangle pop() {
            return stack.pop();
        }

        /** The innermost clip, null when none. */
        public ScreenRectangle peek() {
            return stack.peek();
        }
    }

    private final Minecraft minecraft;
    public final GuiRenderState guiRenderState;
    public final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int mouseX;
    private final int mouseY;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    private void record(Kind kind, float x0, float y0, float x1, float y1, int color, Object what) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        // No clip from scissorStack is kept with the draw, unlike Minecraft, where each recorded
        // element carries the innermost scissor.
        guiRenderState.record(kind, a.x, a.y, b.x, b.y, color, what);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        record(Kind.FILL, x0, y0, x1, y1, argb, null);
    }

    /** A vertical gradient: {@code top} colour at y0 (kept as the draw's colour), {@code bottom} at y1. */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record(Kind.GRADIENT, x0, y0, x1, y1, top, bottom);
    }

    public void outline(int x, int y, int width, int height, int argb) {
        record(Kind.OUTLINE, x, y, x + width, y + height, argb, null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int argb) {
        record(Kind.BLIT, x, y, x + width, y + height, argb, texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // regionWidth and regionHeight are dropped here, unlike Minecraft, which uses them to size
        // the sampled texture region.
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    /** An item's icon, 16 x 16 at (x, y). */
    public void item(ItemStack stack, int x, int y) {
        record(Kind.ITEM, x, y, x + 16, y + 16, -1, stack);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int argb) {
        record(Kind.SPRITE, x, y, x + width, y + height, argb, sprite);
    }

    /**
     * shadow is ignored, unlike Minecraft, which also draws a drop shadow when it is true.
     */
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        record(Kind.TEXT, x, y, x + font.width(text), y + font.lineHeight, argb, text);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        record(Kind.TEXT, x, y, x + font.width(text), y + font.lineHeight, argb, text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        record(Kind.TEXT, x, y, x + font.width(text), y + font.lineHeight, argb, plain.toString());
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }
}
