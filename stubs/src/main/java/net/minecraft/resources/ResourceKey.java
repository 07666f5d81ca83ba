// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.resources;

import net.minecraft.core.Registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A value's id within one registry; keys are shared instances, so == compares them. */
public final class ResourceKey<T> {

    /**
     * Keys are held strongly for the whole run, unlike Minecraft, whose intern map holds its keys
     * weakly; ids have no spaces, so the text key cannot join two pairs.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("minecraft", "root");

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.identifier + " / " + id,
                k -> new ResourceKey<>(registry.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(ROOT + " / " + id, k -> new ResourceKey<>(ROOT, id));
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier registry() {
        return registry;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
