package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.RimuSounds;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * The local magic mirror for the client UI: which skill each {@link SkillSet}
 * has selected and the reported per-skill cooldowns. Cosmetic only.
 */
public final class ClientSkills
{
    /**
     * Keyed by identity, so sets match only as the same instance.
     */
    private static final Map<SkillSet, Skill> SELECTED = new IdentityHashMap<>();
    private static final Map<String, int[]> REMAINING = new HashMap<>();
    private static final Map<String, int[]> TOTAL = new HashMap<>();
    /**
     * Half of MAX_VALUE stands for "long ago" and leaves headroom so incrementing in tick cannot
     * overflow.
     */
    private static int sinceSelect = Integer.MAX_VALUE / 2;

    private ClientSkills()
    {
    }

    /**
     * The skill selected in {@code set}, defaulting to its first skill.
     *
     * @param set set
     * @return the result
     */
    public static Skill selected(SkillSet set)
    {
        // Needs a non-empty skills list when nothing is selected yet.
        return SELECTED.getOrDefault(set, set.skills.get(0));
    }

    /**
     * Select skill.
     *
     * @param skill skill
     */
    public static void select(Skill skill)
    {
        SkillSet set = SkillSet.of(skill);
        SELECTED.put(set, skill);
        // Resets the counter that drives selection-change feedback via sinceSelect.
        sinceSelect = 0;
        // sound and action-bar feedback for the swap
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null)
        {
            player.m_9236_().m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    RimuSounds.STAFF_SELECT, SoundSource.PLAYERS, 0.8F,
                    0.9F + set.skills.indexOf(skill) * 0.05F, false);
            player.m_5661_(Component.m_237113_("\u2726 " + skill.title())
                    .m_130938_(s -> s.m_178520_(skill.color())), true);
        }
    }

    /**
     * Cycle order: the skill after the selected one, wrapping around.
     *
     * @param set set
     * @return next skill
     */
    public static Skill next(SkillSet set)
    {
        // Wraps to index 0 after the last skill.
        return set.skills.get((set.skills.indexOf(selected(set)) + 1) % set.skills.size());
    }

    /**
     * Remaining cooldown ticks.
     *
     * @param skill skill
     * @return the result
     */
    public static int remaining(Skill skill)
    {
        SkillSet set = SkillSet.of(skill);
        if (set == null) return 0;
        int[] r = REMAINING.get(set.namespace());
        int index = SkillSet.indexOf(skill);
        // Index past the reported array reads as ready.
        return r != null && index < r.length ? r[index] : 0;
    }

    /**
     * The fraction still on cooldown (1 = just cast, 0 = ready) measured
     * against the reported total, falling back to the skill's cooldown.
     *
     * @param skill skill
     * @return float
     */
    public static float recharging(Skill skill)
    {
        int left = remaining(skill);
        // Clamped to 1 since remaining may exceed the reported or default total.
        return left <= 0 ? 0F : Math.min(1F, (float) left / rechargeTicks(skill));
    }

    /**
     * Recharge ticks.
     *
     * @param skill skill
     * @return recharge ticks
     */
    public static int rechargeTicks(Skill skill)
    {
        SkillSet set = SkillSet.of(skill);
        int[] t = set == null ? null : TOTAL.get(set.namespace());
        int index = set == null ? -1 : SkillSet.indexOf(skill);
        return t != null && index >= 0 && index < t.length ? t[index] : skill.cooldown();
    }

    /**
     * Ticks since the selection last changed.
     *
     * @return int
     */
    public static int sinceSelect()
    {
        return sinceSelect;
    }

    /**
     * Apply.
     *
     * @param namespace namespace
     * @param remaining remaining
     * @param total total
     */
    public static void apply(String namespace, int[] remaining, int[] total)
    {
        // Copied because tick decrements the stored arrays in place.
        REMAINING.put(namespace, remaining.clone());
        // Missing totals default to 1; every total is at least 1.
        int[] t = new int[remaining.length];
        for (int i = 0; i < t.length; i++)
        {
            // Total array is sized to remaining, so extra totals are dropped and zero or negative
            // ones become 1, keeping recharging's division nonzero.
            t[i] = Math.max(1, i < total.length ? total[i] : 1);
        }
        TOTAL.put(namespace, t);
    }

    /**
     * Tick.
     */
    public static void tick()
    {
        for (int[] r : REMAINING.values())
        {
            for (int i = 0; i < r.length; i++)
            {
                // Counts down locally between server reports and stops at zero.
                if (r[i] > 0) r[i]--;
            }
        }
        if (sinceSelect < Integer.MAX_VALUE / 2) sinceSelect++;
    }

    /**
     * Clear.
     */
    public static void clear()
    {
        // sinceSelect is left as is.
        SELECTED.clear();
        REMAINING.clear();
        TOTAL.clear();
    }
}
