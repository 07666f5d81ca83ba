package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.erase.ErasePayload;
import cyou.rimuru.rimulib.erase.Erasure;
import cyou.rimuru.rimulib.net.RimuNet;
import cyou.rimuru.rimulib.terrain.Carving;
import cyou.rimuru.rimulib.world.WorldEvents;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Fabric entry: sets up the sounds, registers the server-to-client payloads, and steps
 * {@link Erasure}, lingering {@link Carving}s and {@link Bulwark} on the server tick.
 */
public final class RimulibFabric implements ModInitializer {
    /**
     * Both payload types are registered before any tick handler is hooked. Fabric runs handlers on
     * the same event in the order they were registered, so each tick the erasure step runs first,
     * then lingering carvings, then the bulwark.
     */
    @Override
    public void onInitialize() {
        RimuSounds.init();
        RimuNet.s2c(ErasePayload.TYPE);
        RimuNet.s2c(BulwarkPayload.TYPE, BulwarkPayload.CODEC);

        WorldEvents.init();
        ServerTickEvents.END_SERVER_TICK.register(Erasure::tick);
        // Lingering carvings step on their own tick.
        ServerTickEvents.END_SERVER_TICK.register(Carving::tickLingering);
        ServerTickEvents.END_SERVER_TICK.register(Bulwark::tick);
        Rimulib.log().info("Rimulib {} on fabric", Rimulib.version());
    }
}
