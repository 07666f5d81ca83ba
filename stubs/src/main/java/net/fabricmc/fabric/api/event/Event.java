// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Listeners in phases; the invoker calls them phase by phase (phases in their set order), each
 * phase in registration order.
 */
public class Event<T> {

    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> invokerFactory;
    private final List<Identifier> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<Identifier, List<T>> listeners = new LinkedHashMap<>();
    private volatile T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(List.of());
    }

    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        if (!phases.contains(phase)) phases.add(phase);
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Makes {@code first} run before {@code second}. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (!phases.contains(second)) phases.add(second);
        phases.remove(first);
        phases.add(phases.indexOf(second), first);
        rebuild();
    }

    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : phases) all.addAll(listeners.getOrDefault(phase, List.of()));
        invoker = invokerFactory.apply(List.copyOf(all));
    }
}
