/*
 * Holds one cast's settings and the per-skill rules that bound them. Damage is picked from a
 * ladder of steps whose last entry, infinity, means erasure; that entry is dropped for namespaces
 * that turn erasure off. Power, width and speed come from Power ranges. Limits registered per
 * skill narrow those ranges and the ladder, and initial, clampFor and damageStep read them through
 * the static lookups, so limit or clearLimits only affects calls made after it.
 */
package cyou.rimuru.rimulib.mc1201.skill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public record Tuning(float power, float damage, float speed, float width) {

    public Tuning(float power, float damage, float speed) {
        this(power, damage, speed, 1f);
    }

    public static final float INFINITE = Float.POSITIVE_INFINITY;
    /**
     * Ascending damage ladder; the final INFINITE entry is the value erases() tests for.
     */
    public static final float[] DAMAGE_STEPS = {
            2f, 3f, 4f, 5f, 6f, 8f, 10f, 12f, 15f, 20f, 25f, 30f, 40f, 50f, 60f, 80f, 100f, 150f, 200f, 300f, 500f,
            1000f, INFINITE};

    public static final float MAX_DAMAGE = Float.POSITIVE_INFINITY;

    public static final Power SPEED = new Power(0.3f, 3f, 1f, true, 0f);

    /**
     * The same ladder without its INFINITE top, used where erasure is off.
     */
    private static final float[] NO_ERASE = Arrays.copyOf(DAMAGE_STEPS, DAMAGE_STEPS.length - 1);

    private static final Map<String, Boolean> FORCE_KILL = new ConcurrentHashMap<>();

    public static void forceKill(String namespace, boolean erases) {
        FORCE_KILL.put(namespace, erases);
    }

    public static boolean forceKill(String namespace) {
        // Namespaces never set, and the null namespace of a skill outside any set, allow erasure.
        return namespace == null || FORCE_KILL.getOrDefault(namespace, true);
    }

    public static float[] steps(String namespace) {
        return forceKill(namespace) ? DAMAGE_STEPS : NO_ERASE;
    }

    public static float[] steps(Skill skill) {
        // A skill without registered limits gets null here, which returns the ladder unnarrowed;
        // power, width and speed look up limits the same way.
        return steps(skill, LIMITS.get(skill));
    }

    public static float[] steps(Skill skill, Limits limits) {
        float[] all = steps(namespaceOf(skill));
        if (limits == null) return all;
        // An unset minimum uses the first step, or the maximum when that is lower, and an unset
        // maximum uses 1000. A set minimum is raised to at least 0.5. For example, limits 7 to 45
        // give 7, 8, 10, 12, 15, 20, 25, 30, 40, 45.
        float hi = Float.isNaN(limits.damageMax()) ? FINITE_TOP : limits.damageMax();
        float lo = Float.isNaN(limits.damageMin()) ? Math.min(all[0], hi) : Math.max(0.5f, limits.damageMin());
        if (hi < lo) {
            float swap = lo;
            lo = hi;
            hi = swap;
        }
        // A sorted set places the bounds among the steps and drops a bound that equals a step.
        TreeSet<Float> notches = new TreeSet<>();
        notches.add(lo);
        notches.add(hi);
        for (float step : all) {
            if (step >= lo && step <= hi) notches.add(step);
        }
        // Erasure is appended only when the limits allow it and the namespace ladder ends in
        // INFINITE.
        boolean erases = limits.erasure() && all[all.length - 1] == INFINITE;
        float[] out = new float[notches.size() + (erases ? 1 : 0)];
        int i = 0;
        for (float step : notches) out[i++] = step;
        if (erases) out[i] = INFINITE;
        return out;
    }

    private static final float FINITE_TOP = 1000f;

    public record Limits(float powerMin, float powerMax,
                         float widthMin, float widthMax,
                         float speedMin, float speedMax,
                         float damageMin, float damageMax,
                         boolean erasure) {
        /**
         * NaN marks an unset bound. Record equality compares float parts with Float.compare, so
         * NaN matches NaN and any all-NaN Limits with erasure on equals NONE, which lets limit
         * drop the entry.
         */
        public static final Limits NONE = new Limits(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN,
                Float.NaN, Float.NaN, true);
    }

    /**
     * Only skills given limits other than NONE have an entry.
     */
    private static final Map<Skill, Limits> LIMITS = new ConcurrentHashMap<>();

    public static void limit(Skill skill, Limits limits) {
        if (limits == null || limits.equals(Limits.NONE)) LIMITS.remove(skill);
        else LIMITS.put(skill, limits);
    }

    public static void clearLimits() {
        LIMITS.clear();
        TYPED.clear();
    }

    private static final Set<Skill> TYPED = ConcurrentHashMap.newKeySet();

    public static void typed(Skill skill, boolean on) {
        if (on) TYPED.add(skill);
        else TYPED.remove(skill);
    }

    public static boolean typed(Skill skill) {
        return TYPED.contains(skill);
    }

    public static Limits limits(Skill skill) {
        return LIMITS.getOrDefault(skill, Limits.NONE);
    }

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
        return limits == null ? SPEED : narrow(SPEED, limits.speedMin(), limits.speedMax());
    }

    private static Power narrow(Power base, float min, float max) {
        if (base == null) return null;
        // An unset bound keeps the base range's bound.
        float lo = Float.isNaN(min) ? base.min() : min;
        float hi = Float.isNaN(max) ? base.max() : max;
        if (hi < lo) {
            float swap = lo;
            lo = hi;
            hi = swap;
        }
        if (base.factor()) {
            // Log ranges need a positive minimum, so lo is raised to at least 0.01 and hi kept no
            // lower than lo.
            lo = Math.max(lo, 0.01f);
            hi = Math.max(hi, lo);
        }
        // No new record is made when neither bound changes.
        if (lo == base.min() && hi == base.max()) return base;
        // A range collapsed to one value is widened, so 2 to 2 becomes 2 to 2.002, keeping max
        // above min for the division in position.
        if (hi - lo < 0.001f) hi = lo + Math.max(0.001f, lo * 0.001f);
        // endless survives only while the maximum is unset, so setting a maximum removes the
        // infinite top of the slider.
        return new Power(lo, hi, Math.max(lo, Math.min(hi, base.initial())),
                base.factor(), base.blocks(), base.endless() && Float.isNaN(max));
    }

    public static float maxDamage(String namespace) {
        float[] steps = steps(namespace);
        // The top step, which is INFINITE unless erasure is off or limited away.
        return steps[steps.length - 1];
    }

    public static float maxDamage(Skill skill) {
        float[] steps = steps(skill);
        return steps[steps.length - 1];
    }

    private static String namespaceOf(Skill skill) {
        SkillSet set = SkillSet.of(skill);
        return set == null ? null : set.id.m_135827_();
    }

    public static Tuning initial(Skill skill) {
        Power power = power(skill);
        Power width = width(skill);
        Power speed = speed(skill);
        // Power and width start at their range's initial value, or 1 when the skill has none;
        // damage starts at the highest allowed step; speed is 1 clamped into the skill's speed
        // limits.
        return new Tuning(power == null ? 1f : power.initial(), maxDamage(skill),
                speed.clamp(SPEED.initial()), width == null ? 1f : width.initial());
    }

    public Tuning clampFor(Skill skill) {
        return clampFor(skill, LIMITS.get(skill));
    }

    public Tuning clampFor(Skill skill, Limits limits) {
        Power range = power(skill, limits);
        float p = range == null ? 1f : range.clamp(power);
        float[] steps = steps(skill, limits);
        // Damage below the first step, or NaN, becomes the first step, and damage above the last
        // becomes the last; values between steps are kept as given.
        float d = damage >= steps[0] ? Math.min(damage, steps[steps.length - 1]) : steps[0];
        Power widths = width(skill, limits);
        // Skills without a speed slider always get speed 1.
        float sp = skill.speedSlider() ? speed(skill, limits).clamp(speed) : SPEED.initial();
        return new Tuning(p, d, sp, widths == null ? 1f : widths.clamp(width));
    }

    public boolean erases() {
        return damage == INFINITE;
    }

    public static int damageStep(float damage) {
        return damageStep(DAMAGE_STEPS, damage);
    }

    public static int damageStep(Skill skill, float damage) {
        return damageStep(steps(skill), damage);
    }

    private static int damageStep(float[] steps, float damage) {
        // Anything at or above the top step, INFINITE included, maps to the last index.
        if (damage >= steps[steps.length - 1]) return steps.length - 1;
        int best = 0;
        for (int i = 1; i < steps.length; i++) {
            // Nearest by ratio, not difference: 7 lies between 6 and 8 and picks 8, since 8/7 is
            // nearer 1 than 6/7. Ties keep the lower index, and zero or negative damage yields
            // index 0 because the comparison never holds.
            if (Math.abs(Math.log(steps[i] / damage)) < Math.abs(Math.log(steps[best] / damage))) best = i;
        }
        return best;
    }
}
