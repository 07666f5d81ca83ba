package cyou.rimuru.rimulib.mc1211.erase;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * What "removed" means for one hit, and what keeps an entity safe from it.
 *
 * <p>{@link Mode#UNMAKE} takes the entity out of the world so it is gone from
 * every client's entity list, not just ended. {@link Mode#KILL} fires real
 * lethal damage instead, so death logic still runs.
 *
 * <p>{@link #intercept} is a per-target hook consulted before the entity is
 * touched at all; return true to swallow the hit whole.
 */
public record ErasePolicy(
        Mode mode,
        ResourceKey<DamageType> erase,
        ResourceKey<DamageType> hit,
        boolean forceKill,
        float maxDamage,
        Intercept intercept
) {

    public enum Mode { UNMAKE, KILL }

    public static ErasePolicy unmake(ResourceKey<DamageType> erase,
                                     ResourceKey<DamageType> hit) {
        // Both factories start out forcing kills with no damage ceiling and an intercept that
        // never swallows a hit.
        return new ErasePolicy(Mode.UNMAKE, erase, hit,
                true, Float.POSITIVE_INFINITY, (l, v, s) -> false);
    }

    public static ErasePolicy kill(ResourceKey<DamageType> erase,
                                   ResourceKey<DamageType> hit) {
        return new ErasePolicy(Mode.KILL, erase, hit,
                true, Float.POSITIVE_INFINITY, (l, v, s) -> false);
    }

    /**
     * @param value whether an infinite hit stays infinite, and so strikes
     * @param hardest the damage an infinite hit is lowered to when {@code value} is false
     */
    public ErasePolicy forceKill(boolean value, float hardest) {
        // Only forceKill and maxDamage change; the other components carry over into the new
        // record.
        return new ErasePolicy(mode, erase, hit, value, hardest, intercept);
    }

    public ErasePolicy intercept(Intercept rule) {
        return new ErasePolicy(mode, erase, hit, forceKill, maxDamage, rule);
    }

    /** A source attributed to {@code attacker} if it is still in the world, or to none. */
    public DamageSource source(ServerLevel level, ResourceKey<DamageType> type,
                               Entity attacker) {
        // A removed attacker is dropped so the source never credits an entity that has left the
        // world; the same entity is both direct and causing source.
        Entity by = attacker != null && !attacker.isRemoved() ? attacker : null;
        // Throws if the damage type key is not registered in this level's registry access.
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(type), by, by);
    }

    /**
     * A per-target hook, consulted before the entity is touched at all; return
     * true to swallow the hit whole - that entity was handled some other way
     * and must not be struck again.
     */
    @FunctionalInterface
    public interface Intercept {
        boolean handled(ServerLevel level, LivingEntity victim, DamageSource source);
    }
}
