package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.platform.Platform;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which skills come from outside the mod registered for their set's namespace.
 * The owning mod is read off the skill class itself.
 */
public final class AddonSkills {
    /**
     * Cache of owner names per outermost class; an empty string records "no owner known" so the
     * lookup is not repeated.
     */
    private static final Map<Class<?>, String> OWNERS = new ConcurrentHashMap<>();

    private AddonSkills() {}

    /**
     * Whether {@code skill}'s class is not owned by the mod registered for its
     * set's namespace. Null and locked skills never count; a skill without a
     * set, or whose namespace has no registered mod, always does.
     */
    public static boolean unofficial(Skill skill) {
        if (skill == null || skill instanceof LockedSkill) return false;
        SkillSet set = SkillSet.of(skill);
        if (set == null) return true;
        // Ownership is tested on the outermost class, so anonymous or nested skill classes count
        // as their enclosing class.
        return Rimulib.mod(set.namespace()).map(m -> !m.owns(top(skill.getClass()))).orElse(true);
    }

    /** The mod that wrote {@code skill}'s class, or null when that cannot be said. */
    public static String addon(Skill skill) {
        String label = OWNERS.computeIfAbsent(top(skill.getClass()), AddonSkills::owner);
        // Empty is the cache's mark for an unknown owner, turned back into null for callers.
        return label.isEmpty() ? null : label;
    }

    /**
     * Walks out to the outermost enclosing class, the unit mods are matched against.
     */
    private static Class<?> top(Class<?> cls) {
        while (cls.getEnclosingClass() != null) cls = cls.getEnclosingClass();
        return cls;
    }

    private static String owner(Class<?> cls) {
        Platform platform = Platform.get();
        return platform.modOwning(cls).flatMap(platform::modName).orElse("");
    }
}
