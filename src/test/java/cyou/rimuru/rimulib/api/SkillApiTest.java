/*
 * Exercises the skill registry through SkillApi on one server and one player, both started once
 * for the whole class: registration and per-mod numbering, set watchers, gates in front of
 * casters, the held-item lookup, the kill policy and limits that shape a Tuning, and cast state
 * supplied by a mod. Each test registers under its own mod namespace, so numbering and counts
 * start fresh per test even though the registry, the player's hands and the packets sent to the
 * player carry over from test to test.
 */
package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.skill.CastState;
import cyou.rimuru.rimulib.skill.Power;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillHolder;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SkillApiTest {

    /**
     * A minimal skill whose title is its id, with a fixed cooldown of 20 and duration of 10; the
     * one-argument form leaves power null, and only the tuning test gives a skill a Power.
     */
    record Spell(String id, Power power) implements Skill {
        Spell(String id) {
            this(id, null);
        }

        @Override public String tier() { return "I"; }
        @Override public String title() { return id; }
        @Override public int color() { return 0xFFFFFF; }
        @Override public int cooldown() { return 20; }
        @Override public int duration() { return 10; }
        @Override public int defaultKey() { return -1; }
    }

    /**
     * An item that carries one fixed SkillSet through SkillHolder, so SkillApi.held and holds can
     * find the set in either hand.
     */
    static final class Wand extends Item implements SkillHolder {
        private final SkillSet set;

        Wand(SkillSet set) {
            super(new Item.Properties());
            this.set = set;
        }

        @Override
        public SkillSet skillSet() {
            return set;
        }
    }

    /**
     * Static because the server starts once in start and every test reuses it and the one joined
     * player.
     */
    static MinecraftServer server;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        server = Served.start("skillapitest");
        player = Served.join(server, 0, 64, 0);
    }

    /**
     * Numbering runs per mod across all its sets: bolt 0 and wave 1 in fire, veil 2 in secret,
     * then echo, added by extend, takes 3. That gives count 4, byIndex 4 null, and 0 for a mod
     * with no sets.
     */
    @Test
    void setsAreNumberedPerModAndTheirWatchersHearOfThem() {
        List<String> heard = new ArrayList<>();
        // A watcher added before any set registers is told of each set as it registers; extend
        // announces nothing, so heard ends with two ids.
        SkillApi.whenRegistered("skilltest_a", set -> heard.add(set.id.toString()));
        Spell bolt = new Spell("bolt"), wave = new Spell("wave"), veil = new Spell("veil"), echo = new Spell("echo");
        SkillSet fire = SkillApi.register("skilltest_a", "fire", 0xFF0000, new Spell[] {bolt, wave}, (p, s, t) -> true);
        SkillSet secret = SkillApi.registerHidden("skilltest_a", "secret", 0, new Skill[] {veil});
        // The extension's caster returns false, which is separate from fire's own caster that
        // returns true.
        SkillApi.extend(fire, new Spell[] {echo}, (p, s, t) -> false);

        assertEquals(List.of("skilltest_a:fire", "skilltest_a:secret"), heard);
        List<SkillSet> late = new ArrayList<>();
        SkillApi.whenRegistered("skilltest_a", late::add);
        assertEquals(List.of(fire, secret), late, "a late watcher hears of the sets before it");
        assertTrue(secret.hidden);
        assertFalse(secret.cast(player, veil, SkillApi.tuning(veil)), "a hidden set never casts");

        assertEquals(List.of(bolt, wave, echo), fire.skills);
        assertEquals(2, SkillApi.index(veil));
        assertEquals(3, SkillApi.index(echo), "extensions continue the mod's numbering");
        assertSame(echo, SkillApi.byIndex("skilltest_a", 3));
        assertNull(SkillApi.byIndex("skilltest_a", 4));
        assertEquals(4, SkillApi.count("skilltest_a"));
        assertEquals(0, SkillApi.count("skilltest_none"));
        assertSame(fire, SkillApi.setOf(echo));
        assertEquals(List.of(fire, secret), SkillApi.sets("skilltest_a"));
        // bolt already belongs to fire, so putting it in a new set fails with
        // IllegalStateException even under another mod; a name with a capital and a space fails
        // with IllegalArgumentException.
        assertThrows(IllegalStateException.class,
                () -> SkillApi.register("skilltest_b", "again", 0, new Spell[] {bolt}, (p, s, t) -> true));
        assertThrows(IllegalArgumentException.class,
                () -> SkillApi.register("skilltest_b", "Bad Name", 0, new Spell[0], (p, s, t) -> true));
    }

    /**
     * Gates run in the order added, each passing its Tuning to the next, and the caster only gets
     * what the last gate returns. The first gate returns null above damage 100, which ends the
     * cast as false before the second gate or any caster runs.
     */
    @Test
    void gatesRunInOrderBeforeTheCaster() {
        Spell bolt = new Spell("bolt"), echo = new Spell("echo");
        List<String> cast = new ArrayList<>();
        SkillSet set = SkillApi.register("skilltest_gate", "storm", 0, new Spell[] {bolt}, (p, s, t) -> cast.add("own " + t.power()));
        SkillApi.extend(set, new Spell[] {echo}, (p, s, t) -> cast.add("added " + t.power()));
        SkillApi.gate(set, (p, s, t) -> t.damage() > 100 ? null : t);
        SkillApi.gate(set, (p, s, t) -> new Tuning(t.power() * 2, t.damage(), t.speed()));

        // Power 1 doubles to 2.0 at the second gate before bolt's own caster records it; echo goes
        // to the extension's caster, where 3 arrives as 6.0.
        assertTrue(set.cast(player, bolt, new Tuning(1, 10, 1)));
        assertTrue(set.cast(player, echo, new Tuning(3, 10, 1)));
        assertFalse(set.cast(player, bolt, new Tuning(1, 500, 1)), "the first gate swallows it");
        assertEquals(List.of("own 2.0", "added 6.0"), cast);
    }

    /**
     * held checks the main hand first and falls back to the off hand, while holds looks for the
     * set in both hands. So wandB is found alone in the off hand, wandA wins once it is in the
     * main hand, and a plain item in the main hand with an empty off hand gives null.
     */
    @Test
    void heldLooksAtTheMainHandThenTheOffHand() {
        SkillSet a = SkillApi.registerHidden("skilltest_hold", "a", 0, new Skill[] {new Spell("x")});
        SkillSet b = SkillApi.registerHidden("skilltest_hold", "b", 0, new Skill[] {new Spell("y")});
        Wand wandA = new Wand(a), wandB = new Wand(b);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(wandB));
        assertSame(wandB, SkillApi.held(player));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wandA));
        assertSame(wandA, SkillApi.held(player));
        assertTrue(SkillApi.holds(player, a));
        assertTrue(SkillApi.holds(player, b));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertFalse(SkillApi.holds(player, b));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(new Item(new Item.Properties())));
        assertNull(SkillApi.held(player));
        assertNull(SkillApi.held(null));
    }

    /**
     * With kill forced, the mod's damage cap is INFINITE and tuning(nova) carries it. Turning the
     * policy off caps damage at 1000, and that cap shows up in tuning(nova) too.
     */
    @Test
    void killPolicyAndLimitsShapeTheTuning() {
        Spell nova = new Spell("nova", new Power(1, 10, 2, false, 0));
        SkillApi.register("skilltest_tune", "light", 0, new Spell[] {nova}, (p, s, t) -> true);
        assertTrue(SkillApi.forceKill("skilltest_tune"));
        assertEquals(Tuning.INFINITE, SkillApi.maxDamage("skilltest_tune"));
        assertEquals(new Tuning(2, Tuning.INFINITE, 1, 1), SkillApi.tuning(nova));

        SkillApi.forceKill("skilltest_tune", false);
        assertFalse(SkillApi.forceKill("skilltest_tune"));
        assertEquals(1000f, SkillApi.maxDamage("skilltest_tune"));
        assertEquals(1000f, SkillApi.tuning(nova).damage());

        // Traced through clamp with these limits, power 8 comes down to 5 and 0 rises to 1, damage
        // INFINITE comes down to 45 and 3 rises to 7, speed 5 becomes 3 and 0.1 becomes 0.3, and
        // the fourth value becomes 1 in both cases.
        Tuning.Limits limits = new Tuning.Limits(Float.NaN, 5, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 7, 45, true);
        SkillApi.limit(nova, limits);
        assertEquals(limits, SkillApi.limits(nova));
        assertEquals(new Tuning(5, 45, 3, 1), SkillApi.clamp(new Tuning(8, Tuning.INFINITE, 5, 9), nova, limits));
        assertEquals(new Tuning(1, 7, 0.3f, 1), SkillApi.clamp(new Tuning(0, 3, 0.1f), nova, limits));
        // Once limits are set they also apply to tuning(nova): its damage of 1000 drops to the
        // limit's 45.
        assertEquals(new Tuning(2, 45, 1, 1), SkillApi.tuning(nova));
        SkillApi.limit(nova, Tuning.Limits.NONE);
        assertEquals(Tuning.Limits.NONE, SkillApi.limits(nova));
        Tuning.Limits capped = new Tuning.Limits(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, false);
        assertArrayEquals(new float[] {1}, Tuning.steps(nova, capped), "a damage cap under the ladder's bottom holds");
    }

    /**
     * Without a CastState.Source for the mod, cooldown reads 0 and filmsForAll false. After
     * shareCastState, both come from the source: remaining gives 40 for bolt. clearCooldowns
     * reaches the source only for its own mod, so the call for an unknown mod leaves the count at
     * 1.
     */
    @Test
    void castStateComesFromTheModsSourceAndDenialsReachTheActionBar() {
        Spell bolt = new Spell("bolt");
        SkillApi.register("skilltest_state", "ice", 0, new Spell[] {bolt}, (p, s, t) -> true);
        assertEquals(0, SkillApi.cooldown(player, bolt));
        assertFalse(SkillApi.filmsForAll(player, "skilltest_state"));

        int[] cleared = {0};
        SkillApi.shareCastState("skilltest_state", new CastState.Source() {
            @Override public int remaining(ServerPlayer who, Skill skill) { return who == player && skill == bolt ? 40 : -1; }
            @Override public void clearCooldowns(ServerPlayer who) { cleared[0]++; }
            @Override public boolean filmsForAll(ServerPlayer who) { return true; }
        });
        assertEquals(40, SkillApi.cooldown(player, bolt));
        assertTrue(SkillApi.filmsForAll(player, "skilltest_state"));
        SkillApi.clearCooldowns(player, "skilltest_state");
        SkillApi.clearCooldowns(player, "skilltest_nobody");
        assertEquals(1, cleared[0]);

        Component no = Component.literal("Not now");
        // deny sends the Component itself to the action bar as the player's latest packet, which
        // the check below reads back by identity.
        SkillApi.deny(player, no);
        assertSame(no, player.connection.sent().getLast() instanceof ClientboundSetActionBarTextPacket bar ? bar.text() : null);
    }
}
