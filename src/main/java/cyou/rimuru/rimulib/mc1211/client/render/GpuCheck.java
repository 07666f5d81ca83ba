/*
 * Probes the OpenGL context once for what the library's effects need and caches the findings. The
 * first call to result() runs run(), which reads the renderer, vendor and version strings. run()
 * records a problem for a software rasterizer, too few texture units, too small a maximum texture
 * size, missing half-float render targets, or a forced failure from a system property. ignore()
 * swaps the cached result for one with no problems. withBrokenShaders returns a new result with
 * one extra problem and leaves the cache unchanged. Because the probe calls GL, the first
 * result(), adreno(), ignore() or withBrokenShaders call needs a current GL context.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GpuCheck {
    /**
     * compatible means only "no problems", so any entry, including the forced one, makes it false.
     */
    public record Result(String renderer, String vendor, String version, List<Component> problems) {
        public boolean compatible() {
            return problems.isEmpty();
        }
    }

    /** Renderer name fragments of software rasterizers. */
    private static final String[] SOFTWARE = {
        "llvmpipe", "softpipe", "swiftshader", "microsoft basic render",
        "gdi generic", "software rasterizer", "lavapipe"
    };
    /** Minimum number of fragment texture image units. */
    static final int UNITS_NEEDED = 16;
    /** Minimum maximum texture size. */
    static final int TEXTURE_SIZE_NEEDED = 4096;

    /**
     * This is null until the first result() call, which fills it and logs the outcome once.
     */
    private static Result result;
    /**
     * Boxed so that null can mean "not yet decided"; once set, the answer holds for the rest of
     * the session.
     */
    private static Boolean adreno;

    private GpuCheck() {}

    public static Result result() {
        if (result == null) {
            result = run();
            if (result.compatible()) {
                Rimulib.log().info("GPU check passed: {} ({}, {})", result.renderer, result.vendor, result.version);
            } else {
                Rimulib.log().warn("GPU check failed on {} ({}, {}): {}", result.renderer, result.vendor, result.version,
                        result.problems.stream().map(Component::getString).toList());
            }
        }
        return result;
    }

    /** Waves the check through for this session; the real findings stay logged. */
    public static void ignore() {
        Result checked = result();
        // Renderer, vendor and version are kept so later messages still name the card; only the
        // problem list is emptied.
        result = new Result(checked.renderer, checked.vendor, checked.version, List.of());
        ignored = true;
    }

    private static boolean ignored;

    public static boolean ignored() {
        return ignored;
    }

    /** True on Adreno renderers, or when forced with the rimulib.gpucheck=adreno property. */
    public static boolean adreno() {
        if (adreno == null) {
            // When the property equals "adreno" the check short-circuits, and this call does not
            // trigger the GPU probe.
            adreno = "adreno".equals(System.getProperty("rimulib.gpucheck"))
                    || result().renderer().toLowerCase(Locale.ROOT).contains("adreno");
        }
        return adreno;
    }

    /** The check result with an extra problem listing the shaders that failed. */
    public static Result withBrokenShaders(List<String> shaders) {
        Result checked = result();
        // Every Result here holds an immutable list (List.copyOf or List.of), so a mutable copy is
        // needed before adding.
        List<Component> problems = new ArrayList<>(checked.problems);
        // For example, shaders ["bloom", "blur"] give the count 2 and the text "bloom, blur".
        problems.add(Component.translatable("gui.rimulib.gpu.shaders", shaders.size(), String.join(", ", shaders)));
        return new Result(checked.renderer, checked.vendor, checked.version, List.copyOf(problems));
    }

    /**
     * The value "fail" in the global rimulib.gpucheck property, or in any registered mod's
     * "<id>.gpucheck" property, forces a failure; "adreno" does not.
     */
    private static boolean forcedFail() {
        if ("fail".equals(System.getProperty("rimulib.gpucheck"))) {
            return true;
        }
        for (RimuMod mod : Rimulib.mods()) {
            if ("fail".equals(System.getProperty(mod.id() + ".gpucheck"))) {
                return true;
            }
        }
        return false;
    }

    private static Result run() {
        String renderer = string(GL11.GL_RENDERER);
        String vendor = string(GL11.GL_VENDOR);
        String version = string(GL11.GL_VERSION);
        List<Component> problems = new ArrayList<>();
        String lower = renderer.toLowerCase(Locale.ROOT);
        // Matching is done on the lowercased renderer, and the break means a renderer matching
        // several fragments adds only one problem.
        for (String software : SOFTWARE) {
            if (lower.contains(software)) {
                problems.add(Component.translatable("gui.rimulib.gpu.software", renderer));
                break;
            }
        }
        // For example, 8 units is below 16 and adds a problem showing 8 and 16.
        int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
        if (units < UNITS_NEEDED) {
            problems.add(Component.translatable("gui.rimulib.gpu.units", units, UNITS_NEEDED));
        }
        int size = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (size < TEXTURE_SIZE_NEEDED) {
            problems.add(Component.translatable("gui.rimulib.gpu.texture", size, TEXTURE_SIZE_NEEDED));
        }
        if (!halfFloatTargets()) {
            problems.add(Component.translatable("gui.rimulib.gpu.float"));
        }
        if (forcedFail()) {
            problems.add(Component.translatable("gui.rimulib.gpu.forced"));
        }
        return new Result(renderer, vendor, version, List.copyOf(problems));
    }

    /** Whether an RGBA16F texture makes a complete framebuffer colour attachment; the touched GL state is restored afterwards. */
    private static boolean halfFloatTargets() {
        // The active unit, the unit-0 texture binding and both framebuffer bindings are saved so
        // that finally can restore them; otherwise the game's bindings would be left pointing at
        // deleted objects.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // This binding is read after switching to unit 0, so it is unit 0's texture that gets
        // restored.
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int texture = GL11.glGenTextures();
        int fbo = GL30.glGenFramebuffers();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // A null data pointer (0L) allocates 4x4 storage without uploading anything; only the
            // format matters for completeness.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 4, 4, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
            // Binding to GL_FRAMEBUFFER sets both the draw and read targets, which is why both are
            // restored separately below.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
            return GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30.glDeleteFramebuffers(fbo);
            // This runs while unit 0 is still active, which matches where the binding was read;
            // the active unit is restored only afterwards.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL11.glDeleteTextures(texture);
            GL13.glActiveTexture(activeUnit);
            // Draining the queue keeps errors from the probe, such as an unsupported format, from
            // showing up in later glGetError checks.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // drain errors left by the probe
            }
        }
    }

    private static String string(int name) {
        String value = GL11.glGetString(name);
        // Without "?", a null renderer would make toLowerCase throw in run() and adreno().
        return value == null ? "?" : value;
    }
}
