package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A placeholder card for a technique that is not available yet, listed among
 * a set's skills by the menu.
 * <p>
 * It is a {@link Skill} with no cooldown, no duration and no default key.
 */
public final class LockedSkill implements Skill {

    /**
     * Keyed by set identity; lists are only ever appended to.
     */
    private static final Map<SkillSet, List<LockedSkill>> LOCKED = new IdentityHashMap<>();

    private final String id;
    private final String tier;
    private final String title;
    private final int color;
    private final int milestone;
    private final String where;
    private final String after;

    public LockedSkill(String id, String tier, String title, int color, int milestone, String where, String after) {
        this.id = id;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.milestone = milestone;
        this.where = where;
        this.after = after;
    }

    /** Register locked skills for a set. Adding to the same set again extends
     * the list, never replaces it. */
    public static void add(SkillSet set, LockedSkill... skills) {
        // Duplicates are kept; registering the same placeholder twice shows it twice.
        LOCKED.computeIfAbsent(set, k -> new ArrayList<>()).addAll(List.of(skills));
    }

    /** The set's skills with its locked ones inserted, each right after the
     * last row whose id equals its {@code after}, or first when none does.
     * A set without locked skills returns its own list. */
    public static List<Skill> rows(SkillSet set) {
        List<LockedSkill> locked = LOCKED.get(set);
        if (locked == null || locked.isEmpty()) {
            // The set's own list is handed back, not a copy, so callers must not change it.
            return set.skills;
        }
        List<Skill> rows = new ArrayList<>(set.skills);
        for (LockedSkill skill : locked) {
            int at = 0;
            // Scans the whole list, so the last match wins; earlier inserted placeholders can
            // themselves be the {@code after} target.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).id().equals(skill.after)) {
                    at = i + 1;
                }
            }
            // With no match the placeholder goes to the front; successive unmatched ones therefore
            // end up in reverse order.
            rows.add(at, skill);
        }
        return rows;
    }

    /** The registered locked skill with this id, or {@code null}. */
    public static LockedSkill byId(String id) {
        // Returns the first match in map order; ids shared between sets give no fixed winner.
        for (List<LockedSkill> list : LOCKED.values()) {
            for (LockedSkill skill : list) {
                if (skill.id.equals(id)) {
                    return skill;
                }
            }
        }
        return null;
    }

    @Override public String id() { return id; }

    @Override public String tier() { return tier; }

    @Override public String title() { return title; }

    @Override public int color() { return color; }

    @Override public int cooldown() { return 0; }

    @Override public int duration() { return 0; }

    @Override public int defaultKey() { return 0; }

    public String where() { return where; }

    /** The milestone with comma grouping, independent of the locale. */
    public String milestoneText() { return String.format(Locale.ROOT, "%,d", milestone); }
}
