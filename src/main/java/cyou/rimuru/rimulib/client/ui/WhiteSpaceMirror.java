package cyou.rimuru.rimulib.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Texture holding a copy of the main framebuffer, so shaders can sample what
 * is on screen.
 */
@Environment(EnvType.CLIENT)
public final class WhiteSpaceMirror extends AbstractTexture {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("rimulib", "white_space/mirror");

    private static WhiteSpaceMirror instance;
    private int width;
    private int height;

    private WhiteSpaceMirror() {
    }

    @Override
    public void load(net.minecraft.server.packs.resources.ResourceManager manager) {
        // contents come from capture(), nothing to load
    }

    /**
     * Copies the main framebuffer's colour into this texture, registering the
     * texture on first use and reallocating it when the framebuffer size
     * changes. Returns false when the framebuffer has no size yet.
     */
    public static boolean capture() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var main = mc.gameRenderer.mainRenderTarget();
        if (instance == null) {
            instance = new WhiteSpaceMirror();
            // The texture is registered under ID on the first call, so it only exists once a
            // capture has happened.
            mc.getTextureManager().register(ID, instance);
        }
        int w = main.width, h = main.height;
        // Before the window has a size nothing is copied, and the caller is told so.
        if (w <= 0 || h <= 0) return false;
        int id = instance.getId();
        // Storage is reallocated only when the size changes; the per-frame copy then only
        // overwrites the existing storage.
        if (w != instance.width || h != instance.height) {
            com.mojang.blaze3d.platform.TextureUtil.prepareImage(id, w, h);
            instance.width = w;
            instance.height = h;
        }
        com.mojang.renderpearl.backend.opengl.GlStateManager._bindTexture(id);
        com.mojang.renderpearl.backend.opengl.GlStateManager._texParameter(3553, 10241, 9729);  // linear filtering
        com.mojang.renderpearl.backend.opengl.GlStateManager._texParameter(3553, 10240, 9729);
        // The copy reads from whichever framebuffer is bound for reading, so the main framebuffer
        // has to be bound there first.
        com.mojang.renderpearl.backend.opengl.GlStateManager._glBindFramebuffer(0x8CA8, main.frameBufferId); // read framebuffer
        // The whole w x h area is copied to texel (0,0) of level 0; this depends on the storage
        // being sized as above.
        org.lwjgl.opengl.GL11.glCopyTexSubImage2D(3553, 0, 0, 0, 0, 0, w, h);
        // bind the main framebuffer back for both reading and drawing
        com.mojang.renderpearl.backend.opengl.GlStateManager._glBindFramebuffer(0x8D40, main.frameBufferId);
        return true;
    }
}
