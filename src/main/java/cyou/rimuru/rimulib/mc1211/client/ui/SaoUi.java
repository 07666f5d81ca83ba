package cyou.rimuru.rimulib.mc1211.client.ui;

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
import org.lwjgl.opengl.GL11;

/**
 * White-space UI styling: palette, fonts and shapes drawn through the
 * {@code white_space} shader, one quad per shape.
 */
public final class SaoUi {

	public static final int BACKDROP = 0xFFFFFF;
	public static final int PLATE = 0xFBFBFC;
	public static final int HEADER = 0xEEF0F3;
	public static final int BORDER = 0xC9CED6;
	public static final int INK = 0x3B4048;
	public static final int INK_DIM = 0x8A9099;
	public static final int INK_OFF = 0xB5BAC2;
	public static final int GOLD = 0xF4B63F;
	public static final int GOLD_PALE = 0xFFF4DC;
	public static final int SHADOW = 0x1A2230;
	public static final int READY = 0x2E9E5B;
	public static final int CLASH = 0xD94848;
	public static final int GLASS = 0xF2F8FF;

	// --- corner cuts for plate/shadow ------------------------------------------------------

	public static final int C2 = 0;
	public static final int C4 = 1;
	public static final int C8 = 2;
	public static final int PILL = 3;

	// --- disc styles -----------------------------------------------------------------------

	public static final int FILL = 0;
	public static final int RING = 1;
	public static final int GLOW = 2;
	public static final int RING_THICK = 3;
	public static final int FACE = 4;
	/** shard flag: cracking */
	public static final int CRACKING = 1;
	public static final int FLAT = 2;
	public static final int TRI = 64;

	public static ShaderInstance shader;

	public static final ResourceLocation SHADER = rl("white_space");
	/** Font levels, in tenths of a pixel per design pixel. */
	private static final int[] LEVELS = { 10, 15, 20, 25, 30, 40, 50 };
	private static final ResourceLocation[] TEXT = fonts("text");
	private static final ResourceLocation[] CAPTION = fonts("caption");
	private static final ResourceLocation[] TITLE = fonts("title");
	private static int level = 2;

	private static final ResourceLocation NOISE = rl("textures/gui/white_space_noise.png");

	// mode numbers packed into the vertex color
	private static final int PLATE_MODE = 0, SHADOW_MODE = 1, DISC_MODE = 2, ARC_MODE = 3;
	private static final int WIPE_MODE = 4, SHARD_MODE = 5, RETICLE_MODE = 6, RULE_MODE = 7;

	// rule segment flags
	public static final int RULE_IN = 1, RULE_OUT = 2, RULE_FLAT = 4;

	public static final int MIRROR = 4;

	private SaoUi() {
	}

	public static void init() {
	}

	static ResourceLocation rl(String path) {
		return ResourceLocation.fromNamespaceAndPath("rimulib", path);
	}

	private static ResourceLocation[] fonts(String face) {
		ResourceLocation[] out = new ResourceLocation[LEVELS.length];
		for (int i = 0; i < LEVELS.length; i++) out[i] = rl("white_space_" + face + "_" + LEVELS[i]);
		return out;
	}

	/** Picks the font level closest to the given pixels-per-design ratio. */
	public static void resolution(float pixelsPerDesign) {
		// This sets the level for every later text, caption and title call. It is shared static
		// state.
		level = levelFor(pixelsPerDesign);
	}

	private static int levelFor(float pixelsPerDesign) {
		int best = 0;
		for (int i = 1; i < LEVELS.length; i++)
			if (Math.abs(LEVELS[i] / 10f - pixelsPerDesign) < Math.abs(LEVELS[best] / 10f - pixelsPerDesign)) best = i;
		return best;
	}

	/** Caption face at the level matching the given GUI scale. */
	public static MutableComponent screenCaption(Component c, float guiScale) {
		int at = levelFor(guiScale);
		return c.copy().withStyle(style -> style.withFont(CAPTION[at]));
	}

