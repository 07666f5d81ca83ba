package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.net.RimuNet;

import net.fabricmc.api.ModInitializer;

/** Registers the world-shape payload and sets up {@link WorldShapes}. */
public final class RegenFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // The payload type is registered before WorldShapes is set up.
        RimuNet.s2c(WorldShapesPayload.TYPE, WorldShapesPayload.CODEC);
        WorldShapes.init();
    }
}
