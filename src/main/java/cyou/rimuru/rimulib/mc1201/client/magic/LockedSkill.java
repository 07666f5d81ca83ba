package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A skill a set does not have yet, listed as a locked entry among the set's
 * skills.
 */
public final class LockedSkill implements Skill
{
    /**
     * Locked entries are grouped per set instance, not by equal sets.
     */
    private static final Map<SkillSet, List<LockedSkill>> LOCKED = new IdentityHashMap<>();

    private final String id, tier, title;
    private final int color, milestone;
    private final String where, after;

    /**
     * Instantiates a new Locked skill.
     *
     * @param id id
     * @param tier tier
     * @param title title
     * @param color color
     * @param milestone milestone
     * @param where where
     * @param after after
     */
    public LockedSkill(String id, String tier, String title, int color, int milestone, String where, String after)
    {
        this.id = id;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.milestone = milestone;
        this.where = where;
        this.after = after;
    }

    /**
     * Add.
     *
     * @param set set
     * @param skills skills
     */
    public static void add(SkillSet set, LockedSkill... skills)
    {
        // Repeated calls append, so the same id added twice appears twice.
        LOCKED.computeIfAbsent(set, k -> new ArrayList<>()).addAll(List.of(skills));
    }

    /**
     * Id.
     *
     * @return the result
     */
    @Override
    public String id()
    {
        return id;
    }

    /**
     * Tier.
     *
     * @return the result
     */
    @Override
    public String tier()
    {
        return tier;
    }

    /**
     * Title.
     *
     * @return the result
     */
    @Override
    public String title()
    {
        return title;
    }

    /**
     * Color.
     *
     * @return the result
     */
    @Override
    public int color()
    {
        return color;
    }

    /**
     * Cooldown.
     *
     * @return the result
     */
    @Override
    public int cooldown()
    {
        return 0;
    }

    /**
     * Duration.
     *
     * @return the result
     */
    @Override
    public int duration()
    {
        return 0;
    }

    /**
     * Default key.
     *
     * @return the result
     */
    @Override
    public int defaultKey()
    {
        return 0;
    }

    /**
     * Where.
     *
     * @return the result
     */
    public String where()
    {
        return where;
    }

    /**
     * The set's skills plus its locked ones, each slotted after the last
     * skill whose id matches its {@code after} (or first when none does).
     *
     * @param set set
     * @return list
     */
    public static List<Skill> rows(SkillSet set)
    {
        List<LockedSkill> locked = LOCKED.get(set);
        if (locked == null || locked.isEmpty())
        {
            // Returned unchanged, not a copy, when the set has no locked skills.
            return set.skills;
        }
        // Insertion positions are recomputed against the growing list, so a locked skill may
        // follow an earlier locked one by id.
        List<Skill> rows = new ArrayList<>(set.skills);
        for (LockedSkill skill : locked)
        {
            int at = 0;
            for (int i = 0; i < rows.size(); i++)
            {
                // Later matches win, so a duplicate id places the entry after its last occurrence;
                // no match inserts at the front.
                if (rows.get(i).id().equals(skill.after))
                {
                    at = i + 1;
                }
            }
            rows.add(at, skill);
        }
        return rows;
    }

    /**
     * By id.
     *
     * @param id id
     * @return the result
     */
    public static LockedSkill byId(String id)
    {
        // First match in map iteration order; identity-map order is unspecified when ids repeat
        // across sets.
        for (List<LockedSkill> list : LOCKED.values())
        {
            for (LockedSkill skill : list)
            {
                if (skill.id.equals(id))
                {
                    return skill;
                }
            }
        }
        return null;
    }

    /**
     * Milestone text.
     *
     * @return the result
     */
    public String milestoneText()
    {
        // Grouping separators with a fixed locale, e.g. 12500 becomes "12,500" everywhere.
        return String.format(Locale.ROOT, "%,d", milestone);
    }
}
