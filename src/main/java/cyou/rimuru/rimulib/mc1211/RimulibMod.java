package cyou.rimuru.rimulib.mc1211;

import cyou.rimuru.rimulib.mc1211.bulwark.Bulwark;
import cyou.rimuru.rimulib.mc1211.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.mc1211.client.RimulibNeoClient;
import cyou.rimuru.rimulib.mc1211.erase.ErasePayload;
import cyou.rimuru.rimulib.mc1211.erase.Erasure;
import cyou.rimuru.rimulib.mc1211.net.RimuNet;
import cyou.rimuru.rimulib.mc1211.terrain.Carving;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Rimulib mod entry: the library runs as its own mod. It registers the shared sounds and
 * payloads and wires the per-tick machinery, so a mod only declares a dependency on Rimulib and
 * uses it.
 */
@Mod(Rimulib.MOD_ID)
public final class RimulibMod {

    /** Receives the mod bus; the server tick hook goes on the game event bus. */
    public RimulibMod(IEventBus modBus) {
        // Touches the class so the static sound fields and ALL exist before the register listener
        // runs.
        RimuSounds.init();
        modBus.addListener(RimuSounds::register);
        modBus.addListener(RimuNet::register);
        // Payload types are declared before the mod bus fires RimuNet::register, which is the
        // event that registers them.
        RimuNet.s2c(ErasePayload.TYPE);
        RimuNet.s2c(BulwarkPayload.TYPE);
        // Runs after each server tick. Bulwark ticks last, so its sync sees any holds changed
        // earlier in the same tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            Erasure.tick(event.getServer());
            Carving.tickLingering();
            Bulwark.tick(event.getServer());
        });

        // Client-only wiring stays behind the dist check, so a dedicated server never loads client
        // classes.
        if (FMLEnvironment.dist == Dist.CLIENT) RimulibNeoClient.init(modBus);
        Rimulib.log().info("Rimulib {} on neoforge", Rimulib.version());
    }
}