	// --- fonts ----------------------------------------------------------------------------

	/** Body/UI text in the text face. */
	public static MutableComponent text(Component c) {
		return c.copy().withStyle(style -> style.withFont(TEXT[level]));
	}

	public static MutableComponent text(String s) {
		return text(Component.literal(s));
	}

	/** Labels in the caption face. */
	public static MutableComponent caption(Component c) {
		return c.copy().withStyle(style -> style.withFont(CAPTION[level]));
	}

	public static MutableComponent caption(String s) {
		return caption(Component.literal(s));
	}

	/** The title face. */
	public static MutableComponent title(String s) {
		return Component.literal(s).withStyle(style -> style.withFont(TITLE[level]));
	}

	/** Uppercases and puts a space between characters; spaces become two. */
	public static String spaced(String s) {
		String up = s.toUpperCase(Locale.ROOT);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < up.length(); i++) {
			char c = up.charAt(i);
			b.append(c == ' ' ? "  " : String.valueOf(c));
			// No separator is added after the last character, so "ab" becomes "A B" and an empty
			// string stays empty.
			if (i < up.length() - 1) b.append(' ');
		}
		return b.toString();
	}

	// --- helpers --------------------------------------------------------------------------

	/** Packs 8-bit alpha over a 0xRRGGBB tint. */
	public static int argb(float alpha, int rgb) {
		// Alpha is clamped, so values below 0 or above 1 give 0x00 or 0xFF. The rgb argument is
		// masked so that its high byte never leaks into alpha.
		return (Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24) | (rgb & 0xFFFFFF);
	}

	/** Linear blend between two 0xRRGGBB colors, t=0..1. */
	public static int mix(int a, int b, float t) {
		t = Mth.clamp(t, 0f, 1f);
		int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
		int g = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
		int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
		return (r << 16) | (g << 8) | bl;
	}

	/** Embeds a 2D affine transform into a 4×4 matrix. */
	public static Matrix4f matrix(Matrix3x2f m) {
		// JOML's constructor is column-major, so the translation m20, m21 goes into the fourth
		// column.
		return new Matrix4f(m.m00, m.m01, 0, 0,
				m.m10, m.m11, 0, 0,
				0, 0, 1, 0,
				m.m20, m.m21, 0, 1);
	}

	/** Flushes pending draws and clears the depth buffer so the next
	 *  draws sit above everything before them. */
	public static void newLayer(GuiGraphics g) {
		g.flush();
		// Clearing depth only works if the pending batch has been flushed first. Otherwise earlier
		// draws would render after the clear.
		RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
	}

	// --- drawables ------------------------------------------------------------------------

	/** Plate with cut corners, optionally bordered. */
	public static void plate(GuiGraphics g, int x, int y, int w, int h, int fillRgb,
			float alpha, int cut, boolean bordered) {
		int c565 = rgb565(fillRgb);
		shape(g, PLATE_MODE, (cut & 3) | (bordered ? 4 : 0), x, y, w, h,
				c565 >> 8, c565, alpha8(alpha));
	}

	/** Shadow around a plate, outset 8px, or 16px when {@code wide}. */
	public static void shadow(GuiGraphics g, int x, int y, int w, int h, int rgb,
			float alpha, int corner, boolean wide) {
		int m = wide ? 16 : 8;
		int c565 = rgb565(rgb);
		// The shape grows by the margin on every side. A 100-wide plate with the narrow shadow
		// becomes 116 wide, starting at x-8.
		shape(g, SHADOW_MODE, (corner & 3) | (wide ? 4 : 0), x - m, y - m, w + 2 * m, h + 2 * m,
				c565 >> 8, c565, alpha8(alpha));
	}

	/** Disc of diameter {@code d}.  Styles: {@link #FILL}, {@link #RING},
	 *  {@link #GLOW}, {@link #RING_THICK}, optionally with {@link #FACE}. */
	public static void disc(GuiGraphics g, int x, int y, int d, int rgb,
			float alpha, int style) {
		int c565 = rgb565(rgb);
		shape(g, DISC_MODE, style, x, y, d, d, c565 >> 8, c565, alpha8(alpha));
	}

	/** Pie wedge covering {@code fraction} of the circle; alpha is sent in eighths. */
	public static void arc(GuiGraphics g, int x, int y, int d, int rgb,
			float fraction, float alpha) {
		if (alpha <= 0f) return;
		int c565 = rgb565(rgb);
		shape(g, ARC_MODE, eighths(alpha), x, y, d, d, c565 >> 8, c565, alpha8(fraction));
	}

	/** Full-screen wipe; {@code reveal} 0..1 is sent as 16 bits. */
	public static void wipe(GuiGraphics g, int w, int h, float reveal, float fade) {
		int p = Math.round(Mth.clamp(reveal, 0f, 1f) * 65535f);
		shape(g, WIPE_MODE, 0, 0, 0, w, h, p >> 8, p, alpha8(fade));
	}

	/** Shard overlay on a 64×64 quad. */
	public static void shard(GuiGraphics g, int rgb, float alpha, int flags) {
		int c565 = rgb565(rgb);
		shape(g, SHARD_MODE, flags, 0, 0, 64, 64, c565 >> 8, c565, alpha8(alpha));
	}

	/** Shard sampling the captured screen ({@link WhiteSpaceMirror}) around
	 *  the given center, with tilt and zoom packed into the color. */
	public static void mirrorShard(GuiGraphics g, float pixelX, float pixelY, float turns,
			float zoom, float alpha, boolean dissolving) {
		int px = Mth.clamp(Math.round(pixelX * 2047f), 0, 2047);
		int py = Mth.clamp(Math.round(pixelY * 2047f), 0, 2047);
		// The tilt is stored as a fraction of a full turn shifted by half a turn, so zero turns is
		// sent as about 128. Negative turns wrap into 0..1.
		float phase = Mth.positiveModulo(turns / (Mth.PI * 2) + 0.5f, 1f);
		int r = Mth.clamp(Math.round(phase * 255f), 0, 255);
		// zoom 0.8..1.3 mapped to a byte
		int t = Mth.clamp(Math.round(((zoom - 0.8f) / 0.5f) * 255f), 0, 255);
		int a = alpha8(alpha);
		// This is checked after packing, so an alpha that rounds to zero draws nothing.
		if (a <= 0) return;
		// the center goes into the uv, not the color
		int color = (0x80 | ((MIRROR | (dissolving ? CRACKING : 0)) << 4)
				| SHARD_MODE) << 24 | r << 16 | t << 8 | a;
		// The center sits in the uv in steps of 1/2047, offset by 0.25 like shape's sizes. 0.5 of
		// the screen becomes 1024.25.
		draw(g, WhiteSpaceMirror.ID, 0, 0, 64, 64, px + 0.25f, py + 0.25f, color);
	}

	/** 24×24 targeting reticle centered on ({@code cx}, {@code cy}). */
	public static void reticle(GuiGraphics g, int cx, int cy, int rgb, float hover, float alpha) {
		if (alpha <= 0f) return;
		int c565 = rgb565(rgb);
		shape(g, RETICLE_MODE, eighths(alpha), cx - 12, cy - 12, 24, 24, c565 >> 8, c565, alpha8(hover));
	}

	/** Hairline rule; {@code drawn} is how much of it shows. */
	public static void rule(GuiGraphics g, int x, int y, int w, int rgb, float drawn, float fade) {
		ruleSegment(g, x, y, w, rgb, drawn, fade, 0);
	}

	/** Rule with {@link #RULE_IN}/{@link #RULE_OUT}/{@link #RULE_FLAT} flags;
	 *  {@code fade} blends the color from white toward {@code rgb}. */
	public static void ruleSegment(GuiGraphics g, int x, int y, int w, int rgb, float drawn, float fade, int mode) {
		if (fade <= 0f || drawn <= 0f) return;
		int c565 = rgb565(mix(BACKDROP, rgb, fade));
		// The rule is a 6-pixel-high strip centered on y.
		shape(g, RULE_MODE, mode, x, y - 3, w, 6, c565 >> 8, c565, alpha8(drawn));
	}

	/** 5-6-5 of a 0xRRGGBB tint. */
	private static int rgb565(int rgb) {
		// This keeps the top 5, 6 and 5 bits of red, green and blue and drops the low bits. White
		// becomes 0xFFFF, which is split into the red and green bytes.
		return ((rgb >> 19) & 0x1F) << 11 | ((rgb >> 10) & 0x3F) << 5 | ((rgb >> 3) & 0x1F);
	}

	/** Alpha 0..1 as a byte. */
	private static int alpha8(float a) {
		return Mth.clamp(Math.round(a * 255f), 0, 255);
	}

	/** Fraction 0..1 in eighths, 0..7. */
	private static int eighths(float a) {
		// Alpha maps to 0..7, meaning 1/8..8/8, so any alpha under 1/16 still sends 1/8. Callers
		// return early on alpha <= 0.
		return Mth.clamp(Math.round(a * 8f) - 1, 0, 7);
	}

	private static void shape(GuiGraphics g, int mode, int cut, int x, int y, int w, int h,
			int r, int gr, int b) {
		// wipe, arc, reticle and rule always draw; the rest only with visible weight.
		if (w <= 0 || h <= 0 || (mode != WIPE_MODE && mode != ARC_MODE && mode != RETICLE_MODE
				&& mode != RULE_MODE && b <= 0)) return;
		// The alpha byte carries a set high bit, the 3-bit cut and the 4-bit mode, so cut values
		// above 7 lose their high bits and mode must stay below 16. For example, a bordered C8
		// plate gives (0x80 | 6<<4 | 0) = 0xE0.
		int color = (0x80 | ((cut & 7) << 4) | mode) << 24
				| (r & 0xFF) << 16 | (gr & 0xFF) << 8 | (b & 0xFF);
		// The uv is set to w+0.25 and h+0.25, so the quad's size reaches the shader through its
		// texture coordinates. The 0.5 span added in draw keeps the corners apart.
		draw(g, NOISE, x, y, w, h, w + 0.25f, h + 0.25f, color);
	}

	/** Flushes pending draws, binds the white_space shader with
	 *  {@code texture} on unit 0 and draws one quad. */
	private static void draw(GuiGraphics g, ResourceLocation texture, int x, int y,
			int w, int h, float u, float v, int color) {
		// Until the shader is assigned, every drawable is skipped without raising an error.
		if (shader == null) return;
		// The pending GUI batch is flushed first so that it renders before this quad, which keeps
		// the layer order intact.
		g.flush();
		Matrix4f m = g.pose().last().pose();
		RenderSystem.setShader(() -> shader);
		RenderSystem.setShaderTexture(0, texture);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Depth testing is turned off just for this quad and back on afterwards. Callers rely on
		// it being enabled when this returns.
		RenderSystem.disableDepthTest();
		int a = color >>> 24, r = (color >> 16) & 0xFF, gr = (color >> 8) & 0xFF, b = color & 0xFF;
		BufferBuilder buffer = Tesselator.getInstance()
				.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		buffer.addVertex(m, x, y, 0).setUv(u, v).setColor(r, gr, b, a);
		buffer.addVertex(m, x, y + h, 0).setUv(u, v + 0.5f).setColor(r, gr, b, a);
		buffer.addVertex(m, x + w, y + h, 0).setUv(u + 0.5f, v + 0.5f).setColor(r, gr, b, a);
		buffer.addVertex(m, x + w, y, 0).setUv(u + 0.5f, v).setColor(r, gr, b, a);
		BufferUploader.drawWithShader(buffer.buildOrThrow());
		RenderSystem.enableDepthTest();
	}
}
