package cyou.rimuru.rimulib.mc1201.erase;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Describes how {@code Erasure} deals with what it strikes: what to do to it,
 * which damage types the blows arrive as, and whether the fight may take a
 * killing blow for itself.
 *
 * <p>The two starting points are {@link #unmake(ResourceKey, ResourceKey)}
 * and {@link #kill(ResourceKey, ResourceKey)}; they differ only in {@link Mode}.
 */
public record ErasePolicy(
        /** What to do to a struck entity that is not a player. */
        Mode mode,
        /** The damage type carried by every killing blow. */
        ResourceKey<DamageType> erase,
        /** The damage type carried by a finite blow dealt through {@code Erasure.hit}. */
        ResourceKey<DamageType> hit,
        /** Whether {@code Erasure.hit} keeps a {@code +Infinity} damage as a killing strike instead of lowering it to {@link #maxDamage()}. */
        boolean forceKill,
        /** What {@code Erasure.hit} lowers a {@code +Infinity} damage to when {@link #forceKill()} is off. */
        float maxDamage,
        /** A chance for the fight to take the killing blow itself. */
        Intercept intercept) {

    /** What {@code Erasure} does to a struck entity that is not a player. */
    public enum Mode {
        /** Take it out of the world without killing it. */
        UNMAKE,
        /** Kill it. */
        KILL
    }

    /** Lets a fight take a killing blow for itself. */
    @FunctionalInterface
    public interface Intercept {
        /** Called as a killing blow is about to be dealt to {@code victim}; returns {@code true} if the fight handled it. */
        boolean handled(ServerLevel level, LivingEntity victim, DamageSource source);
    }

    /**
     * An erasure that takes what it strikes out of the world.
     *
     * @param erase  the damage type the killing blows arrive as
     * @param hit    the damage type a finite blow arrives as
     * @return the policy
     */
    public static ErasePolicy unmake(ResourceKey<DamageType> erase, ResourceKey<DamageType> hit) {
        return new ErasePolicy(Mode.UNMAKE, erase, hit, true, Float.POSITIVE_INFINITY, (level, victim, source) -> false);
    }

    /**
     * An erasure that kills what it strikes.
     *
     * @param erase  the damage type the killing blows arrive as
     * @param hit    the damage type a finite blow arrives as
     * @return the policy
     */
    public static ErasePolicy kill(ResourceKey<DamageType> erase, ResourceKey<DamageType> hit) {
        return new ErasePolicy(Mode.KILL, erase, hit, true, Float.POSITIVE_INFINITY, (level, victim, source) -> false);
    }

    /**
     * Sets whether a {@code +Infinity} damage handed to {@code Erasure.hit} stays a
     * killing strike, and what it is lowered to when it does not.
     *
     * @param on      keep {@code +Infinity} as a killing strike
     * @param hardest the damage {@code +Infinity} is lowered to otherwise
     * @return the policy
     */
    public ErasePolicy forceKill(boolean on, float hardest) {
        return new ErasePolicy(mode, erase, hit, on, hardest, intercept);
    }

    /**
     * Installs the rule that lets a fight take a killing blow for itself.
     *
     * @param rule the rule
     * @return the policy
     */
    public ErasePolicy intercept(Intercept rule) {
        return new ErasePolicy(mode, erase, hit, forceKill, maxDamage, rule);
    }

    /** Builds the source a blow arrives as, crediting the attacker unless it is missing or removed. */
    public DamageSource source(ServerLevel level, ResourceKey<DamageType> type, Entity attacker) {
        Entity by = attacker == null || attacker.m_213877_() ? null : attacker;
        return new DamageSource(level.m_9598_().m_255025_(Registries.f_268580_).m_255043_(type), by, by);
    }
}
