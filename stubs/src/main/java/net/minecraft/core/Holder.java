// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.core;

/** A value held by reference. */
public interface Holder<T> {

    T value();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
