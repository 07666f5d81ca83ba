package cyou.rimuru.rimulib.mc1211.client.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class ClientPlatformImpl implements ClientPlatform {
    public static final ClientPlatformImpl INSTANCE = new ClientPlatformImpl();

    /**
     * Keys registered before the event fires wait here.
     */
    private final List<KeyMapping> waiting = new ArrayList<>();
    private RegisterKeyMappingsEvent event;

    private ClientPlatformImpl() {}

    /** Registers right away while the event is being handled; otherwise queues the key until {@link #during}. */
    @Override
    public synchronized KeyMapping registerKey(KeyMapping mapping) {
        // event is non-null only inside during(). Both methods lock this instance, so another
        // thread's registration waits until during() returns.
        if (event != null) {
            event.register(mapping);
        } else {
            waiting.add(mapping);
        }
        return mapping;
    }

    /** Flushes the queued keys into the event, then runs the work with direct registration enabled. */
    public synchronized void during(RegisterKeyMappingsEvent event, Runnable work) {
        this.event = event;
        try {
            // Queued keys are registered before any that work adds.
            waiting.forEach(event::register);
            waiting.clear();
            work.run();
        } finally {
            // Cleared even if work throws, so later keys queue again instead of going to a
            // finished event.
            this.event = null;
        }
    }
}
