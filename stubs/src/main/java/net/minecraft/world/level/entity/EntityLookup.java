// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Entities by id and by UUID. */
public class EntityLookup<T> {

    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, T> byUuid = new HashMap<>();

    public void add(int id, UUID uuid, T entity) {
        // A repeated UUID replaces the earlier entry here, whereas Minecraft logs a warning and
        // keeps the first entity filed.
        byId.put(id, entity);
        byUuid.put(uuid, entity);
    }

    public void remove(int id, UUID uuid, T entity) {
        if (byId.get(id) == entity) byId.remove(id);
        if (byUuid.get(uuid) == entity) byUuid.remove(uuid);
    }

    public T getEntity(int id) {
        return byId.get(id);
    }

    public T getEntity(UUID uuid) {
        return byUuid.get(uuid);
    }

    public List<T> getAllEntities() {
        return new ArrayList<>(byId.values());
    }
}
