/*
 * Client code reaches key mapping registration only through get(), which always returns the one
 * Fabric-backed instance.
 */
package cyou.rimuru.rimulib.client.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;

// The client-side platform seam.
@Environment(EnvType.CLIENT)
public interface ClientPlatform {

    static ClientPlatform get() {
        return ClientPlatformImpl.INSTANCE;
    }

    KeyMapping registerKey(KeyMapping binding);
}
