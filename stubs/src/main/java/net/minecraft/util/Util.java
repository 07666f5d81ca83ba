// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import java.util.Locale;

public final class Util {

    private static final TracingExecutor BACKGROUND = new TracingExecutor(java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    }));

    private Util() {
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND;
    }

    private static final TracingExecutor IO = new TracingExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    }));

    /** The pool for file work. */
    public static TracingExecutor ioPool() {
        return IO;
    }

    /** The pool for file work nothing waits on (sound decoding). */
    public static TracingExecutor nonCriticalIoPool() {
        return IO;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }
}
