// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {

    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier DEATHS = Identifier.fromNamespaceAndPath("minecraft", "deaths");

    private Stats() {
    }
}
