// Stand-in for DataFixerUpper (not served by any registry here): called members only.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A record's fields, and the constructor that builds the record from them. */
public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> field;
    private final Function<O, F> getter;
    private List<RecordCodecBuilder<O, ?>> fields;
    private Function<Object[], O> build;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    private RecordCodecBuilder(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> build) {
        this((MapCodec<F>) null, null);
        this.fields = fields;
        this.build = build;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return Codec.of(value -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (RecordCodecBuilder<O, ?> f : record.fields) f.writeFrom(value, out);
            return out;
        }, plain -> {
            Object[] args = new Object[record.fields.size()];
            for (int i = 0; i < args.length; i++) args[i] = record.fields.get(i).field.read((Map<?, ?>) plain);
            return record.build.apply(args);
        });
    }

    private void writeFrom(O value, Map<String, Object> out) {
        field.write(getter.apply(value), out);
    }

    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    /**
     * This stub groups only one or five fields; DataFixerUpper's Instance offers groups of one to
     * sixteen.
     */
    public static final class Instance<O> {

        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) {
            return new P1<>(a);
        }

        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(a, b, c, d, e);
        }
    }

    public record P1<O, A>(RecordCodecBuilder<O, A> a) {
        /**
         * The instance argument is ignored here; DataFixerUpper applies the grouped fields through
         * it.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<A, O> make) {
            return new RecordCodecBuilder<>(List.of(a), args -> make.apply((A) args[0]));
        }
    }

    public record P5<O, A, B, C, D, E>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
            RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
        /**
         * Here too the instance argument goes unused, unlike in DataFixerUpper.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<A, B, C, D, E, O> make) {
            return new RecordCodecBuilder<>(List.of(a, b, c, d, e),
                    args -> make.apply((A) args[0], (B) args[1], (C) args[2], (D) args[3], (E) args[4]));
        }
    }
}
