// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.stats;

/** A family of statistics, one per value. */
public class StatType<T> {

    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }
}
