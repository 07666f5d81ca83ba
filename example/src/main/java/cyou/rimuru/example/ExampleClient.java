package cyou.rimuru.example;

import cyou.rimuru.rimulib.client.api.FxApi;
import net.fabricmc.api.ClientModInitializer;

/** The example's client half: an effect stage that darkens the screen's edges each frame. */
public final class ExampleClient implements ClientModInitializer {

    private int frames;

    @Override
    public void onInitializeClient() {
        FxApi.stage(ExampleMod.ID).add(frame -> {
            frame.screen().addVignette(0x000000, 0.5F);
            if (++frames == 1) ExampleMod.rimulib.log().info("effect stage drew its first frame: vignette {}", frame.screen().vignette);
        });
        ExampleMod.rimulib.log().info("effect stage registered");
    }
}
