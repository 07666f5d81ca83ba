package cyou.rimuru.rimulib.client.magic;

import cyou.rimuru.rimulib.RimuConfig;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.skill.Power;
import cyou.rimuru.rimulib.skill.Skill;
import cyou.rimuru.rimulib.skill.SkillSet;
import cyou.rimuru.rimulib.skill.Tuning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The values that can be changed on the client for each skill - the four numbers a {@link Tuning}
 * carries: power, damage, speed, and width - persisted per namespace to
 * {@code <namespace>_skills.properties}. Slots are indexed 0 (power), 1 (damage), 2 (speed)
 * and 3 (width).
 */
public final class SkillTuning {
    private static final Map<Skill, float[]> VALUES = new HashMap<>();
    private static final Set<String> LOADED = new HashSet<>();
    private static final Set<String> DIRTY = new HashSet<>();

    private SkillTuning() { }

    /**
     * The skill's current four values, in order: power, damage, speed, width - clamped for
     * the skill.
     */
    public static Tuning of(Skill skill) {
        float[] v = values(skill);
        return new Tuning(v[0], v[1], v[2], v[3]).clampFor(skill);
    }

    public static float power(Skill skill) {
        return of(skill).power();
    }

    public static float damage(Skill skill) {
        return of(skill).damage();
    }

    public static float speed(Skill skill) {
        return of(skill).speed();
    }

    public static float width(Skill skill) {
        return of(skill).width();
    }

    /** Whether {@code skill} has its power past its warning point (infinity included). */
    public static boolean warns(Skill skill) {
        // The 0.0001 margin keeps a power sitting exactly at the warning point from warning
        // through float rounding.
        return Tuning.power(skill) != null && power(skill) > skill.warnAbove() + 0.0001F;
    }

    /** Whether {@code skill} is widening past its declared warning point. */
    public static boolean warnsWidth(Skill skill) {
        return Tuning.width(skill) != null && width(skill) > skill.warnWidthAbove() + 0.0001F;
    }

    /** Sets the speed, snapped to the speed range the skill declared. */
    public static boolean setSpeed(Skill skill, float speed) {
        return set(skill, 2, Tuning.speed(skill).snap(speed));
    }

    /** Sets a power value, snapped to the power range the skill declared. */
    public static boolean setPower(Skill skill, float power) {
        Power range = Tuning.power(skill);
        return range != null && set(skill, 0, range.snap(power));
    }

    /** Sets a width value, snapped to the width range the skill declared. */
    public static boolean setWidth(Skill skill, float width) {
        Power range = Tuning.width(skill);
        return range != null && set(skill, 3, range.snap(width));
    }

    /** Sets the damage by the skill's own step index, clamped to the available steps. */
    public static boolean setDamageStep(Skill skill, int step) {
        float[] steps = Tuning.steps(skill);
        // The step index is clamped, so with four steps, step 7 becomes index 3 and -2 becomes
        // index 0.
        return set(skill, 1, steps[Math.max(0, Math.min(steps.length - 1, step))]);
    }

    /**
     * Types a value into one of the skill's slots; a value that doesn't fit ({@link #fits})
     * is refused. Returns whether the value was accepted.
     */
    public static boolean type(Skill skill, int slot, float value) {
        if (!fits(skill, slot, value)) {
            return false;
        }
        if (slot == 1) {
            set(skill, 1, value);
        } else {
            // fits() only returns true for these slots when the range is non-null, so this range
            // is never null here.
            Power range = slot == 0 ? Tuning.power(skill)
                    : slot == 2 ? Tuning.speed(skill) : Tuning.width(skill);
            set(skill, slot, range.clamp(value));
        }
        return true;
    }

    /**
     * Whether a typed value fits its slot: damage must lie between its first and last step,
     * power, speed and width accept infinity only for a range that is endless, and everything
     * else must fall inside its declared range.
     */
    public static boolean fits(Skill skill, int slot, float value) {
        if (Float.isNaN(value)) {
            return false;
        }
        if (slot == 1) {
            float[] steps = Tuning.steps(skill);
            return value >= steps[0] && value <= steps[steps.length - 1];
        }
        Power range = slot == 0 ? Tuning.power(skill)
                : slot == 2 ? Tuning.speed(skill) : Tuning.width(skill);
        if (range != null && range.endless() && value == Float.POSITIVE_INFINITY) {
            return true;
        }
        // The 0.0001 margin accepts a typed value a hair outside the range, such as max + 0.00005.
        // The clamp in type() then pulls it back to max.
        return range != null
                ? value >= range.min() - 0.0001F && value <= range.max() + 0.0001F
                : false;
    }

    private static boolean set(Skill skill, int slot, float value) {
        float[] values = values(skill);
        // An unchanged value returns false and leaves the namespace clean, so flush writes nothing
        // for it. Infinity equals infinity, so re-setting it is also a no-op.
        if (value == values[slot]) {
            return false;
        }
        values[slot] = value;
        DIRTY.add(namespace(skill));
        return true;
    }

