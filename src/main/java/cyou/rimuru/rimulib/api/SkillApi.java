package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.skill.CastState;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillHolder;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Skill sets, tuning, and cast state. Methods that work per mod take the
 * {@code modId} that scopes them.
 */
public final class SkillApi {

    /**
     * Private so the class cannot be instantiated; it only groups static calls.
     */
    private SkillApi() {
        // no instances; static facade only
    }

    /** Register a skill set with its caster. */
    public static <S extends Skill> SkillSet register(String modId, String name,
            int accent, S[] skills, SkillSet.Caster<S> caster) {
        // The set's id is scoped as modId:name by id() below.
        return SkillSet.register(id(modId, name), accent, skills, caster);
    }

    /** Register a hidden skill set. */
    public static SkillSet registerHidden(String modId, String name,
            int accent, Skill[] skills) {
        return SkillSet.registerHidden(id(modId, name), accent, skills);
    }

    /** Be told when a mod's set is registered. */
    public static void whenRegistered(String modId, Consumer<SkillSet> listener) {
        // Listeners are keyed by mod id alone, so a listener hears about every set that mod
        // registers.
        SkillSet.whenRegistered(modId, listener);
    }

    // ---- Changing sets ----

    /** Add skills to a registered set (see {@link SkillSet#extend}). */
    public static <S extends Skill> void extend(SkillSet set, S[] skills,
            SkillSet.Caster<S> caster) {
        // The caster is passed alongside the added skills.
        set.extend(skills, caster);
    }

    /** Put a set behind a gate. */
    public static void gate(SkillSet set, SkillSet.Gate gate) {
        set.gate(gate);
    }

    /** The set holding {@code skill}. */
    public static SkillSet setOf(Skill skill) {
        return SkillSet.of(skill);
    }

    /** Index of {@code skill}. */
    public static int index(Skill skill) {
        return SkillSet.indexOf(skill);
    }

    /** The skill at {@code index} for this mod. */
    public static Skill byIndex(String modId, int index) {
        return SkillSet.byIndex(modId, index);
    }

    /** Number of skills for this mod. */
    public static int count(String modId) {
        return SkillSet.skillCount(modId);
    }

    /** Every registered set for this mod. */
    public static List<SkillSet> sets(String modId) {
        return SkillSet.all(modId);
    }

    // ---- Holders ----

    /** The player's held skills. */
    public static SkillHolder held(Player player) {
        return SkillHolder.held(player);
    }

    /** Whether {@code player} holds {@code set}. */
    public static boolean holds(Player player, SkillSet set) {
        return SkillHolder.holds(player, set);
    }

    /** Force this mod's skills to kill, or to erase. */
    public static void forceKill(String modId, boolean erases) {
        // This is the setter; the one-argument overload below reads the value back.
        Tuning.forceKill(modId, erases);
    }

    /** The current setting made by {@link #forceKill(String, boolean)}. */
    public static boolean forceKill(String modId) {
        return Tuning.forceKill(modId);
    }

    /** The damage cap for this mod's skills. */
    public static float maxDamage(String modId) {
        return Tuning.maxDamage(modId);
    }

    /** Copy {@code tuning} with {@code skill}'s values clamped to {@code limits}. */
    public static Tuning clamp(Tuning tuning, Skill skill, Tuning.Limits limits) {
        // clampFor is called on the given tuning. Per this method's contract, the result is a
        // copy.
        return tuning.clampFor(skill, limits);
    }

    /** Declare the limits for {@code skill}. */
    public static void limit(Skill skill, Tuning.Limits limits) {
        Tuning.limit(skill, limits);
    }

    /** The limits declared for {@code skill} by {@link #limit}. */
    public static Tuning.Limits limits(Skill skill) {
        return Tuning.limits(skill);
    }

    /** Show a refusal as an action-bar message. */
    public static void deny(ServerPlayer player, Component message) {
        // The packet goes only to this player's connection and replaces whatever action-bar text
        // they see.
        player.connection.send(new ClientboundSetActionBarTextPacket(message));
    }

    // ---- Cast state ----

    /** Ticks of cooldown left for {@code skill}. */
    public static int cooldown(ServerPlayer player, Skill skill) {
        // The value is in game ticks. At 20 ticks a second, 40 means two seconds left.
        return CastState.remaining(player, skill);
    }

    /** Clear this mod's cooldowns for the player. */
    public static void clearCooldowns(ServerPlayer player, String modId) {
        CastState.clearCooldowns(player, modId);
    }

    /** The player's films-for-all setting for this mod. */
    public static boolean filmsForAll(ServerPlayer player, String modId) {
        return CastState.filmsForAll(player, modId);
    }

    /** Provide the cast state source for this mod. */
    public static void shareCastState(String modId, CastState.Source source) {
        CastState.provide(modId, source);
    }

    /** The initial tuning of {@code skill}. */
    public static Tuning tuning(Skill skill) {
        return Tuning.initial(skill);
    }

    // ---- Internal ----

    private static Identifier id(String modId, String name) {
        // Both parts must be valid namespace and path characters, since Identifier rejects
        // anything else.
        return Identifier.fromNamespaceAndPath(modId, name);
    }
}
