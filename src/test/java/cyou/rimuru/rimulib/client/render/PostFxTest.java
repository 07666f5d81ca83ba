package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.rimulib.bulwark.Shape;
import cyou.rimuru.rimulib.bulwark.WardInfo;
import cyou.rimuru.rimulib.client.api.FxApi;
import cyou.rimuru.rimulib.client.bulwark.BulwarkView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A dependent mod's effect stage, drawn by the stand-in game's level frames through the mod's
 * shaders on a real GL context; results are read back from the main target.
 */
class PostFxTest {

    private static FxApi.Stage stage;
    private FxApi.Layer layer;

    @BeforeAll
    static void stage() {
        Gl.context();
        stage = FxApi.stage("fxtest");
    }

    @AfterEach
    void removeLayer() {
        if (layer != null) stage.remove(layer);
        BulwarkView.clear();
    }

    private void draw(FxApi.Layer with) {
        if (layer != null) stage.remove(layer);
        layer = with;
        stage.add(with);
        Gl.frame();
    }

    private static void assertNear(float[] rgba, float r, float g, float b) {
        assertTrue(Gl.near(rgba, r, g, b), () -> "expected (" + r + ", " + g + ", " + b + ") but was " + Gl.str(rgba));
    }

    @Test
    void aStageDrawsItsPassesEachFrameThroughTheComposite() {
        draw(frame -> frame.pass("tint", u -> u.f4("Tint", 1F, 0F, 0F, 1F)));
        assertNear(Gl.main(0.5F, 0.5F), 1F, 0F, 0F);

        // The next frame without the layer shows the level as it was drawn: the sky.
        stage.remove(layer);
        Gl.frame();
        assertNear(Gl.main(0.5F, 0.5F), LevelRenderer.SKY.x(), LevelRenderer.SKY.y(), LevelRenderer.SKY.z());
    }

    @Test
    void screenEffectsFlashVignetteImpactAndBloom() {
        draw(frame -> frame.screen().addFlash(0x00FF00, 1F));
        assertNear(Gl.main(0.5F, 0.5F), 0F, 1F, 0F);

        // The vignette closes the corners and leaves the middle.
        draw(frame -> frame.screen().addVignette(0x000000, 1F));
        assertNear(Gl.main(0F, 0F), 0F, 0F, 0F);
        assertNear(Gl.main(0.5F, 0.5F), LevelRenderer.SKY.x(), LevelRenderer.SKY.y(), LevelRenderer.SKY.z());

        // A red impact ring half a screen out from the middle.
        draw(frame -> frame.screen().addImpact(1F, 0, 0.5F, 0.5F, new float[] {1F, 0F, 0F, 1F}));
        assertEquals(1F, Gl.main(1F, 0.5F)[0], 0.03F);
        assertNear(Gl.main(0.5F, 0.5F), LevelRenderer.SKY.x(), LevelRenderer.SKY.y(), LevelRenderer.SKY.z());

        // A glowing spot: dark around it without bloom, lit around it with bloom.
        draw(frame -> frame.pass("spot", u -> { }));
        float dark = Gl.main(0.56F, 0.5F)[0];
        draw(frame -> {
            frame.pass("spot", u -> { });
            frame.screen().bloom = 1F;
            frame.screen().bloomRadius = 1F;
        });
        float lit = Gl.main(0.56F, 0.5F)[0];
        assertEquals(0F, dark, 0.01F);
        assertTrue(lit > 0.02F, "bloom around the spot: " + lit);
    }

    @Test
    void theTapeRecordsFramesAndPlaysThemBack() throws InterruptedException {
        float[][] colours = {{1F, 0F, 0F}, {0F, 1F, 0F}, {0F, 0F, 1F}};
        for (float[] c : colours) {
            draw(frame -> {
                frame.pass("tint", u -> u.f4("Tint", c[0], c[1], c[2], 1F));
                frame.screen().tape = 1F;
                frame.screen().tapeHz = 1000F;
            });
            assertNear(Gl.main(0.5F, 0.5F), c[0], c[1], c[2]);
            Thread.sleep(5);
        }
        // Rewinding further back than the tape holds plays its oldest frame over this one.
        draw(frame -> {
            frame.pass("tint", u -> u.f4("Tint", 1F, 1F, 1F, 1F));
            frame.screen().tape = 1F;
            frame.screen().rewind = 10F;
        });
        assertNear(Gl.main(0.5F, 0.5F), 1F, 0F, 0F);
    }

    @Test
    void wardsReachTheWardUniformsAndMaskOtherMods() {
        // The ward's centre arrives camera-relative.
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        BulwarkView.accept(List.of(WardInfo.of(1, "fxtest", new Shape.Dome(4.0), eye.x + 2.0, eye.y, eye.z, 0xFFFFFFFF, -1)));
        draw(frame -> frame.pass("wards", u -> { }));
        assertNear(Gl.main(0.5F, 0.5F), 1F / 8F, 4F / 16F, 10F / 16F);

        // Another mod's dome around the camera shelters the whole view from this stage's passes...
        BulwarkView.accept(List.of(WardInfo.of(2, "fxother", new Shape.Dome(1000.0), eye.x, eye.y - 500.0, eye.z, 0xFFFFFFFF, -1)));
        draw(frame -> frame.pass("tint", u -> u.f4("Tint", 1F, 0F, 0F, 1F)));
        assertNear(Gl.main(0.5F, 0.5F), LevelRenderer.SKY.x(), LevelRenderer.SKY.y(), LevelRenderer.SKY.z());

        // ...until the stage says it knows about wards.
        PostFx.wardAware("fxtest");
        Gl.frame();
        assertNear(Gl.main(0.5F, 0.5F), 1F, 0F, 0F);
    }

    @Test
    void anEffectCanHideTheTerrain() {
        boolean[] hide = {true};
        PostFx.register("fxhide", (view, projection) -> { }, (camera, partial) -> { }, () -> hide[0]);
        LevelRenderer level = Minecraft.getInstance().levelRenderer;
        int layers = level.layersDrawn;
        int groups = level.sections.groupsDrawn;
        try {
            Gl.frame();
            assertEquals(layers, level.layersDrawn);
            assertEquals(groups, level.sections.groupsDrawn);
        } finally {
            hide[0] = false;
        }
        Gl.frame();
        assertTrue(level.layersDrawn > layers && level.sections.groupsDrawn > groups);
    }
}
