// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.stats;

/** One counted statistic: a value of a stat type. */
public record Stat<T>(StatType<T> type, T value) {
}
