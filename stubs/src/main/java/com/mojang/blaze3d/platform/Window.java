// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;

/**
 * The game window: one GLFW window with an OpenGL 3.3 core context, opened on first use and
 * current on the thread that opened it. Without a DISPLAY the stand-in starts its own Xvfb.
 */
public final class Window {

    private static long handle;
    private static int width = 854;
    private static int height = 480;
    private static Process xvfb;

    public Window() {
    }

    /** Opens the window and its context once; later calls return the same handle. */
    public static synchronized long open() {
        if (handle != 0L) {
            return handle;
        }
        display();
        GLFW.glfwSetErrorCallback((code, description) ->
                System.err.println("GLFW error " + code + ": " + org.lwjgl.glfw.GLFWErrorCallback.getDescription(description)));
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (DISPLAY=" + System.getenv("DISPLAY") + ")");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No OpenGL 3.3 core context could be made");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        handle = window;
        return handle;
    }

    /** Whether the window is open. */
    public static synchronized boolean isOpen() {
        return handle != 0L;
    }

    /** Sets DISPLAY to a private Xvfb when the process has none. */
    private static void display() {
        String display = System.getenv("DISPLAY");
        if (display != null && !display.isEmpty()) {
            return;
        }
        try {
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String number = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.US_ASCII))
                    .readLine();
            if (number == null) {
                throw new IllegalStateException("Xvfb did not start");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(xvfb::destroy));
            setenv("DISPLAY", ":" + number.trim());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("No DISPLAY and Xvfb could not be started", e);
        }
    }

    /** The C library's setenv, so that GLFW's own getenv sees the variable. */
    private static void setenv(String name, String value) {
        try (SharedLibrary libc = Library.loadNative(Window.class, "org.lwjgl", "libc.so.6");
             MemoryStack stack = MemoryStack.stackPush()) {
            long setenv = libc.getFunctionAddress("setenv");
            JNI.invokePPI(MemoryUtil.memAddress(stack.UTF8(name)), MemoryUtil.memAddress(stack.UTF8(value)), 1, setenv);
        }
    }

    public long handle() {
        return open();
    }

    public long getWindow() {
        return open();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The gui scale: 2, so the gui is laid out on 427 x 240. */
    public int getGuiScale() {
        return 2;
    }

    public int getGuiScaledWidth() {
        return width / getGuiScale();
    }

    public int getGuiScaledHeight() {
        return height / getGuiScale();
    }
}
