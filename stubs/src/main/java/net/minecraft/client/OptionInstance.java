// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** One option's value; a slider's also has a caption, the text it shows and a change handler. */
public final class OptionInstance<T> {

    private T value;
    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(T value) {
        this.value = value;
        this.caption = null;
        this.toString = null;
        this.values = null;
        this.onValueUpdate = null;
    }

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.value = initialValue;
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() {
        return value;
    }

    /** As a moved slider sets it: a valid value that differs is kept and reported. */
    public void set(T value) {
        T valid = values == null ? value : values.validate(value);
        if (Objects.equals(this.value, valid)) return;
        this.value = valid;
        if (onValueUpdate != null) onValueUpdate.accept(valid);
    }

    /** Stand-in: the text the option's slider shows. */
    public Component message() {
        return toString.toString(caption, value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        T validate(T value);
    }

    /** Values from 0 to 1. */
    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE;

        @Override
        public Double validate(Double value) {
            return Math.max(0.0, Math.min(1.0, value));
        }
    }
}
