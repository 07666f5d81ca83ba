// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import net.minecraft.util.ClassInstanceMultiMap;

import java.util.List;

/** The entities filed under one section. */
public class EntitySection<T> {

    private final ClassInstanceMultiMap<T> storage;

    public EntitySection(Class<T> type) {
        this.storage = new ClassInstanceMultiMap<>(type);
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    public List<T> getEntities() {
        return storage.getAllInstances();
    }
}
