package cyou.rimuru.rimulib.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_2960;

/**
 * Texture holding a copy of the main framebuffer, so shaders can sample what
 * is on screen.
 */
@Environment(EnvType.CLIENT)
public final class WhiteSpaceMirror extends class_1044 {
    public static final class_2960 ID = new class_2960("rimulib", "white_space/mirror");

    private static WhiteSpaceMirror instance;
    private int width;
    private int height;

    private WhiteSpaceMirror() {
    }

    @Override
    public void method_4625(net.minecraft.class_3300 manager) {
        // contents come from capture(), nothing to load
    }

    /**
     * Copies the main framebuffer's colour into this texture, registering the
     * texture on first use and reallocating it when the framebuffer size
     * changes. Returns false when the framebuffer has no size yet.
     */
    public static boolean capture() {
        var mc = net.minecraft.class_310.method_1551();
        var main = mc.method_1522();
        if (instance == null) {
            instance = new WhiteSpaceMirror();
            // The texture is registered under ID on the first call, so it only exists once a
            // capture has happened.
            mc.method_1531().method_4616(ID, instance);
        }
        int w = main.field_1482, h = main.field_1481;
        // Before the window has a size nothing is copied, and the caller is told so.
        if (w <= 0 || h <= 0) return false;
        int id = instance.method_4624();
        // Storage is reallocated only when the size changes; the per-frame copy then only
        // overwrites the existing storage.
        if (w != instance.width || h != instance.height) {
            com.mojang.blaze3d.platform.TextureUtil.prepareImage(id, w, h);
            instance.width = w;
            instance.height = h;
        }
        com.mojang.blaze3d.platform.GlStateManager._bindTexture(id);
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10241, 9729);  // linear filtering
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10240, 9729);
        // The copy reads from whichever framebuffer is bound for reading, so the main framebuffer
        // has to be bound there first.
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(0x8CA8, main.field_1476); // read framebuffer
        // The whole w x h area is copied to texel (0,0) of level 0; this depends on the storage
        // being sized as above.
        org.lwjgl.opengl.GL11.glCopyTexSubImage2D(3553, 0, 0, 0, 0, 0, w, h);
        // bind the main framebuffer back for both reading and drawing
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(0x8D40, main.field_1476);
        return true;
    }
}
