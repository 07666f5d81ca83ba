package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.platform.Platform;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// The "this is an addon skill" test, and who authored it.
public final class AddonSkills
{
    /**
     * Caches owner names per top-level class; an empty string records "no owner" so the lookup is
     * not repeated.
     */
    private static final Map<Class<?>, String> OWNERS = new ConcurrentHashMap<>();

    private AddonSkills()
    {
    }

    /// Whether {@code skill} is unofficial: it has no set, its set's namespace
    /// has no registered mod, or that mod does not own the skill's class.
    /// Locked skills and {@code null} never are.
    public static boolean unofficial(Skill skill)
    {
        if (skill == null || skill instanceof LockedSkill)
        {
            return false;
        }
        SkillSet set = SkillSet.of(skill);
        if (set == null)
        {
            return true;
        }
        // Compared on the top-level class so nested or anonymous skill classes are judged by their
        // enclosing type.
        return Rimulib.mod(set.namespace()).map(mod -> !mod.owns(top(skill.getClass()))).orElse(true);
    }

    /// The name of the mod owning {@code skill}'s class; {@code null} when
    /// none is known.
    public static String addon(Skill skill)
    {
        String name = OWNERS.computeIfAbsent(top(skill.getClass()), AddonSkills::owner);
        // Empty cached name maps back to null for callers.
        return name.isEmpty() ? null : name;
    }

    /// Ownership is decided by the top-level class, so nested classes count
    /// as their enclosing class's.
    private static Class<?> top(Class<?> cls)
    {
        Class<?> top = cls;
        while (top.getEnclosingClass() != null)
        {
            top = top.getEnclosingClass();
        }
        return top;
    }

    private static String owner(Class<?> cls)
    {
        Platform platform = Platform.get();
        return platform.modOwning(cls).flatMap(platform::modName).orElse("");
    }
}
