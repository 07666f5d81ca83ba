/*
 * Implements key registration by passing each mapping to Fabric's KeyBindingHelper and returning
 * its result.
 */
package cyou.rimuru.rimulib.client.platform;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

// Fabric's implementation of the client platform.
@Environment(EnvType.CLIENT)
public final class ClientPlatformImpl implements ClientPlatform {

    /**
     * The instance ClientPlatform.get() returns; the private constructor keeps other code from
     * creating more.
     */
    public static final ClientPlatformImpl INSTANCE = new ClientPlatformImpl();

    private ClientPlatformImpl() {}

    @Override
    public KeyMapping registerKey(KeyMapping binding) {
        return KeyBindingHelper.registerKeyBinding(binding);
    }
}
