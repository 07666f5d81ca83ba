/*
 * Drives the title screen's GPU check and shader warm-up through real render frames and ticks of
 * the client. Setup starts the client once, registers the effect stage "fxwarm" and a fixed-list
 * warmer "fxbroken" whose test fails while breakIt is set. Before each test, the static fields of
 * GpuCheck and ShaderWarmup are reset so every test starts unchecked and unwarmed. The run helper
 * renders and ticks until the open screen matches, sampling ShaderWarmup.warmed() after each
 * frame. The tests cover a full warm-up with rising progress, skipping with a key, and broken
 * programs ending on the incompatible screen.
 */
package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.rimulib.client.api.FxApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The title screen's shader warm-up from the client start, with a dependent mod's effect stage
 * registered: frames of the stand-in game run the screens as the game does.
 */
class WarmupTest {

    /** While set, the fixed-list warmer of "fxbroken" reports its program as broken. */
    private static boolean breakIt;

    @BeforeAll
    static void start() {
        Gl.context();
        Minecraft.getInstance().start();
        FxApi.stage("fxwarm");
        // The predicate reports a program as good unless breakIt is set, so only the third test
        // sees a failure.
        ShaderWarmup.register("fxbroken", List.of("bad"), name -> !breakIt);
    }

    /** A fresh game: nothing warmed or offered yet, the GPU not yet checked. */
    @BeforeEach
    void fresh() {
        // Each call names a static field and the value to put back; the names must match the
        // fields as declared.
        Gl.reset(GpuCheck.class, "result", null);
        Gl.reset(GpuCheck.class, "ignored", false);
        Gl.reset(ShaderWarmup.class, "plan", null);
        Gl.reset(ShaderWarmup.class, "next", 0);
        Gl.reset(ShaderWarmup.class, "failed", 0);
        Gl.reset(ShaderWarmup.class, "started", 0L);
        Gl.reset(ShaderWarmup.class, "spent", 0L);
        Gl.reset(ShaderWarmup.class, "offered", false);
        Gl.reset(ShaderWarmup.class, "finished", false);
        Gl.reset(ShaderWarmup.class, "lastEntry", "");
        // broken() is a live collection, cleared so a failure from an earlier test cannot be
        // counted again.
        ShaderWarmup.broken().clear();
    }

    /** Frames and ticks until the open screen passes {@code until}; returns each frame's progress. */
    private static List<Integer> run(Predicate<Screen> until) {
        Minecraft minecraft = Minecraft.getInstance();
        List<Integer> progress = new ArrayList<>();
        // Deadline of 30 seconds in nanoseconds; if it passes first, the assertion below fails and
        // names the screen it stopped on.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!until.test(minecraft.gui.screen()) && System.nanoTime() < end) {
            // One frame is rendered and then one tick runs, and progress is sampled after both.
            minecraft.gameRenderer.render(runsNormally -> 0F, true);
            minecraft.tick();
            progress.add(ShaderWarmup.warmed());
        }
        assertTrue(until.test(minecraft.gui.screen()), () -> "stuck on " + minecraft.gui.screen());
        return progress;
    }

    private static String drawnText(GuiRenderState state) {
        StringBuilder text = new StringBuilder();
        for (GuiRenderState.Draw draw : state.draws) {
            // Only TEXT draws are kept; their what() is the drawn string, one per line.
            if (draw.kind() == GuiRenderState.Kind.TEXT) text.append(draw.what()).append('\n');
        }
        return text.toString();
    }

    @Test
    void theTitleChecksTheGpuThenWarmsEveryProgramWithProgress() {
        Minecraft minecraft = Minecraft.getInstance();
        // Opening the title screen before any check puts the incompatible-GPU screen in front of
        // it.
        minecraft.gui.setScreen(new TitleScreen());
        // Mesa's software renderer fails the check: the lockout screen comes first. Ignore it.
        assertInstanceOf(GpuIncompatibleScreen.class, minecraft.gui.screen());
        for (AbstractWidget widget : minecraft.gui.screen().children()) {
            // The ignore button is found by its translation key; pressing it leaves the lockout
            // and opens the warm-up screen.
            if (((MutableComponent) widget.getMessage()).getKey().equals("gui.rimulib.gpu.ignore")) ((Button) widget).onPress();
        }
        Screen warmup = minecraft.gui.screen();
        assertInstanceOf(ShaderWarmupScreen.class, warmup);
        List<String> programs = ShaderWarmup.programs();
        // containsAll rather than equality, so programs registered elsewhere do not fail the
        // check.
        assertTrue(programs.containsAll(List.of("fxwarm:composite", "fxwarm:bloom_down", "fxwarm:bloom_up", "fxwarm:glow", "fxbroken:bad")),
                programs::toString);

        List<Integer> progress = run(screen -> screen != warmup);
        assertInstanceOf(TitleScreen.class, minecraft.gui.screen());
        assertTrue(ShaderWarmup.done());
        // A first sample below the total shows the work is spread over frames, and the last sample
        // reaching the total shows none were left out.
        assertTrue(progress.getFirst() < programs.size() && progress.getLast() == programs.size(), progress::toString);
        // Each frame's count is at least the previous one: progress never goes backwards.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
    }

    @Test
    void theWarmupCanBeSkipped() {
        Minecraft minecraft = Minecraft.getInstance();
        // Marking the check as ignored lets the title go straight to the warm-up screen.
        GpuCheck.ignore();
        minecraft.gui.setScreen(new TitleScreen());
        Screen warmup = minecraft.gui.screen();
        assertInstanceOf(ShaderWarmupScreen.class, warmup);
        minecraft.gameRenderer.render(runsNormally -> 0F, true);
        // The very first frame already draws a FILL, the progress bar.
        assertTrue(minecraft.gameRenderer.guiRenderState.draws.stream().anyMatch(d -> d.kind() == GuiRenderState.Kind.FILL),
                "the look's bar");
        // keyPressed returns true, meaning the comma key was handled as a skip.
        assertTrue(warmup.keyPressed(new KeyEvent(GLFW.GLFW_KEY_COMMA, 0, 0)));

        run(screen -> screen != warmup);
        assertInstanceOf(TitleScreen.class, minecraft.gui.screen());
        // A skipped warm-up still reaches the title but is not counted as done.
        assertFalse(ShaderWarmup.done());
    }

    @Test
    void brokenProgramsEndOnTheIncompatibleScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        breakIt = true;
        try {
            // What the title hook opens when the GPU passes the check.
            minecraft.gui.setScreen(new ShaderWarmupScreen(new TitleScreen()));
            run(screen -> screen instanceof GpuIncompatibleScreen);
        } finally {
            // Reset in finally so a failure here cannot leave the warmer broken for other tests.
            breakIt = false;
        }
        assertTrue(ShaderWarmup.broken().contains("fxbroken:bad"));
        minecraft.gameRenderer.render(runsNormally -> 0F, true);
        // After one frame, the incompatible screen's text includes the broken program's name.
        assertTrue(drawnText(minecraft.gameRenderer.guiRenderState).contains("fxbroken:bad"));
        // Closes the screen so the next test starts with none open.
        minecraft.gui.setScreen(null);
    }
}
