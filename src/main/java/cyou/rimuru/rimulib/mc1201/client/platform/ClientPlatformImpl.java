/*
 * Queues key mappings registered outside a keymap collection and binds them when during runs;
 * during installs the event, flushes the queue, then runs consumers, whose registerKey calls bind
 * straight away. Both methods hold the same lock.
 */
package cyou.rimuru.rimulib.mc1201.client.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class ClientPlatformImpl implements ClientPlatform {

    public static final ClientPlatformImpl INSTANCE = new ClientPlatformImpl();

    private final List<KeyMapping> waiting = new ArrayList<>();
    private RegisterKeyMappingsEvent event;

    private ClientPlatformImpl() {
    }

    @Override
    public synchronized KeyMapping registerKey(KeyMapping binding) {
        if (event != null) {
            event.register(binding);
        } else {
            waiting.add(binding);
        }
        return binding;
    }

    public synchronized void during(RegisterKeyMappingsEvent collected, Runnable consumers) {
        event = collected;
        try {
            waiting.forEach(collected::register);
            waiting.clear();
            consumers.run();
        } finally {
            // Cleared in finally so a throwing consumer cannot leave later registerKey calls
            // writing to a finished event.
            event = null;
        }
    }
}
