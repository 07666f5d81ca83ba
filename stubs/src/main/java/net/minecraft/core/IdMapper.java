// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Values numbered from 0 in the order they were added. */
public class IdMapper<T> implements Iterable<T> {

    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** -1 for a value never added. */
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    /** Null for an id out of range. */
    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
