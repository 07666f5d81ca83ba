// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.world.entity.Entity;

import java.util.List;
import java.util.function.Consumer;

/** The entities a level ticks, by id. */
public class EntityTickList {

    private final Int2ObjectMap<Entity> active = new Int2ObjectLinkedOpenHashMap<>();

    public void add(Entity entity) {
        active.put(entity.getId(), entity);
    }

    public void remove(Entity entity) {
        if (active.get(entity.getId()) == entity) active.remove(entity.getId());
    }

    public boolean contains(Entity entity) {
        return active.get(entity.getId()) == entity;
    }

    /** Runs over a copy, so the action may add or remove entities. */
    public void forEach(Consumer<Entity> action) {
        List.copyOf(active.values()).forEach(action);
    }
}
