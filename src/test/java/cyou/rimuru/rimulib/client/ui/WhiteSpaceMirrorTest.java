/*
 * Clears the main framebuffer to magenta with raw GL calls, then has WhiteSpaceMirror.capture copy
 * it into the texture the mirror shards sample. Reading that texture back confirms it has the main
 * target's size and colour, and a second capture keeps the same registered texture object.
 */
package cyou.rimuru.rimulib.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** The mirror shards sample a copy of the main framebuffer. */
class WhiteSpaceMirrorTest {

    @Test
    void captureCopiesTheMainFramebufferIntoTheRegisteredTexture() {
        RenderSystem.getDevice();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.frameBufferId);
        // Magenta (1, 0, 1, 1) cannot be confused with a black or white default.
        GL11.glClearColor(1F, 0F, 1F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        assertTrue(WhiteSpaceMirror.capture());

        AbstractTexture mirror = Minecraft.getInstance().getTextureManager().getTexture(WhiteSpaceMirror.ID);
        assertTrue(mirror instanceof WhiteSpaceMirror);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mirror.getId());
        // The copy takes the full width and height of the main target.
        assertEquals(main.width, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
        assertEquals(main.height, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        ByteBuffer pixels = BufferUtils.createByteBuffer(main.width * main.height * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        // The RGBA bytes read big-endian give R=FF, G=00, B=FF, A=FF: the magenta clear.
        assertEquals(0xFF00FFFF, pixels.order(ByteOrder.BIG_ENDIAN).getInt(0));

        // A second capture reuses the registered texture.
        assertTrue(WhiteSpaceMirror.capture());
        // A repeat capture reuses the registered texture, and the manager returns the same
        // instance.
        assertSame(mirror, Minecraft.getInstance().getTextureManager().getTexture(WhiteSpaceMirror.ID));
    }
}
