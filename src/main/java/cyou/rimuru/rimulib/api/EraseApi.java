package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.erase.ErasePolicy;
import cyou.rimuru.rimulib.erase.Erasure;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Erase policies: what a strike does to what it hits (see
 * {@link ErasePolicy}).
 */
public final class EraseApi {

    /**
     * Private so the class cannot be instantiated; it only groups static calls.
     */
    private EraseApi() {
        // no instances; static facade only
    }

    /** A policy that unmakes its victims. */
    public static ErasePolicy unmake(ResourceKey<DamageType> erase,
            ResourceKey<DamageType> hit) {
        // unmake and kill take the same two damage-type keys and differ only in the policy that
        // ErasePolicy builds.
        return ErasePolicy.unmake(erase, hit);
    }

    /** A policy that kills its victims. */
    public static ErasePolicy kill(ResourceKey<DamageType> erase,
            ResourceKey<DamageType> hit) {
        return ErasePolicy.kill(erase, hit);
    }

    /** Deliver one hit with the given damage under {@code policy}. */
    public static void hit(ErasePolicy policy, ServerLevel level, Entity victim,
            ServerPlayer attacker, float damage) {
        // hit carries an explicit damage amount. strike below takes none, so its amount is left to
        // Erasure.
        Erasure.hit(policy, level, victim, attacker, damage);
    }

    /** Deliver one strike under {@code policy}. */
    public static void strike(ErasePolicy policy, ServerLevel level, Entity victim,
            ServerPlayer attacker) {
        Erasure.strike(policy, level, victim, attacker);
    }

    /** Release an entity. */
    public static void letGo(Entity entity) {
        Erasure.letGo(entity);
    }
}
