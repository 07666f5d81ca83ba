/*
 * Makes an event posted to another Forge bus also reach the main MinecraftForge bus. post records
 * the event on a per-thread stack and posts it to the given bus. If the HIGHEST-priority listener
 * that hear put on the main bus did not mark it during that post, post sends it to the main bus as
 * well. init must run before hear, which uses the bus init stores; until then post only forwards.
 */
package cyou.rimuru.rimulib.mc1201.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class BusRelay {

    private static IEventBus real;
    /**
     * Events in flight through post on this thread; an entry is set to null once the main-bus
     * listener sees that instance.
     */
    private static final ThreadLocal<List<Event>> WAITING = ThreadLocal.withInitial(ArrayList::new);

    private BusRelay() {
    }

    public static void init() {
        real = MinecraftForge.EVENT_BUS;
        hear(TickEvent.ServerTickEvent.class);
        hear(TickEvent.LevelTickEvent.class);
        hear(TickEvent.PlayerTickEvent.class);
        hear(EntityLeaveLevelEvent.class);
    }

    public static <E extends Event> void hear(Class<E> type) {
        // The true argument also delivers cancelled events, so a cancellation does not hide that
        // the event arrived.
        real.addListener(EventPriority.HIGHEST, true, type, BusRelay::heard);
    }

    private static void heard(Event event) {
        List<Event> waiting = WAITING.get();
        // Scanning from the top finds the innermost pending post of this exact instance when posts
        // nest.
        for (int i = waiting.size() - 1; i >= 0; i--) {
            if (waiting.get(i) == event) {
                waiting.set(i, null);
                return;
            }
        }
    }

    public static boolean post(IEventBus bus, Event event) {
        if (real == null || bus == real) return bus.post(event);
        List<Event> waiting = WAITING.get();
        int at = waiting.size();
        waiting.add(event);
        boolean out;
        boolean reached;
        try {
            out = bus.post(event);
        } finally {
            // Nested posts add and remove in last-in, first-out order, so index at still holds
            // this event here.
            reached = waiting.get(at) == null;
            waiting.remove(at);
        }
        // If the event never reached the main bus's listeners, post it there as well.
        return reached ? out : real.post(event);
    }
}
