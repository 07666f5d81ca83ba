// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** Some holders, in order. */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    int size();

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return new HolderSet<>() {
            @Override
            public int size() {
                return list.size();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return list.iterator();
            }
        };
    }
}
