package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * One-time GL probe for the renderer every mod's effects share: flags software rasterizers, too
 * few texture image units, too small a maximum texture size and missing half-float render
 * targets, so Rimulib can warn instead of rendering garbage. A non-OpenGL backend is reported as a
 * problem without probing.
 */
public final class GpuCheck {

    /** Minimum texture image units required. */
    static final int UNITS_NEEDED = 16;

    /** Minimum {@code GL_MAX_TEXTURE_SIZE} required. */
    static final int TEXTURE_SIZE_NEEDED = 4096;

    /** Substrings (lowercase) of software rasterizer renderer names. */
    private static final String[] SOFTWARE =
            {"llvmpipe", "softpipe", "swiftshader", "microsoft basic render", "gdi generic",
                    "software rasterizer", "lavapipe"};

    /** Outcome of the probe. Empty {@code problems} means every requirement was met. */
    public record Result(String renderer, String vendor, String version,
            List<Component> problems) {

        public boolean compatible() {
            return problems.isEmpty();
        }

        /** The detected card as a display line: renderer and version. */
        public Component card() {
            // run() builds version as backend name plus driver info for non-OpenGL backends, so a
            // "Vulkan" prefix selects the alternate wording.
            return version.startsWith("Vulkan")
                    ? Component.translatable("gui.rimulib.gpu.card_other", renderer, version)
                    : Component.translatable("gui.rimulib.gpu.card", renderer, version);
        }
    }

    /**
     * Null until the first result() call. ignore() later replaces it.
     */
    private static Result result;
    /** Set by {@link #ignore}; {@link #result()} then holds an empty problem list. */
    private static boolean ignored;
    /**
     * Null means not yet decided. The answer is computed once, then kept.
     */
    private static Boolean adreno;

    private GpuCheck() {}

    /** Probes once and caches; cheap after the first call. */
    public static Result result() {
        // The probe and its log line happen once. Later calls return the cached value.
        if (result == null) {
            result = run();
            if (result.compatible()) {
                Rimulib.log().info("GPU check passed: {} ({}, {})", result.renderer,
                        result.vendor, result.version);
            } else {
                Rimulib.log().warn("GPU check failed on {} ({}, {}): {}", result.renderer,
                        result.vendor, result.version,
                        result.problems.stream().map(Component::getString).toList());
            }
        }
        return result;
    }

    /**
     * Player chose Ignore on the incompatible screen: everything reports as passing from here on.
     */
    public static void ignore() {
        Result checked = result();
        // The detected card is kept but the problem list is emptied, so compatible() reports true
        // from here on.
        result = new Result(checked.renderer, checked.vendor, checked.version, List.of());
        ignored = true;
    }

    /** True after {@link #ignore} was called. */
    public static boolean ignored() {
        return ignored;
    }

    /**
     * True when the renderer is an Adreno GPU; {@code -Drimulib.gpucheck=adreno} forces it for
     * diagnosis.
     */
    public static boolean adreno() {
        if (adreno == null) {
            // The property is read only on the first call. Later changes to it have no effect.
            adreno = "adreno".equals(System.getProperty("rimulib.gpucheck"))
                    || result().renderer().toLowerCase(Locale.ROOT).contains("adreno");
        }
        return adreno;
    }

    /** The result with broken shaders appended as one problem. */
    public static Result withBrokenShaders(List<String> shaders) {
        // The cached result is left untouched. After ignore() the list holds only the shader
        // problem.
        Result checked = result();
        List<Component> problems = new ArrayList<>(checked.problems);
        problems.add(Component.translatable("gui.rimulib.gpu.shaders", shaders.size(),
                String.join(", ", shaders)));
        return new Result(checked.renderer, checked.vendor, checked.version, List.copyOf(problems));
    }

    /**
     * Test hook: {@code -Drimulib.gpucheck=fail} (or {@code <modid>.gpucheck=fail}) forces the
     * incompatibility path without a crippled context. "adreno" only forces {@link #adreno()}.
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
        DeviceInfo device = RenderSystem.getDevice().getDeviceInfo();
        // Only OpenGL is probed. Any other backend returns a single problem, and no GL call below
        // is made.
        if (!"OpenGL".equals(device.backendName())) {
            return new Result(device.name(), device.vendorName(),
                    device.backendName() + " " + device.driverInfo(),
                    List.of(Component.translatable("gui.rimulib.gpu.vulkan")));
        }

        String renderer = string(GL11.GL_RENDERER);
        String vendor = string(GL11.GL_VENDOR);
        String version = string(GL11.GL_VERSION);
        List<Component> problems = new ArrayList<>();

        String lower = renderer.toLowerCase(Locale.ROOT);
        // One software problem at most, even if several substrings match.
        for (String software : SOFTWARE) {
            if (lower.contains(software)) {
                problems.add(Component.translatable("gui.rimulib.gpu.software", renderer));
                break;
            }
        }

        // Both limits are compared against the minimums above. For example, 8 units against 16
        // adds a problem carrying both numbers.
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

        // The forced problem is appended, so real problems found above still show alongside it.
        if (forcedFail()) {
            problems.add(Component.translatable("gui.rimulib.gpu.forced"));
        }
        return new Result(renderer, vendor, version, List.copyOf(problems));
    }

    /**
     * Checks that an RGBA16F texture can be attached as a complete framebuffer, restoring the
     * previous texture and framebuffer bindings afterwards.
     */
    private static boolean halfFloatTargets() {
        // The current unit is saved and unit 0 is used, so the texture binding saved next is the
        // one on unit 0. That binding is restored before the unit is switched back.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Draw and read bindings are saved separately because binding GL_FRAMEBUFFER below
        // replaces both.
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int texture = GL11.glGenTextures();
        int fbo = GL30.glGenFramebuffers();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // A 4x4 texture with a null (0L) data pointer allocates storage without uploading
            // pixels. Only attachability is tested.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 4, 4, 0, GL11.GL_RGBA,
                    GL11.GL_FLOAT, 0L);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, texture, 0);
            return GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            // Bindings are restored before deletion, so deleting the probe objects cannot unbind
            // anything the game had bound.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL30.glDeleteFramebuffers(fbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL11.glDeleteTextures(texture);
            GL13.glActiveTexture(activeUnit);
            // Errors are drained until GL_NO_ERROR, so an unsupported format here does not surface
            // later as the game's own error.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // the probe's own error flags must not leak into the game's context
            }
        }
    }

    private static String string(int name) {
        String value = GL11.glGetString(name);
        // glGetString may return null. "?" keeps renderer.toLowerCase and the log lines from
        // failing.
        return value == null ? "?" : value;
    }
}
