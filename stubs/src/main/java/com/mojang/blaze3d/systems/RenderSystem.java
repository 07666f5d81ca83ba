// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {

    private static final SamplerCache SAMPLERS = new SamplerCache();

    private static GpuDevice device;
    private static Thread renderThread;

    private RenderSystem() {
    }

    /** The device of the game window's GL context; the window opens on first use. */
    public static GpuDevice getDevice() {
        if (device == null) {
            Window.open();
            renderThread = Thread.currentThread();
            device = new GpuDevice();
        }
        return device;
    }

    /** GL calls belong on the thread that holds the context. */
    public static void assertOnRenderThread() {
        getDevice();
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
