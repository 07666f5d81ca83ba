/*
 * Holds client-side skill state in static maps: the chosen skill per set, plus per-namespace
 * arrays of remaining and total cooldown ticks that apply stores and tick counts down once per
 * call. select records a choice, resets the selection timer and plays a sound and action-bar
 * message. recharging divides remaining by rechargeTicks to give a share from 0 to 1. clear
 * empties the maps but leaves the selection timer as it is.
 */
package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.RimuSounds;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/** Client-only selection, cooldowns and selection timing for {@link SkillSet}s. */
public final class ClientSkills {
    /**
     * Keyed by set identity; a set never selected falls back to its first skill.
     */
    private static final Map<SkillSet, Skill> SELECTED = new IdentityHashMap<>();
    /**
     * Both maps are keyed by namespace and hold arrays indexed by SkillSet.indexOf.
     */
    private static final Map<String, int[]> REMAINING = new HashMap<>();
    private static final Map<String, int[]> TOTAL = new HashMap<>();
    /**
     * The timer starts at its cap, one below 2^30, so counting up can never overflow.
     */
    private static int sinceSelect = (1 << 30) - 1;

    private ClientSkills() {}

    public static Skill selected(SkillSet set) {
        return SELECTED.getOrDefault(set, set.skills.get(0));
    }

    public static void select(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        SELECTED.put(set, skill);
        sinceSelect = 0;
        Player p = Minecraft.getInstance().player;
        if (p != null) {
            p.level().playLocalSound(p.getX(), p.getY(), p.getZ(), RimuSounds.STAFF_SELECT,
                    SoundSource.PLAYERS, 0.8F, 0.9F + set.skills.indexOf(skill) * 0.05F, false);
            p.displayClientMessage(Component.literal("✦ " + skill.title()).withStyle(st -> st.withColor(skill.color())), true);
        }
    }

    /** The skill after the selected one, wrapping around. */
    public static Skill next(SkillSet set) {
        // A selection missing from the list gives index -1, which wraps to the first skill.
        return set.skills.get((set.skills.indexOf(selected(set)) + 1) % set.skills.size());
    }

    public static int remaining(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        if (set == null) return 0;
        int[] r = REMAINING.get(set.namespace());
        int idx = SkillSet.indexOf(skill);
        // An index past the array, such as a slot the server sent nothing for, reads as ready (0).
        return r != null && idx < r.length ? r[idx] : 0;
    }

    public static float recharging(Skill skill) {
        int left = remaining(skill);
        // For example, 50 ticks left of a 200-tick total gives 0.25; min holds it at 1 when
        // remaining exceeds the total.
        return left <= 0 ? 0F : Math.min(1F, (float) left / rechargeTicks(skill));
    }

    /** The cooldown {@code skill} is recovering from: the one the server sent, else the skill's own. */
    public static int rechargeTicks(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        int[] t = set == null ? null : TOTAL.get(set.namespace());
        int idx = set == null ? -1 : SkillSet.indexOf(skill);
        return t != null && idx >= 0 && idx < t.length ? t[idx] : skill.cooldown();
    }

    /** Ticks since the last selection, capped. */
    public static int sinceSelect() {
        return sinceSelect;
    }

    /**
     * Records the cooldowns the server sent for a namespace. Totals are padded
     * to the length of {@code remaining} and held at least one tick.
     */
    public static void apply(String namespace, int[] remaining, int[] total) {
        // Cloned because tick decrements the stored arrays in place.
        int[] r = remaining.clone();
        int[] t = new int[r.length];
        // A missing or zero total becomes 1, so recharging never divides by zero; remaining of
        // length 3 with total {40} stores {40, 1, 1}.
        for (int i = 0; i < t.length; i++) t[i] = Math.max(1, i < total.length ? total[i] : 1);
        REMAINING.put(namespace, r);
        TOTAL.put(namespace, t);
    }

    public static void tick() {
        for (int[] r : REMAINING.values())
            for (int i = 0; i < r.length; i++)
                if (r[i] > 0) r[i]--;
        if (sinceSelect < (1 << 30) - 1) sinceSelect++;
    }

    public static void clear() {
        SELECTED.clear();
        REMAINING.clear();
        TOTAL.clear();
    }
}
