package cyou.rimuru.rimulib.mc1211.client.magic;

import cyou.rimuru.rimulib.mc1211.RimuConfig;
import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.skill.Power;
import cyou.rimuru.rimulib.mc1211.skill.Skill;
import cyou.rimuru.rimulib.mc1211.skill.SkillSet;
import cyou.rimuru.rimulib.mc1211.skill.Tuning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The live, tunable values of every skill (power, damage, speed and width), with the shipped
 * defaults to reset to. Changed values are saved per namespace into a properties file of the
 * owning mod; unreadable saved values fall back to the defaults.
 */
public final class SkillTuning {

    /**
     * Each array holds power, damage, speed and width, in that slot order; of, reset, load and
     * save all rely on it.
     */
    private static final Map<Skill, float[]> VALUES = new HashMap<>();
    /**
     * Namespaces already read from disk; a namespace is added before its file is read, so a
     * missing file is never retried.
     */
    private static final Set<String> LOADED = new HashSet<>();
    /**
     * Namespaces with unsaved changes; flush writes and clears them.
     */
    private static final Set<String> DIRTY = new HashSet<>();

    private SkillTuning() {}

    /** The live tuning of a skill. */
    public static Tuning of(Skill skill) {
        float[] v = values(skill);
        return new Tuning(v[0], v[1], v[2], v[3]);
    }

    public static float power(Skill skill)  { return values(skill)[0]; }
    public static float damage(Skill skill) { return values(skill)[1]; }
    public static float speed(Skill skill)  { return values(skill)[2]; }
    public static float width(Skill skill)  { return values(skill)[3]; }

    /** Whether the live power is above the skill's warning threshold. */
    public static boolean warns(Skill skill) {
        // The small margin keeps a value snapped exactly onto the threshold from counting as above
        // it.
        return skill.power() != null && power(skill) > skill.warnAbove() + 0.0001f;
    }

    /** Whether the live width is above the skill's width warning threshold. */
    public static boolean warnsWidth(Skill skill) {
        return skill.width() != null && width(skill) > skill.warnWidthAbove() + 0.0001f;
    }

    /** Sets the speed of a skill, snapped onto the speed scale. */
    public static boolean setSpeed(Skill skill, float speed) {
        // Speed uses one shared scale, so every skill can set it, even one without a power range.
        return set(skill, 2, Tuning.SPEED.snap(speed));
    }

    /** Sets the power of a skill, snapped to its range; a no-op for skills without one. */
    public static boolean setPower(Skill skill, float power) {
        Power range = skill.power();
        return range != null && set(skill, 0, range.snap(power));
    }

    /** Sets the width of a skill, snapped to its range; a no-op for skills without one. */
    public static boolean setWidth(Skill skill, float width) {
        Power range = skill.width();
        return range != null && set(skill, 3, range.snap(width));
    }

    /** Sets the damage to the given step of the skill's ladder, clamped at the ends. */
    public static boolean setDamageStep(Skill skill, int step) {
        float[] steps = Tuning.steps(skill);
        // Out-of-range steps clamp to the ends, so -1 gives the first step and a step past the end
        // gives the last.
        return set(skill, 1, steps[Math.max(0, Math.min(steps.length - 1, step))]);
    }

    /** Whether the tuning changed at all. */
    private static boolean set(Skill skill, int slot, float value) {
        float[] values = values(skill);
        // Exact float comparison is enough because values are snapped before they reach here; an
        // unchanged value leaves the namespace clean.
        if (value == values[slot]) return false;
        values[slot] = value;
        DIRTY.add(namespace(skill));
        return true;
    }

    /** Puts one skill back to its shipped defaults and saves. */
    public static void reset(Skill skill) {
        Tuning initial = Tuning.initial(skill);
        float[] values = values(skill);
        values[0] = initial.power();
        values[1] = initial.damage();
        values[2] = initial.speed();
        values[3] = initial.width();
        DIRTY.add(namespace(skill));
        // Unlike the setters, a reset is written at once instead of waiting for the next flush.
        flush();
    }

