// Stand-in for DataFixerUpper (not served by any registry here): called members only.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;

/** One named field of a record's plain data. */
public final class MapCodec<A> {

    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;
    private final boolean optional;

    MapCodec(String name, Codec<A> codec, A defaultValue, boolean optional) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
        this.optional = optional;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /**
     * Optional fields are written even when equal to their default, which DataFixerUpper's
     * optionalFieldOf leaves out.
     */
    public void write(A value, Map<String, Object> into) {
        into.put(name, codec.write(value));
    }

    public A read(Map<?, ?> from) {
        Object plain = from.get(name);
        if (plain == null) {
            if (optional) return defaultValue;
            throw new IllegalArgumentException("No key " + name + " in " + from);
        }
        return codec.read(plain);
    }
}
