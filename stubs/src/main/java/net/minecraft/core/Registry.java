// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Values under ids, in registration order. */
public class Registry<T> implements Iterable<T> {

    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only a repeated id is refused. The game's registry also rejects a value registered twice
        // and any registration after it is frozen; neither check exists here.
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public T getValueOrThrow(net.minecraft.resources.ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        if (value == null) throw new IllegalStateException("Missing key in registry: " + key);
        return value;
    }

    public Optional<Holder<T>> get(net.minecraft.resources.ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.identifier())).map(Holder::direct);
    }

    public Holder<T> getOrThrow(net.minecraft.resources.ResourceKey<T> key) {
        return Holder.direct(getValueOrThrow(key));
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public int getId(T value) {
        int i = 0;
        for (T known : byId.values()) {
            if (known == value) return i;
            i++;
        }
        return -1;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
