package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A skill the player has not unlocked yet, listed among a set's working
 * skills. It has no cooldown, duration or default key.
 */
public final class LockedSkill implements Skill {
    /**
     * Identity-keyed, matching how sets are looked up elsewhere.
     */
    private static final Map<SkillSet, List<LockedSkill>> LOCKED = new IdentityHashMap<>();

    private final String id, tier, title;
    private final int color, milestone;
    private final String where, after;

    /** {@code after}: id of the row this slot sits beneath; no match puts it at the top. */
    public LockedSkill(String id, String tier, String title, int color, int milestone,
                       String where, String after) {
        this.id = id;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.milestone = milestone;
        this.where = where;
        this.after = after;
    }

    /** Files {@code skills} as locked rows of {@code set}. */
    public static void add(SkillSet set, LockedSkill... skills) {
        // Adding the same slot twice files it twice.
        LOCKED.computeIfAbsent(set, s -> new ArrayList<>()).addAll(List.of(skills));
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String tier() {
        return tier;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public int color() {
        return color;
    }

    @Override
    public int cooldown() {
        return 0;
    }

    @Override
    public int duration() {
        return 0;
    }

    @Override
    public int defaultKey() {
        return 0;
    }

    public String where() {
        return where;
    }

    /** A set's working skills with its locked ones filed among them. */
    public static List<Skill> rows(SkillSet set) {
        List<LockedSkill> locked = LOCKED.get(set);
        // Returns the set's own list when nothing is locked, so callers must not modify the
        // result.
        if (locked == null || locked.isEmpty()) return set.skills;
        List<Skill> rows = new ArrayList<>(set.skills);
        for (LockedSkill skill : locked) {
            int at = 0;
            for (int i = 0; i < rows.size(); i++)
                if (rows.get(i).id().equals(skill.after)) at = i + 1;
            rows.add(at, skill);
        }
        return rows;
    }

    /** The locked slot with {@code id}, or null when there is none. */
    public static LockedSkill byId(String id) {
        for (List<LockedSkill> list : LOCKED.values()) for (LockedSkill skill : list)
            if (skill.id.equals(id)) return skill;
        return null;
    }

    /** The milestone with grouping separators. */
    public String milestoneText() {
        // Locale.ROOT keeps the separator a comma whatever the player's locale; 12000 reads
        // "12,000".
        return String.format(java.util.Locale.ROOT, "%,d", milestone);
    }
}
