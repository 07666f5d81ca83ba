package cyou.rimuru.rimulib.mc1211.client.platform;

import net.minecraft.client.KeyMapping;

/**
 * Client-only loader services: registration that must be collected during loader client events.
 */
public interface ClientPlatform {

    /**
     * Hands out the single shared instance, so every caller feeds the same queue.
     */
    static ClientPlatform get() {
        return ClientPlatformImpl.INSTANCE;
    }

    /**
     * Adds a keybind to the loader's registration list.
     *
     * <p>NeoForge only accepts keys while {@code RegisterKeyMappingsEvent} is being dispatched;
     * calls outside the event window are queued and flushed when it starts.
     */
    KeyMapping registerKey(KeyMapping key);
}
