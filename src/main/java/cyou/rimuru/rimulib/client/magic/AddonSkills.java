package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.platform.Platform;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which skills come from other mods than their set's, and from which mod.
 * Ownership lookups are cached per top-level class. */
public final class AddonSkills {

    /**
     * Caches empty strings too, so a class the platform cannot attribute is asked about only once.
     */
    private static final Map<Class<?>, String> OWNERS = new ConcurrentHashMap<>();

    private AddonSkills() {}

    /** Whether the skill's top-level class is not owned by the mod of its
     * set's namespace. Skills without a set, or whose namespace has no known
     * mod, count as unofficial. */
    public static boolean unofficial(Skill skill) {
        // Locked placeholders are never marked.
        if (skill == null || skill instanceof LockedSkill) {
            return false;
        }
        SkillSet set = SkillSet.of(skill);
        if (set == null) {
            return true;
        }
        // Inner and anonymous skill classes are judged by their outermost class, which is the one
        // a mod's class list holds.
        return Rimulib.mod(set.namespace())
                .map(mod -> !mod.owns(top(skill.getClass())))
                .orElse(true);
    }

    /** The name of the mod that ships the skill — {@code null} when unknown. */
    public static String addon(Skill skill) {
        // Requires a non-null skill, unlike {@link #unofficial}.
        String name = OWNERS.computeIfAbsent(top(skill.getClass()), AddonSkills::owner);
        return name.isEmpty() ? null : name;
    }

    private static Class<?> top(Class<?> cls) {
        Class<?> top = cls;
        // Walks outward until a class has no enclosing class; a nested skill A.B.C resolves to A.
        while (top.getEnclosingClass() != null) {
            top = top.getEnclosingClass();
        }
        return top;
    }

    private static String owner(Class<?> cls) {
        // Empty when the platform cannot name the owning mod.
        Platform platform = Platform.get();
        return platform.modOwning(cls).flatMap(platform::modName).orElse("");
    }
}
