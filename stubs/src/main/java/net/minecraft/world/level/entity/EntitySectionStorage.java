// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/** Entity sections by packed section position. */
public class EntitySectionStorage<T> {

    private final Class<T> type;
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();

    public EntitySectionStorage(Class<T> type) {
        this.type = type;
    }

    public EntitySection<T> getOrCreateSection(long key) {
        return sections.computeIfAbsent(key, k -> new EntitySection<>(type));
    }

    public EntitySection<T> getSection(long key) {
        return sections.get(key);
    }

    public void remove(long key) {
        sections.remove(key);
    }
}
