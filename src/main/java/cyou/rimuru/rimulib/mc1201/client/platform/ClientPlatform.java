package cyou.rimuru.rimulib.mc1201.client.platform;

import net.minecraft.client.KeyMapping;

/**
 * Client-only platform seams.
 */
public interface ClientPlatform {

    /**
     * Every caller shares the one implementation instance.
     */
    static ClientPlatform get() {
        return ClientPlatformImpl.INSTANCE;
    }

    /**
     * Register a keybinding with the loader. During keymap collection this
     * binds immediately; calls between collections are held and bound at the
     * next one.
     */
    KeyMapping registerKey(KeyMapping binding);
}
