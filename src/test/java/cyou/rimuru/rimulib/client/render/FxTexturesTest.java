package cyou.rimuru.rimulib.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.rimulib.client.api.FxApi;

import org.junit.jupiter.api.Test;

/** A mod's pictures, decoded off the render thread and bound to its passes. */
class FxTexturesTest {

    @Test
    void aPassSamplesAPictureFromAModsAssets() throws InterruptedException {
        Gl.context();
        FxApi.Layer layer = frame -> frame.pass("fxtest:picture", u -> u.texture("Picture", "fxtest:rgb.png"));
        FxApi.Stage stage = FxApi.stage("fxtex").add(layer);
        try {
            // The first frames bind nothing while the picture decodes; then its red corner shows.
            float[] seen = null;
            for (int frame = 0; frame < 200 && (seen == null || !Gl.near(seen, 1F, 0F, 0F)); frame++) {
                Gl.frame();
                seen = Gl.main(0.5F, 0.5F);
                Thread.sleep(5);
            }
            assertTrue(Gl.near(seen, 1F, 0F, 0F), Gl.str(seen));
        } finally {
            stage.remove(layer);
        }

        // Joined pictures are packed one per channel: 200 and 50 grey in red and green.
        int packed = 0;
        for (int i = 0; i < 200 && packed == 0; i++) {
            packed = FxTextures.get("fxtest:grey_a.png+fxtest:grey_b.png");
            Thread.sleep(5);
        }
        float[] texel = Gl.pixel(packed, 0, 0);
        assertTrue(Gl.near(texel, 200F / 255F, 50F / 255F, 0F) && texel[3] > 0.99F, Gl.str(texel));
    }
}
