// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.List;

/** The game's own damage types. */
public final class DamageTypes {

    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    /** Stand-in: fills a damage type registry with the game's own types. */
    public static Registry<DamageType> bootstrap(Registry<DamageType> registry) {
        for (ResourceKey<DamageType> key : List.of(GENERIC, GENERIC_KILL, MAGIC, PLAYER_ATTACK, FELL_OUT_OF_WORLD)) {
            Registry.register(registry, key.identifier(), new DamageType(key.identifier().getPath()));
        }
        return registry;
    }
}
