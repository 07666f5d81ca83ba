package cyou.rimuru.rimulib.skill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One skill's tuning as cast. The damage axis is a ladder of discrete
 * notches, finite notches plus the endless notch {@link #INFINITE}.
 *
 * @param power  value on the skill's power axis
 * @param damage a damage notch, one of the skill's {@link #steps(Skill) steps}
 * @param speed  value on the speed axis
 * @param width  value on the skill's width axis
 */
public record Tuning(float power, float damage, float speed, float width) {
	/** The endless damage notch — the ladder's terminal. */
	public static final float INFINITE = Float.POSITIVE_INFINITY;

	/** Discrete stops of the damage axis: finite notches plus the endless
	 *  notch. A per-namespace {@linkplain #forceKill kill policy} can strip
	 *  the endless notch; read the effective ladder through {@link #steps(String)}. */
	public static final float[] DAMAGE_STEPS = {2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 25, 30, 40, 50, 60, 80, 100, 150,
			200, 300, 500, 1000, INFINITE};
	/**
	 * The full ladder without its last notch, so it tops out at 1000.
	 */
	private static final float[] NO_ERASE = Arrays.copyOf(DAMAGE_STEPS, DAMAGE_STEPS.length - 1);

	/** Per-namespace erasure policy; namespaces never registered may erase. */
	private static final Map<String, Boolean> FORCE_KILL = new ConcurrentHashMap<>();

	/**
	 * Allows or strips a namespace's endless notch. {@code true} allows
	 * {@link #INFINITE}; {@code false} tops the ladder out at the
	 * {@code 1000} notch. Default, for any namespace never registered, is
	 * {@code true}.
	 *
	 * @param namespace the mod namespace
	 * @param erases    {@code true} to allow {@link #INFINITE}, {@code false} to strip it
	 */
	public static void forceKill(String namespace, boolean erases) {
		FORCE_KILL.put(namespace, erases);
	}

	/**
	 * A namespace's erasure policy ({@link #forceKill}). Defaults {@code true}.
	 *
	 * @param namespace the mod namespace the skills belong to
	 * @return the effective policy — {@code true} for a {@code null} namespace
	 */
	public static boolean forceKill(String namespace) {
		// A null namespace, from a skill without a set, always keeps the endless notch.
		return namespace == null || FORCE_KILL.getOrDefault(namespace, true);
	}

	/**
	 * The effective damage ladder for a namespace: {@link #DAMAGE_STEPS}
	 * when it may erase, otherwise the same ladder without {@link #INFINITE}.
	 *
	 * @param namespace the mod namespace the skills belong to
	 * @return the ascending notch ladder
	 */
	public static float[] steps(String namespace) {
		return forceKill(namespace) ? DAMAGE_STEPS : NO_ERASE;
	}

	/**
	 * A skill's effective damage ladder — its namespace's policy, then the
	 * skill's own {@linkplain #limit range limits}.
	 *
	 * @param skill the skill being handled
	 * @return the ascending notch ladder this skill can reach
	 */
	public static float[] steps(Skill skill) {
		return steps(skill, LIMITS.get(skill));
	}

	public static float[] steps(Skill skill, Limits limits) {
		float[] all = steps(namespaceOf(skill));
		if (limits == null) {
			return all;
		}
		// An absent min starts at the ladder's bottom, 2, or at the max when that sits lower, and
		// a set min is floored at 0.5. An absent max stops at 1000, not at the endless notch.
		float hi = Float.isNaN(limits.damageMax()) ? FINITE_TOP : limits.damageMax();
		float lo = Float.isNaN(limits.damageMin()) ? Math.min(all[0], hi) : Math.max(DAMAGE_MIN, limits.damageMin());
		// Reversed bounds are swapped rather than rejected.
		if (hi < lo) {
			float swap = lo;
			lo = hi;
			hi = swap;
		}
		// Ladder notches inside the range, plus the range's own bounds.
		TreeSet<Float> notches = new TreeSet<>();
		// The bounds join even when they sit off the ladder. Example: min 7 and max 45 give 7, 8,
		// 10, 12, 15, 20, 25, 30, 40, 45, then INFINITE when erasure is allowed. The TreeSet sorts
		// and drops duplicates.
		notches.add(lo);
		notches.add(hi);
		for (float step : all) {
			if (step >= lo && step <= hi) {
				notches.add(step);
			}
		}
		// The endless notch survives only when the namespace ladder has it
		// and the limits allow erasure.
		boolean erases = limits.erasure() && all[all.length - 1] == Float.POSITIVE_INFINITY;
		float[] out = new float[notches.size() + (erases ? 1 : 0)];
		int i = 0;
		for (float step : notches) {
			out[i++] = step;
		}
		if (erases) {
			out[i] = Float.POSITIVE_INFINITY;
		}
		return out;
	}

	/**
	 * A skill's value ranges and allowances. {@code NaN} for an absent bound
	 * reads the skill's own declaration.
	 *
	 * @param powerMin   lowest power accepted
	 * @param powerMax   highest power accepted
	 * @param widthMin   lowest width accepted
	 * @param widthMax   highest width accepted
	 * @param speedMin   lowest speed accepted
	 * @param speedMax   highest speed accepted
	 * @param damageMin  lowest damage accepted
	 * @param damageMax  highest finite damage accepted
	 * @param erasure    {@code false} strips the endless notch for this skill —
	 *                   the namespace {@link #forceKill} policy still applies on top
	 */
	public record Limits(float powerMin, float powerMax, float widthMin, float widthMax,
			float speedMin, float speedMax, float damageMin, float damageMax, boolean erasure) {
		/** No limits — the skill's own ranges apply. */
		public static final Limits NONE = new Limits(
				Float.NaN, Float.NaN, Float.NaN, Float.NaN,
				Float.NaN, Float.NaN, Float.NaN, Float.NaN, true);
	}

	/** A tuning with the default width of 1. */
	public Tuning(float power, float damage, float speed) {
		this(power, damage, speed, 1f);
	}

	public static final float MAX_DAMAGE = INFINITE;
	/** The lowest damage a limit can set. */
	private static final float DAMAGE_MIN = 0.5f;
	/** The top of the finite ladder, used when a limit sets no damage maximum. */
	private static final float FINITE_TOP = 1000f;

	/** The default speed axis: 0.3 to 3, starting at 1. */
	public static final Power SPEED = new Power(0.3f, 3f, 1f, true, 0f);

	/** Recorded limits, keyed per skill. */
	private static final Map<Skill, Limits> LIMITS = new ConcurrentHashMap<>();

	/**
	 * Records a skill's value ranges and allowances. {@code null} or
	 * {@link Limits#NONE} clears them.
	 *
	 * @param skill  the skill to limit
	 * @param limits the value ranges and allowances, {@code null} to clear
	 */
	public static void limit(Skill skill, Limits limits) {
		// Record equality compares float components as Float.compare does, so NaN equals NaN. A
		// limits value equal to NONE therefore clears the entry instead of being stored.
		if (limits == null || limits.equals(Limits.NONE)) {
			LIMITS.remove(skill);
		} else {
			LIMITS.put(skill, limits);
		}
	}

	/** Drops every recorded limit and every typed flag. */
	public static void clearLimits() {
		LIMITS.clear();
		// Typed flags are cleared together with the limits.
		TYPED.clear();
	}

	/** Skills flagged through {@link #typed(Skill, boolean)}. */
	private static final Set<Skill> TYPED = ConcurrentHashMap.newKeySet();

	/** Sets or clears a skill's typed flag. */
	public static void typed(Skill skill, boolean on) {
		if (on) {
			TYPED.add(skill);
		} else {
			TYPED.remove(skill);
		}
	}

	/** Whether the skill is flagged typed ({@link #typed(Skill, boolean)}). */
	public static boolean typed(Skill skill) {
		return TYPED.contains(skill);
	}

	/** The recorded limits for a skill — {@link Limits#NONE} when none. */
	public static Limits limits(Skill skill) {
		return LIMITS.getOrDefault(skill, Limits.NONE);
	}

	/** A skill's power axis, narrowed by its recorded limits. {@code null}
	 *  still means no power axis. */
	public static Power power(Skill skill) {
		return power(skill, LIMITS.get(skill));
	}

	/** The power axis narrowed by explicit limits (or the skill's own). */
	public static Power power(Skill skill, Limits limits) {
		// Null limits return the skill's own axis. Limits with both bounds NaN also give it back
		// unchanged, through narrow.
		return limits == null ? skill.power() : narrow(skill.power(), limits.powerMin(), limits.powerMax());
	}

	/** A skill's width axis, narrowed by its recorded limits. {@code null} still means none. */
	public static Power width(Skill skill) {
		return width(skill, LIMITS.get(skill));
	}

	/** The width axis narrowed by explicit limits (or the skill's own). */
	public static Power width(Skill skill, Limits limits) {
		return limits == null ? skill.width() : narrow(skill.width(), limits.widthMin(), limits.widthMax());
	}

	/** A skill's speed axis: {@link #SPEED}, narrowed by its recorded limits. */
	public static Power speed(Skill skill) {
		return speed(skill, LIMITS.get(skill));
	}

	/** The speed axis narrowed by explicit limits (or {@link #SPEED}). */
	public static Power speed(Skill skill, Limits limits) {
		return limits == null ? SPEED : narrow(SPEED, limits.speedMin(), limits.speedMax());
	}

	/** Narrows {@code base} to the given bounds; {@code NaN} bounds keep the
	 *  base's. The initial value is clamped into the new range. */
	private static Power narrow(Power base, float min, float max) {
		if (base == null) {
			return null;
		}
		float lo = Float.isNaN(min) ? base.min() : min;
		float hi = Float.isNaN(max) ? base.max() : max;
		if (hi < lo) {
			float swap = lo;
			lo = hi;
			hi = swap;
		}
		if (base.factor()) {
			// The floor is 0.01 because a factor axis divides by min in position(); hi is raised
			// to match.
			lo = Math.max(lo, 0.01f);
			hi = Math.max(hi, lo);
		}
		if (lo == base.min() && hi == base.max()) {
			return base; // An unchanged range still carries the base's endless notch.
		}
		// A zero-width range would divide by zero in position(). Example: 5..5 becomes 5..5.005.
		if (hi - lo < 0.001f) {
			hi = lo + Math.max(0.001f, lo * 0.001f);
		}
		return new Power(lo, hi, Math.max(lo, Math.min(hi, base.initial())),
				base.factor(), base.blocks(), base.endless() && Float.isNaN(max));
	}

	/**
	 * A namespace's highest reachable damage notch under its current policy.
	 *
	 * @param namespace the mod namespace the skills belong to
	 * @return the top damage notch — {@link #INFINITE} when the policy erases
	 */
	public static float maxDamage(String namespace) {
		float[] steps = steps(namespace);
		return steps[steps.length - 1];
	}

	/**
	 * A skill's highest reachable damage notch under its namespace policy and
	 * the skill's own {@linkplain #limit limits}.
	 *
	 * @param skill the skill being handled
	 * @return the top of the effective ladder
	 */
	public static float maxDamage(Skill skill) {
		float[] steps = steps(skill);
		return steps[steps.length - 1];
	}

	/** The owning set's namespace, null for a skill without a set. */
	private static String namespaceOf(Skill skill) {
		SkillSet set = SkillSet.of(skill);
		return set == null ? null : set.id.getNamespace();
	}

	/**
	 * A skill's initial tuning: each axis's initial value, damage at the top
	 * of the effective ladder, and the default speed clamped into range.
	 *
	 * @param skill the skill
	 * @return its initial tuning
	 */
	public static Tuning initial(Skill skill) {
		Power power = power(skill);
		Power width = width(skill);
		Power speed = speed(skill);
		return new Tuning(
				power == null ? 1f : power.initial(),
				maxDamage(skill),
				speed.clamp(SPEED.initial()),
				width == null ? 1f : width.initial());
	}

	/**
	 * Clamps this tuning into a skill's current ranges. Absent axes get the
	 * neutral default of 1.
	 *
	 * @param skill the skill this tuning is about to cast
	 * @return a copy with every axis inside its range
	 */
	public Tuning clampFor(Skill skill) {
		return clampFor(skill, LIMITS.get(skill));
	}

	public Tuning clampFor(Skill skill, Limits limits) {
		Power range = power(skill, limits);
		float p = range == null ? 1f : range.clamp(power);
		float[] steps = steps(skill, limits);
		// Damage is clamped, not snapped, so 7 on the full ladder stays 7. NaN fails the
		// comparison and falls to the bottom notch.
		float d = damage >= steps[0]
				? Math.min(damage, steps[steps.length - 1])
				: steps[0];
		Power widths = width(skill, limits);
		// A skill without a speed slider always casts at the default speed.
		float sp = skill.speedSlider()
				? speed(skill, limits).clamp(speed)
				: SPEED.initial();
		return new Tuning(p, d, sp, widths == null ? 1f : widths.clamp(width));
	}

	/** True when this tuning carries the endless damage notch. */
	public boolean erases() {
		return damage == INFINITE;
	}

	/** The index of the nearest notch of {@link #DAMAGE_STEPS} for {@code damage}. */
	public static int damageStep(float damage) {
		// Uses the full ladder, ignoring namespace policy and limits.
		return damageStep(DAMAGE_STEPS, damage);
	}

	/** {@link #damageStep} over a skill's own {@linkplain #steps(Skill) ladder}. */
	public static int damageStep(Skill skill, float damage) {
		return damageStep(steps(skill), damage);
	}

	private static int damageStep(float[] steps, float damage) {
		// At or past the top snaps to the ladder's own top.
		if (damage >= steps[steps.length - 1]) {
			return steps.length - 1;
		}
		int best = 0;
		for (int i = 1; i < steps.length; i++) {
			// Log distance: notches are ratios, not sums.
			if (Math.abs(Math.log(steps[i] / damage)) < Math.abs(Math.log(steps[best] / damage))) {
				best = i;
			}
		}
		return best;
	}
}
