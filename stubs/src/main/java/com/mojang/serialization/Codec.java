// Stand-in for DataFixerUpper (not served by any registry here): called members only.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Turns values into plain data (String, Number, Boolean, Map of String to plain data) and back;
 * the saved data storage writes that plain data as JSON.
 */
public interface Codec<A> {

    Codec<String> STRING = of(a -> a, o -> (String) o);
    Codec<Integer> INT = of(a -> a, o -> ((Number) o).intValue());
    Codec<Boolean> BOOL = of(a -> a, o -> (Boolean) o);

    /** This value as plain data. */
    Object write(A value);

    /** The value read back from plain data. */
    A read(Object plain);

    static <A> Codec<A> of(Function<A, Object> write, Function<Object, A> read) {
        return new Codec<>() {
            @Override
            public Object write(A value) {
                return write.apply(value);
            }

            @Override
            public A read(Object plain) {
                return read.apply(plain);
            }
        };
    }

    /** A map whose keys are written as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(map -> {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put((String) keys.write(k), values.write(v)));
            return out;
        }, plain -> {
            Map<K, V> out = new LinkedHashMap<>();
            ((Map<?, ?>) plain).forEach((k, v) -> out.put(keys.read(k), values.read(v)));
            return java.util.Collections.unmodifiableMap(out);
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> write(from.apply(s)), plain -> to.apply(read(plain)));
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, null, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, defaultValue, true);
    }
}
