package cyou.rimuru.rimulib.mc1201.client.ui;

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
 * A texture holding a copy of the main framebuffer, sampled by the mirrored
 * shard. The copy is a {@code glCopyTexSubImage2D} from the main target.
 */
public final class WhiteSpaceMirror extends AbstractTexture {
    public static final ResourceLocation ID = new ResourceLocation("rimulib", "white_space/mirror");

    private static WhiteSpaceMirror instance;
    private int width;
    private int height;

    private WhiteSpaceMirror() {}

    @Override
    public void m_6704_(ResourceManager manager) {
        // Storage is created and sized by capture().
    }

    /**
     * Copy the main framebuffer into the mirror texture.
     * @return false when the main target has zero size.
     */
    public static boolean capture() {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        if (instance == null) {
            instance = new WhiteSpaceMirror();
            // The texture is registered once, so ID resolves to this instance when the shard
            // samples it.
            minecraft.m_91097_().m_118495_(ID, instance);
        }
        int w = main.f_83915_;
        int h = main.f_83916_;
        if (w <= 0 || h <= 0) return false;
        int id = instance.m_117963_();
        // Storage is reallocated only when the size changes. On later frames the copy writes into
        // the existing image.
        if (w != instance.width || h != instance.height) {
            TextureUtil.prepareImage(id, w, h);
            instance.width = w;
            instance.height = h;
        }
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // The copy reads from the main target's framebuffer.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
        // The main target is bound again for both reading and drawing, so rendering after the copy
        // goes back to it.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.f_83920_);
        return true;
    }
}
