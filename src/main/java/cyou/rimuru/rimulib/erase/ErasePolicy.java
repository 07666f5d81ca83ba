package cyou.rimuru.rimulib.erase;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

/**
 * How {@link Erasure} treats what it strikes.
 *
 * {@code UNMAKE} takes the thing out of its world without a death, and keeps taking it and fresh
 * spawns around it out for a while. {@code KILL} kills the thing, and kills it again for a while
 * if it does not stay dead.
 */
public record ErasePolicy(
        Mode mode,
        ResourceKey<DamageType> erase,
        ResourceKey<DamageType> hit,
        boolean forceKill,
        float maxDamage,
        Intercept intercept) {

    /**
     * Both factories strike outright: forceKill is true, maxDamage infinite and the intercept
     * never handles anything.
     */
    public static ErasePolicy unmake(ResourceKey<DamageType> erase, ResourceKey<DamageType> hit) {
        return new ErasePolicy(Mode.UNMAKE, erase, hit, true, Float.POSITIVE_INFINITY, (l, e, s) -> false);
    }

    public static ErasePolicy kill(ResourceKey<DamageType> erase, ResourceKey<DamageType> hit) {
        return new ErasePolicy(Mode.KILL, erase, hit, true, Float.POSITIVE_INFINITY, (l, e, s) -> false);
    }

    /** With {@code value} false, infinite damage is dealt as {@code hardest} instead of striking. */
    public ErasePolicy forceKill(boolean value, float hardest) {
        // maxDamage is only read when infinite damage arrives with forceKill false.
        return new ErasePolicy(mode, erase, hit, value, hardest, intercept);
    }

    /** Handle the strike yourself; answer true to say that it has been handled. */
    public ErasePolicy intercept(Intercept rule) {
        return new ErasePolicy(mode, erase, hit, forceKill, maxDamage, rule);
    }

    /** A damage source of the given type, attributed to the attacker while it is still in the world. */
    public DamageSource source(ServerLevel level, ResourceKey<DamageType> type, Entity attacker) {
        // A removed attacker is dropped, so the source then names no one.
        Entity by = attacker == null || attacker.isRemoved() ? null : attacker;
        return new DamageSource(
                level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type), by, by);
    }

    public enum Mode { UNMAKE, KILL }

    /** Gets the first say over a struck living thing; answers whether it handled the strike. */
    @FunctionalInterface
    public interface Intercept {
        /**
         * A true answer ends the strike before players, KILL or UNMAKE are considered.
         */
        boolean handled(ServerLevel level, LivingEntity victim, DamageSource source);
    }
}
