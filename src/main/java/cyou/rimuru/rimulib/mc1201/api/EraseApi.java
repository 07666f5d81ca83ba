package cyou.rimuru.rimulib.mc1201.api;

import cyou.rimuru.rimulib.mc1201.erase.ErasePolicy;
import cyou.rimuru.rimulib.mc1201.erase.Erasure;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Public entry point for erasures. Every call here delegates to {@link ErasePolicy} or
 * {@link Erasure}.
 */
public final class EraseApi {

    private EraseApi() {}

    /** An unmaking policy built from the two damage types. */
    public static ErasePolicy unmake(ResourceKey<DamageType> named, ResourceKey<DamageType> cascade) {
        // Takes the same two damage types as kill. Only the kind of policy built differs.
        return ErasePolicy.unmake(named, cascade);
    }

    /** A killing policy built from the two damage types. */
    public static ErasePolicy kill(ResourceKey<DamageType> named, ResourceKey<DamageType> cascade) {
        return ErasePolicy.kill(named, cascade);
    }

    /**
     * Unlike strike, this passes a damage amount through.
     */
    public static void hit(ErasePolicy erasure, ServerLevel level, Entity entity, ServerPlayer player, float amount) {
        Erasure.hit(erasure, level, entity, player, amount);
    }

    public static void strike(ErasePolicy erasure, ServerLevel level, Entity entity, ServerPlayer player) {
        Erasure.strike(erasure, level, entity, player);
    }

    /**
     * Takes only the entity, with no policy or level.
     */
    public static void letGo(Entity entity) {
        Erasure.letGo(entity);
    }
}
