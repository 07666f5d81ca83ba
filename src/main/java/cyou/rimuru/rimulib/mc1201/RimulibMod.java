package cyou.rimuru.rimulib.mc1201;

import cyou.rimuru.rimulib.mc1201.bulwark.Bulwark;
import cyou.rimuru.rimulib.mc1201.bulwark.BulwarkPayload;
import cyou.rimuru.rimulib.mc1201.client.RimulibForgeClient;
import cyou.rimuru.rimulib.mc1201.erase.ErasePayload;
import cyou.rimuru.rimulib.mc1201.erase.Erasure;
import cyou.rimuru.rimulib.mc1201.net.RimuNet;
import cyou.rimuru.rimulib.mc1201.terrain.Carving;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Rimulib's Forge entry point: registers the library's sounds and packets,
 * hooks the server tick, sets up the client side and logs its presence.
 */
@Mod(Rimulib.MOD_ID)
public final class RimulibMod {

    public RimulibMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Loads RimuSounds now so ALL is full before the mod bus fires RegisterEvent.
        RimuSounds.init();
        modBus.addListener(RimuSounds::register);

        // Payload types are registered during construction, before any connection can use them.
        RimuNet.s2c(ErasePayload.TYPE);
        RimuNet.s2c(BulwarkPayload.TYPE);

        // end of each server tick: advance erasures, lingering carvings and wards
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            // Without the phase check this work would run twice per tick.
            if (event.phase == TickEvent.Phase.END) {
                Erasure.tick(event.getServer());
                Carving.tickLingering();
                Bulwark.tick(event.getServer());
            }
        });

        // The double lambda keeps client-only classes from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> RimulibForgeClient.init(modBus)
        );

        Rimulib.log().info("Rimulib {} on forge", Rimulib.version());
    }
}