    /** Restores a skill's four values to the ones it was declared with. */
    public static void reset(Skill skill) {
        Tuning initial = Tuning.initial(skill);
        float[] values = values(skill);
        values[0] = initial.power();
        values[1] = initial.damage();
        values[2] = initial.speed();
        values[3] = initial.width();
        // Marked dirty even when nothing changed, and flushed at once, which also writes any other
        // pending namespace.
        DIRTY.add(namespace(skill));
        flush();
    }

    /** Writes every changed namespace's values out. */
    public static void flush() {
        // Iterates over a copy and clears only after every dirty namespace has been saved.
        for (String namespace : Set.copyOf(DIRTY)) {
            save(namespace);
        }

        DIRTY.clear();
    }

    /**
     * Loading must run before computeIfAbsent: load puts fresh arrays into VALUES, so caching
     * defaults first would hand out an array that the stored values then replace.
     */
    private static float[] values(Skill skill) {
        load(namespace(skill));
        return VALUES.computeIfAbsent(skill, s -> {
            Tuning initial = Tuning.initial(s);
            return new float[] { initial.power(), initial.damage(), initial.speed(), initial.width() };
        });
    }

    private static String namespace(Skill skill) {
        return SkillSet.of(skill).namespace();
    }

    private static String key(Skill skill) {
        // Keys are "<set path>.<skill id>", followed by a field suffix such as ".damage".
        return SkillSet.of(skill).id.getPath() + "." + skill.id();
    }

    private static RimuConfig file(String namespace) {
        // A namespace without its own mod stores its file under this library's mod.
        RimuMod mod = Rimulib.mod(namespace).orElse(Rimulib.self());
        return mod.properties(namespace + "_skills.properties");
    }

    private static void load(String namespace) {
        // The namespace is marked loaded before the file check, so a missing file is looked for
        // only once, and later edits are never overwritten by a reload.
        if (!LOADED.add(namespace)) {
            return;
        }

        RimuConfig file = file(namespace);
        if (!file.exists()) {
            return;
        }

        for (SkillSet set : SkillSet.all(namespace)) {
            for (Skill skill : set.skills) {
                Power range = Tuning.power(skill);
                // Skills without a power range keep their declared power; their other values are
                // still read from the file.
                Tuning initial = Tuning.initial(skill);
                float power = parse(file.getString(key(skill) + "." + skill.powerKey(), null), initial.power());
                float damage = parse(file.getString(key(skill) + ".damage", null), initial.damage());
                float speed = parse(file.getString(key(skill) + ".speed", null), initial.speed());
                Power widths = Tuning.width(skill);
                // With no width range, width is fixed at 1 and is not read from the file.
                float width = widths == null ? 1F
                        : widths.snap(parse(file.getString(key(skill) + ".width", null), initial.width()));
                float[] steps = Tuning.steps(skill);
                VALUES.put(skill, new float[] {
                        range == null ? initial.power() : range.snap(power),
                        steps[Tuning.damageStep(skill, damage)],
                        Tuning.speed(skill).snap(speed),
                        width
                });
            }
        }
    }

    /** Parses a stored value: "infinite" is positive infinity, anything unreadable falls back. */
    private static float parse(String value, float fallback) {
        if (value == null) {
            return fallback;
        }

        // Whitespace and case are ignored, so " INFINITE " is also positive infinity.
        if (value.trim().equalsIgnoreCase("infinite")) {
            return Float.POSITIVE_INFINITY;
        }

        try {
            float v = Float.parseFloat(value.trim());
            // A stored "NaN" parses without error, so it is caught here and falls back.
            return Float.isNaN(v) ? fallback : v;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static void save(String namespace) {
        RimuConfig file = file(namespace);
        // Writes every cached skill of this namespace, including ones that were only read and
        // never changed.
        for (Map.Entry<Skill, float[]> e : VALUES.entrySet()) {
            Skill skill = e.getKey();
            if (!namespace(skill).equals(namespace)) {
                continue;
            }

            float[] v = e.getValue();
            file.set(key(skill) + "." + skill.powerKey(), v[0] == Float.POSITIVE_INFINITY ? "infinite" : String.format(Locale.ROOT, "%s", v[0]));
            file.set(key(skill) + ".damage", v[1] == Float.POSITIVE_INFINITY ? "infinite" : String.format(Locale.ROOT, "%s", v[1]));
            // Speed and width are never written as "infinite". An infinite value prints as
            // "Infinity", which Float.parseFloat also reads back.
            file.set(key(skill) + ".speed", String.format(Locale.ROOT, "%s", v[2]));
            if (Tuning.width(skill) != null) {
                file.set(key(skill) + ".width", String.format(Locale.ROOT, "%s", v[3]));
            }
        }

        file.save();
    }
}
