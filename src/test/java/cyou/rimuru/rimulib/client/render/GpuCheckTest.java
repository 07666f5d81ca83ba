/*
 * Checks the cached GPU compatibility result on the current context, the screen shown when the
 * check fails, and the shortening of renderer strings into card names. GpuCheck keeps its result
 * and its ignored flag in statics. Each test therefore resets both by reflection first and clears
 * the rimulib.gpucheck system property afterwards, so result() is computed again from the context
 * and the property. The screen's buttons are found by their translation keys among the current
 * screen's children.
 */
package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The GPU check on the real context (Mesa's software renderer here), its screen, and card names. */
class GpuCheckTest {

    @BeforeEach
    void freshCheck() {
        Gl.context();
        // Without this reset, the first test to call result() would fix the answer for the rest of
        // the run.
        Gl.reset(GpuCheck.class, "result", null);
        Gl.reset(GpuCheck.class, "ignored", false);
    }

    @AfterEach
    void noForcing() {
        System.clearProperty("rimulib.gpucheck");
    }

    private static List<String> keys(GpuCheck.Result result) {
        return result.problems().stream().map(p -> ((MutableComponent) p).getKey()).toList();
    }

    @Test
    void aSoftwareRendererAndAForcedFailAreProblems() {
        GpuCheck.Result result = GpuCheck.result();
        // The software renderer gives exactly one problem, gui.rimulib.gpu.software, and that
        // problem alone makes the result incompatible.
        assertTrue(result.renderer().toLowerCase().contains("llvmpipe"), result.renderer());
        assertFalse(result.compatible());
        assertEquals(List.of("gui.rimulib.gpu.software"), keys(result));

        // The cached result is cleared again so that the fail property is read. The forced problem
        // is listed after the software one.
        Gl.reset(GpuCheck.class, "result", null);
        System.setProperty("rimulib.gpucheck", "fail");
        assertEquals(List.of("gui.rimulib.gpu.software", "gui.rimulib.gpu.forced"), keys(GpuCheck.result()));
    }

    private static Button button(String key) {
        for (AbstractWidget widget : Minecraft.getInstance().gui.screen().children()) {
            // Matching on the translation key keeps the lookup the same in any language.
            if (widget instanceof Button b && ((MutableComponent) b.getMessage()).getKey().equals(key)) return b;
        }
        throw new AssertionError("no button " + key);
    }

    @Test
    void theIncompatibleScreenExitsTheGameOrIgnoresTheCheck() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new GpuIncompatibleScreen(GpuCheck.result()));
        // Ignore sets the ignored flag, after which result() reports compatible, and it closes the
        // screen.
        button("gui.rimulib.gpu.ignore").onPress();
        assertTrue(GpuCheck.ignored());
        assertTrue(GpuCheck.result().compatible());
        assertFalse(minecraft.gui.screen() instanceof GpuIncompatibleScreen);

        minecraft.gui.setScreen(new GpuIncompatibleScreen(GpuCheck.result()));
        assertTrue(minecraft.isRunning());
        // Exit clears the game's running flag, so the test sets the flag back by reflection and
        // clears the screen.
        button("gui.rimulib.gpu.exit").onPress();
        assertFalse(minecraft.isRunning());
        try {
            // The game goes on for the other tests.
            Field running = Minecraft.class.getDeclaredField("running");
            running.setAccessible(true);
            running.set(minecraft, true);
            minecraft.gui.setScreen(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void cardNamesAreCleanedUp() {
        // pretty keeps the model name and drops vendor prefixes, (R) marks, bracketed driver text
        // and slash suffixes. The vendor fills in a missing brand, as when Radeon gains AMD. An
        // unreadable name such as ? falls back to YOUR GRAPHICS CARD.
        assertEquals("Intel UHD Graphics 620", GpuName.pretty("Mesa Intel(R) UHD Graphics 620 (KBL GT2)", "Intel"));
        assertEquals("NVIDIA GeForce RTX 3080", GpuName.pretty("NVIDIA GeForce RTX 3080/PCIe/SSE2", "NVIDIA Corporation"));
        assertEquals("NVIDIA GeForce GTX 1060", GpuName.pretty("ANGLE (NVIDIA, NVIDIA GeForce GTX 1060 OpenGL 4.5)", "Google Inc."));
        assertEquals("NVIDIA GeForce RTX 3070", GpuName.pretty("ANGLE (NVIDIA, NVIDIA GeForce RTX 3070 Direct3D11 vs_5_0 ps_5_0, D3D11)", "Google Inc."));
        assertEquals("AMD Radeon RX 580 Series", GpuName.pretty("Radeon RX 580 Series (radeonsi, polaris10, LLVM 15.0.6, DRM 3.49)", "AMD"));
        assertEquals("YOUR GRAPHICS CARD", GpuName.pretty("?", "Mesa"));
    }
}
