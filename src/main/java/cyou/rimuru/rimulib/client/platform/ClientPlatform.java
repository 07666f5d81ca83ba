package cyou.rimuru.rimulib.client.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

// The client-side platform seam.
@Environment(EnvType.CLIENT)
public interface ClientPlatform {

    /**
     * Always the single Fabric implementation; there is no other choice.
     */
    static ClientPlatform get() {
        return ClientPlatformImpl.INSTANCE;
    }

    class_304 registerKey(class_304 binding);
}
