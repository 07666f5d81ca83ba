package cyou.rimuru.rimulib.mc1201.api;

import cyou.rimuru.rimulib.mc1201.skill.CastState;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillHolder;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;
import cyou.rimuru.rimulib.mc1201.skill.Tuning;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Public entry point for skills. Calls delegate to {@link SkillSet}, {@link SkillHolder},
 * {@link Tuning} and {@link CastState}.
 */
public final class SkillApi {

    private SkillApi() {}

    /** Registers a skill set under {@code modId:skillSetId}, cast through {@code caster}. */
    public static <S extends Skill> SkillSet register(String modId, String skillSetId, int accent,
                                                      S[] skills, SkillSet.Caster<S> caster) {
        // Builds the id from modId and skillSetId. ResourceLocation throws if either holds
        // characters it does not allow.
        return SkillSet.register(id(modId, skillSetId), accent, skills, caster);
    }

    /** Registers a hidden skill set under {@code modId:skillSetId}. */
    public static SkillSet registerHidden(String modId, String skillSetId, int accent, Skill[] skills) {
        return SkillSet.registerHidden(id(modId, skillSetId), accent, skills);
    }

    /**
     * The consumer is passed through under the name whenBothStand.
     */
    public static void whenRegistered(String modId, Consumer<SkillSet> whenBothStand) {
        SkillSet.whenRegistered(modId, whenBothStand);
    }

    /** Adds {@code skills} to {@code set}, cast through {@code caster}. */
    public static <S extends Skill> void extend(SkillSet set, S[] skills, SkillSet.Caster<S> caster) {
        // Set.extend is called on set, so set must not be null.
        set.extend(skills, caster);
    }

    public static void gate(SkillSet set, SkillSet.Gate gate) {
        set.gate(gate);
    }

    /** The set {@code skill} belongs to. */
    public static SkillSet setOf(Skill skill) {
        return SkillSet.of(skill);
    }

    public static int index(Skill skill) {
        return SkillSet.indexOf(skill);
    }

    public static Skill byIndex(String modId, int index) {
        return SkillSet.byIndex(modId, index);
    }

    public static int count(String modId) {
        return SkillSet.skillCount(modId);
    }

    public static List<SkillSet> sets(String modId) {
        return SkillSet.all(modId);
    }

    public static SkillHolder held(Player player) {
        return SkillHolder.held(player);
    }

    public static boolean holds(Player player, SkillSet set) {
        return SkillHolder.holds(player, set);
    }

    public static void forceKill(String ownerId, boolean pending) {
        Tuning.forceKill(ownerId, pending);
    }

    /**
     * This overload returns a boolean for ownerId, while the two-argument form takes pending and
     * returns nothing.
     */
    public static boolean forceKill(String ownerId) {
        return Tuning.forceKill(ownerId);
    }

    public static float maxDamage(String ownerId) {
        return Tuning.maxDamage(ownerId);
    }

    /** {@code wanted} clamped for {@code mark} to {@code max}. */
    public static Tuning clamp(Tuning wanted, Skill mark, Tuning.Limits max) {
        // Called on wanted, so wanted must not be null. The result is whatever clampFor returns.
        return wanted.clampFor(mark, max);
    }

    public static void limit(Skill skill, Tuning.Limits max) {
        Tuning.limit(skill, max);
    }

    public static Tuning.Limits limits(Skill skill) {
        return Tuning.limits(skill);
    }

    /** Shows {@code reason} on the caster's action bar. */
    public static void deny(ServerPlayer caster, Component reason) {
        // The packet goes only over this caster's connection, so no other player sees the reason.
        caster.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(reason));
    }

    /** The remaining cooldown of {@code skill} for {@code body}. */
    public static int cooldown(ServerPlayer body, Skill skill) {
        // Reads the cooldown through CastState, the same place clearCooldowns writes to.
        return CastState.remaining(body, skill);
    }

    public static void clearCooldowns(ServerPlayer body, String ownerId) {
        CastState.clearCooldowns(body, ownerId);
    }

    public static boolean filmsForAll(ServerPlayer body, String ownerId) {
        return CastState.filmsForAll(body, ownerId);
    }

    /**
     * States supplied here are handed to CastState under ownerId.
     */
    public static void shareCastState(String ownerId, CastState.Source states) {
        CastState.provide(ownerId, states);
    }

    /** The initial tuning of {@code skill}. */
    public static Tuning tuning(Skill skill) {
        return Tuning.initial(skill);
    }

    /**
     * Shared by register and registerHidden, so both build ids the same way.
     */
    private static ResourceLocation id(String modId, String skillSetId) {
        return new ResourceLocation(modId, skillSetId);
    }
}
