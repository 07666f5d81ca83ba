// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;

/** The OpenGL device of the window's context. */
public class GpuDevice {

    private DeviceInfo info;

    public DeviceInfo getDeviceInfo() {
        if (info == null) {
            info = new DeviceInfo(string(GL11.GL_RENDERER), string(GL11.GL_VENDOR), "OpenGL", string(GL11.GL_VERSION), false);
        }
        return info;
    }

    private static String string(int name) {
        String value = GL11.glGetString(name);
        return value == null ? "" : value;
    }

    /** A 2D texture with real GL storage. */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GlTexture(label.get(), format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
