// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Values kept in one list and in a list per class asked for. */
public class ClassInstanceMultiMap<T> {

    private final Map<Class<?>, List<T>> byClass = new HashMap<>();
    private final List<T> allInstances = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> base) {
        byClass.put(base, allInstances);
    }

    public boolean add(T value) {
        boolean added = false;
        for (Map.Entry<Class<?>, List<T>> e : byClass.entrySet()) {
            if (e.getKey().isInstance(value)) added |= e.getValue().add(value);
        }
        return added;
    }

    public boolean remove(Object value) {
        boolean removed = false;
        for (List<T> list : byClass.values()) removed |= list.remove(value);
        return removed;
    }

    public boolean isEmpty() {
        return allInstances.isEmpty();
    }

    public List<T> getAllInstances() {
        return List.copyOf(allInstances);
    }
}
