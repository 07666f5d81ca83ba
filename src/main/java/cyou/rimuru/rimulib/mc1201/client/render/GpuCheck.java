package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * GPU capability check: flags software renderers, fewer than 16 texture image units, a maximum
 * texture size below 4096 and missing RGBA16F colour targets. The result is computed once and
 * memoised.
 *
 * <p>Test override: {@code -Drimulib.gpucheck=fail} (or {@code -D<modid>.gpucheck=fail}) forces a
 * failure.</p>
 */
public final class GpuCheck {

    /**
     * Every Result built here wraps its problems in List.copyOf, so the list cannot be changed
     * afterwards.
     */
    public record Result(String renderer, String vendor, String version, List<Component> problems) {
        public boolean compatible() {
            return problems.isEmpty();
        }
    }

    static final int UNITS_NEEDED = 16;
    static final int TEXTURE_SIZE_NEEDED = 4096;
    /**
     * These are matched as substrings of the lower-cased renderer string, so entries must stay
     * lower case.
     */
    private static final String[] SOFTWARE = {
            "llvmpipe", "softpipe", "swiftshader", "microsoft basic render", "gdi generic",
            "software rasterizer", "lavapipe"
    };

    /**
     * These fields are neither volatile nor synchronised, so every access must stay on the render
     * thread.
     */
    private static Result result;
    private static boolean ignored;
    private static Boolean adreno;

    private GpuCheck() {
    }

    /** The (memoised) check result; runs the GL queries on the first call — render thread only. */
    public static Result result() {
        if (result == null) {
            result = run();
            // Logged only on the first computation. The replacement made by ignore() is not
            // logged.
            if (result.compatible()) {
                Rimulib.log().info("GPU check passed: {} ({}, {})",
                        result.renderer, result.vendor, result.version);
            } else {
                Rimulib.log().warn("GPU check failed on {} ({}, {}): {}",
                        result.renderer, result.vendor, result.version,
                        result.problems.stream().map(Component::getString).toList());
            }
        }
        return result;
    }

    /** Clears the found problems and remembers that the player chose to ignore them. */
    public static void ignore() {
        Result checked = result();
        // result() runs first so a later call cannot rerun the check and bring the problems back.
        // The renderer strings are kept for adreno() and the chat summary.
        result = new Result(checked.renderer, checked.vendor, checked.version, List.of());
        ignored = true;
    }

    public static boolean ignored() {
        return ignored;
    }

    /** True when the GL renderer is an Adreno GPU, or when forced with {@code -Drimulib.gpucheck=adreno}. */
    public static boolean adreno() {
        if (adreno == null) {
            // This shares the property used for "fail", so one launch can force either an Adreno
            // match or a failure, not both.
            adreno = "adreno".equals(System.getProperty("rimulib.gpucheck"))
                    || result().renderer().toLowerCase(Locale.ROOT).contains("adreno");
        }
        return adreno;
    }

    /**
     * The {@link #result()} with the given broken shader programs appended as a problem. Builds a
     * fresh record and leaves the memoised {@link #result} unchanged.
     */
    public static Result withBrokenShaders(List<String> shaders) {
        Result checked = result();
        // After ignore(), this list starts empty, so the shader problem is the only entry.
        List<Component> problems = new ArrayList<>(checked.problems);
        // An empty shaders list still appends a problem, with count 0 and no names.
        problems.add(Component.m_237110_("gui.rimulib.gpu.shaders", shaders.size(),
                String.join(", ", shaders)));
        return new Result(checked.renderer, checked.vendor, checked.version, List.copyOf(problems));
    }

    private static boolean forcedFail() {
        // A forced failure is added on top of any real problems; it does not replace them.
        if ("fail".equals(System.getProperty("rimulib.gpucheck"))) {
            return true;
        }
        // Any single mod's property fails the shared result for every mod.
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
        for (String software : SOFTWARE) {
            if (lower.contains(software)) {
                problems.add(Component.m_237110_("gui.rimulib.gpu.software", renderer));
                // One software problem at most, even when several names match.
                break;
            }
        }

        int units = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS);
        if (units < UNITS_NEEDED) {
            problems.add(Component.m_237110_("gui.rimulib.gpu.units", units, UNITS_NEEDED));
        }

        int size = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (size < TEXTURE_SIZE_NEEDED) {
            problems.add(Component.m_237110_("gui.rimulib.gpu.texture", size, TEXTURE_SIZE_NEEDED));
        }

        if (!halfFloatTargets()) {
            problems.add(Component.m_237115_("gui.rimulib.gpu.float"));
        }

        if (forcedFail()) {
            problems.add(Component.m_237115_("gui.rimulib.gpu.forced"));
        }

        return new Result(renderer, vendor, version, List.copyOf(problems));
    }

    /**
     * Checks that an RGBA16F texture can be attached as a complete framebuffer colour target;
     * the previous GL bindings are restored afterwards.
     */
    private static boolean halfFloatTargets() {
        // The active unit is saved before switching to unit 0, because the texture binding queried
        // next depends on the active unit.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int texture = GL11.glGenTextures();
        int fbo = GL30.glGenFramebuffers();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // A 4×4 allocation with a 0 data pointer; no pixels are uploaded, only the format is
            // tested.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 4, 4, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
            // GL_FRAMEBUFFER binds both the draw and read targets, which is why each is restored
            // separately below.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            // The status is taken before the finally block runs. The cleanup runs even if one of
            // the GL calls throws.
            return GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            // The probe framebuffer is deleted only after the previous bindings are back.
            GL30.glDeleteFramebuffers(fbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL11.glDeleteTextures(texture);
            // The active unit is restored last, after the texture on unit 0 has been rebound.
            GL13.glActiveTexture(activeUnit);
            // Leave no latched GL error behind.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // drain
            }
        }
    }

    private static String string(int name) {
        String value = GL11.glGetString(name);
        // "?" stands in for a null GL string, so the lower-casing and substring checks never meet
        // null.
        return value == null ? "?" : value;
    }
}
