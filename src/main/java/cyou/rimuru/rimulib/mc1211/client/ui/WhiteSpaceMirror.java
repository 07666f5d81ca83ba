package cyou.rimuru.rimulib.mc1211.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Texture holding a copy of the main render target, sampled by mirror shards.
 */
public final class WhiteSpaceMirror extends AbstractTexture {

	/** Location the mirror texture is registered under. */
	public static final ResourceLocation ID =
			ResourceLocation.fromNamespaceAndPath("rimulib", "white_space/mirror");

	private static WhiteSpaceMirror instance;

	private int width, height;

	private WhiteSpaceMirror() {
	}

	@Override
	public void load(ResourceManager manager) {
		// not manager-loadable — uploaded in capture()
	}

	/**
	 * Copies the main render target into the mirror texture, registering
	 * it on first use.  Returns false when the target has no size.
	 */
	public static boolean capture() {
		Minecraft minecraft = Minecraft.getInstance();
		RenderTarget main = minecraft.getMainRenderTarget();
		// Registration happens once and lazily, so the texture gets a GL id before the first
		// upload.
		if (instance == null) {
			instance = new WhiteSpaceMirror();
			minecraft.getTextureManager().register(ID, instance);
		}

		int w = main.width, h = main.height;
		if (w <= 0 || h <= 0) return false;
		int id = instance.getId();
		// Storage is reallocated only when the size changes. After that, frames copy into the
		// existing image.
		if (w != instance.width || h != instance.height) {
			TextureUtil.prepareImage(id, w, h);
			instance.width = w;
			instance.height = h;
		}

		GlStateManager._bindTexture(id);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		// Only the read binding is switched, so the copy takes its source from the main target.
		GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
		// Both read and draw are rebound to the main target afterwards, so later rendering does
		// not land elsewhere.
		GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
		return true;
	}
}
