package cyou.rimuru.rimulib.mc1211.skill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** What the player dialed in before a cast, clamped to the skill's ranges.
 * How to use power/width/speed is on each mod. */
public record Tuning(float power, float damage, float speed, float width) {
    /** The top of the damage ladder, read it as the erasure damage. */
    public static final float INFINITE = Float.POSITIVE_INFINITY;
    /** The damage multipliers on the ladder; the last one erases. */
    public static final float[] DAMAGE_STEPS = {2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 25, 30, 40, 50, 60, 80, 100, 150, 200, 300, 500, 1000, INFINITE};
    /** Same number as INFINITE. */
    public static final float MAX_DAMAGE = INFINITE;
    /** Speed stays a factor slider. */
    public static final Power SPEED = new Power(0.3f, 3f, 1f, true, 0f);

    /**
     * The ladder without erasure; its top is 1000.
     */
    private static final float[] NO_ERASE = Arrays.copyOf(DAMAGE_STEPS, DAMAGE_STEPS.length - 1);
    private static final Map<String, Boolean> FORCE_KILL = new ConcurrentHashMap<>();

    public record Limits(float powerMin, float powerMax, float widthMin, float widthMax,
                         float speedMin, float speedMax, float damageMin, float damageMax, boolean erasure) {
        /** NaN fields inherit the skill's own ranges. */
        public static final Limits NONE = new Limits(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, true);
    }

    public Tuning(float power, float damage, float speed) {
        this(power, damage, speed, 1f);
    }

    /** Whether the namespace's damage ladder ends in erasure. */
    public static void forceKill(String namespace, boolean erases) {
        FORCE_KILL.put(namespace, erases);
    }

    /** The namespace's forceKill toggle. Default true, also for a null namespace. */
    public static boolean forceKill(String namespace) {
        // A skill without a set has a null namespace and so keeps erasure.
        return namespace == null || FORCE_KILL.getOrDefault(namespace, true);
    }

    /** The namespace's damage ladder, with erasure on top when forceKill allows it. */
    public static float[] steps(String namespace) {
        return forceKill(namespace) ? DAMAGE_STEPS : NO_ERASE;
    }

    /** The skill's own ladder, that subset of its namespace's. */
    public static float[] steps(Skill skill) {
        return steps(skill, LIMITS.get(skill));
    }

    public static float[] steps(Skill skill, Limits limits) {
        float[] all = steps(namespaceOf(skill));
        if (limits == null) return all;
        // An unset maximum stops at the last finite step. Infinity is added only through the
        // erasure flag.
        float hi = Float.isNaN(limits.damageMax()) ? DAMAGE_STEPS[DAMAGE_STEPS.length - 2] : limits.damageMax();
        // An unset minimum starts at the ladder's first step, or at the maximum when that is
        // lower; a set one is floored at 0.5.
        float lo = Float.isNaN(limits.damageMin()) ? Math.min(all[0], hi) : Math.max(0.5f, limits.damageMin());
        if (hi < lo) { float swap = lo; lo = hi; hi = swap; }
        // Sets dedupe because the range-ends may be duplicates.
        TreeSet<Float> notches = new TreeSet<>();
        // The range ends become notches even off the ladder. Limits 7 to 45 give 7, 8, 10 … 40,
        // 45, then infinity if erasure is allowed.
        notches.add(lo); notches.add(hi);
        for (float step : all) if (step >= lo && step <= hi) notches.add(step);
        // Erasure stays only if the limits allow it and the namespace's ladder has it.
        boolean erases = limits.erasure() && all[all.length - 1] == INFINITE;
        float[] out = new float[notches.size() + (erases ? 1 : 0)];
        int i = 0;
        for (float step : notches) out[i++] = step;
        if (erases) out[i] = INFINITE;
        return out;
    }

    // Narrowed ranges per skill.
    private static final Map<Skill, Limits> LIMITS = new ConcurrentHashMap<>();

    /** Narrow a skill's ranges; null or NONE removes them. */
    public static void limit(Skill skill, Limits limits) {
        // Record equality compares floats with Float.compare, so all-NaN fields with erasure true
        // count as NONE and are removed.
        if (limits == null || limits.equals(Limits.NONE)) LIMITS.remove(skill);
        else LIMITS.put(skill, limits);
    }

    /** Drops every limit and typed mark. */
    public static void clearLimits() {
        LIMITS.clear();
        TYPED.clear();
    }

    // Skills marked as typed.
    private static final Set<Skill> TYPED = ConcurrentHashMap.newKeySet();

    public static void typed(Skill skill, boolean on) {
        if (on) TYPED.add(skill);
        else TYPED.remove(skill);
    }

    public static boolean typed(Skill skill) {
        return TYPED.contains(skill);
    }

    public static Limits limits(Skill skill) {
        // Returns NONE when unlimited, but the internal lookups use get and pass null, which skips
        // narrowing entirely.
        return LIMITS.getOrDefault(skill, Limits.NONE);
    }