    public static void flush() {
        // Iterates over a copy so that a save cannot change the set mid-loop; every pending
        // namespace is written before the set is cleared.
        for (String namespace : Set.copyOf(DIRTY)) save(namespace);
        DIRTY.clear();
    }

    private static float[] values(Skill skill) {
        // Loading first means saved values are in the map before computeIfAbsent could fill in
        // defaults for the skill.
        load(namespace(skill));
        return VALUES.computeIfAbsent(skill, s -> {
            Tuning initial = Tuning.initial(s);
            return new float[]{initial.power(), initial.damage(), initial.speed(), initial.width()};
        });
    }

    private static String namespace(Skill skill) { return SkillSet.of(skill).namespace(); }

    private static String key(Skill skill) {
        return SkillSet.of(skill).id.getPath() + "." + skill.id();
    }

    private static RimuConfig file(String namespace) {
        // Namespaces without a registered mod fall back to this library's own mod for the file
        // location.
        RimuMod mod = Rimulib.mod(namespace).orElse(Rimulib.self());
        return mod.properties(namespace + "_skills.properties");
    }

    private static void load(String namespace) {
        // add returns false when the namespace was already marked, so each namespace is read at
        // most once.
        if (!LOADED.add(namespace)) return;
        RimuConfig file = file(namespace);
        if (!file.exists()) return;
        for (SkillSet set : SkillSet.all(namespace)) {
            for (Skill skill : set.skills) {
                Power range = skill.power();
                // Skills without a power range keep their default power; their other saved values
                // are still read.
                Tuning initial = Tuning.initial(skill);
                float power = parse(file.getString(key(skill) + "." + skill.powerKey(), null), initial.power());
                float damage = parse(file.getString(key(skill) + ".damage", null), initial.damage());
                float speed = parse(file.getString(key(skill) + ".speed", null), initial.speed());
                Power widths = skill.width();
                // Without a width range, the width is fixed at 1 and any saved width is ignored.
                float width = widths == null ? 1 : widths.snap(
                        parse(file.getString(key(skill) + ".width", null), initial.width()));
                // A saved damage is mapped onto a step of the skill's own ladder.
                float[] steps = Tuning.steps(skill);
                // Every saved value is snapped again, so a hand-edited file cannot put a value off
                // its scale or ladder.
                VALUES.put(skill, new float[]{range == null ? initial.power() : range.snap(power),
                        steps[Tuning.damageStep(skill, damage)], Tuning.SPEED.snap(speed), width});
            }
        }
    }

    /** Parses a saved value; "infinite" is positive infinity, anything unreadable gives the fallback. */
    private static float parse(String value, float fallback) {
        if (value == null) return fallback;
        // Matches the "infinite" that save writes for an infinite damage.
        if (value.trim().equalsIgnoreCase("infinite")) return Float.POSITIVE_INFINITY;
        try {
            float v = Float.parseFloat(value.trim());
            // NaN becomes the fallback, but an infinity that parseFloat accepts is kept.
            return Float.isNaN(v) ? fallback : v;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static void save(String namespace) {
        RimuConfig file = file(namespace);
        // Only skills already in VALUES are written, so untouched skills keep whatever the file
        // already holds.
        for (Map.Entry<Skill, float[]> e : VALUES.entrySet()) {
            Skill skill = e.getKey();
            if (!namespace(skill).equals(namespace)) continue;
            float[] v = e.getValue();
            file.set(key(skill) + "." + skill.powerKey(), String.format(Locale.ROOT, "%s", v[0]));
            // Only damage is written as "infinite"; the other slots use the default float text.
            file.set(key(skill) + ".damage", v[1] == Float.POSITIVE_INFINITY
                    ? "infinite" : String.format(Locale.ROOT, "%s", v[1]));
            file.set(key(skill) + ".speed", String.format(Locale.ROOT, "%s", v[2]));
            if (skill.width() != null) {
                file.set(key(skill) + ".width", String.format(Locale.ROOT, "%s", v[3]));
            }
        }
        file.save();
    }
}