    /** The skill's power range under its limits. */
    public static Power power(Skill skill) {
        return power(skill, LIMITS.get(skill));
    }

    public static Power power(Skill skill, Limits limits) {
        return limits == null ? skill.power() : narrow(skill.power(), limits.powerMin(), limits.powerMax());
    }

    public static Power width(Skill skill) {
        return width(skill, LIMITS.get(skill));
    }

    public static Power width(Skill skill, Limits limits) {
        return limits == null ? skill.width() : narrow(skill.width(), limits.widthMin(), limits.widthMax());
    }

    public static Power speed(Skill skill) {
        return speed(skill, LIMITS.get(skill));
    }

    public static Power speed(Skill skill, Limits limits) {
        // Speed ignores the skill's own ranges; it always narrows the shared SPEED curve.
        return limits == null ? SPEED : narrow(SPEED, limits.speedMin(), limits.speedMax());
    }

    private static Power narrow(Power base, float min, float max) {
        if (base == null) return null;
        float lo = Float.isNaN(min) ? base.min() : min;
        float hi = Float.isNaN(max) ? base.max() : max;
        if (hi < lo) { float swap = lo; lo = hi; hi = swap; }
        // A factor curve needs a positive minimum.
        if (base.factor()) {
            // position() takes log(v / min), so the floor keeps min above zero.
            lo = Math.max(lo, 0.01f);
            hi = Math.max(hi, lo);
        }
        // An unchanged range returns the same base instance.
        if (lo == base.min() && hi == base.max()) return base;
        // A near-empty range is widened so position() never divides by zero. For example, 5 to 5
        // becomes 5 to 5.005.
        if (hi - lo < 0.001f) hi = lo + Math.max(0.001f, lo * 0.001f);
        // An endless curve stays endless only while no maximum limit is set.
        return new Power(lo, hi, Math.max(lo, Math.min(hi, base.initial())), base.factor(),
            base.blocks(), base.endless() && Float.isNaN(max));
    }

    /** The top of the namespace's ladder. */
    public static float maxDamage(String namespace) {
        float[] steps = steps(namespace);
        return steps[steps.length - 1];
    }

    /** The top of the skill's ladder. */
    public static float maxDamage(Skill skill) {
        float[] steps = steps(skill);
        return steps[steps.length - 1];
    }

    private static String namespaceOf(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        return set == null ? null : set.id.getNamespace();
    }

    /** The tuning a skill starts with. */
    public static Tuning initial(Skill skill) {
        Power power = power(skill);
        Power width = width(skill);
        Power speed = speed(skill);
        // Damage starts at the top of the ladder, which is erasure whenever the skill's ladder
        // allows it.
        return new Tuning(
            power == null ? 1 : power.initial(),
            maxDamage(skill),
            speed.clamp(SPEED.initial()),
            width == null ? 1 : width.initial()
        );
    }

    /** This tuning folded into the skill's sliders and damage notches. */
    public Tuning clampFor(Skill skill) {
        return clampFor(skill, LIMITS.get(skill));
    }

    public Tuning clampFor(Skill skill, Limits limits) {
        Power range = power(skill, limits);
        float p = range == null ? 1 : range.clamp(power);
        // Damage below the ladder goes to its first step, above it to its top.
        float[] steps = steps(skill, limits);
        // Damage is only bounded, not snapped: on a 2 to 1000 ladder, 1 becomes 2 and 7 stays 7.
        // NaN fails the comparison and becomes the first step.
        float d = damage >= steps[0] ? Math.min(damage, steps[steps.length - 1]) : steps[0];
        Power widths = width(skill, limits);
        // Without the speed slider, the default speed is used.
        float s = skill.speedSlider() ? speed(skill, limits).clamp(speed) : SPEED.initial();
        return new Tuning(p, d, s, widths == null ? 1 : widths.clamp(width));
    }

    /** Whether this cast asks for erasure. */
    public boolean erases() {
        // Only exact infinity counts; 1000 does not erase.
        return damage == INFINITE;
    }

    /** The index of a damage value on the full ladder, nearest on a log
     * scale. */
    public static int damageStep(float damage) {
        // Always the full ladder, whatever the namespace's forceKill setting.
        return damageStep(DAMAGE_STEPS, damage);
    }

    public static int damageStep(Skill skill, float damage) {
        return damageStep(steps(skill), damage);
    }

    private static int damageStep(float[] steps, float damage) {
        // Anything at or above the top, infinity included, maps to the last index.
        if (damage >= steps[steps.length - 1]) return steps.length - 1;
        int best = 0;
        for (int i = 1; i < steps.length; ++i)
            if (Math.abs(Math.log(steps[i] / damage)) < Math.abs(Math.log(steps[best] / damage))) best = i;
        return best;
    }
}
