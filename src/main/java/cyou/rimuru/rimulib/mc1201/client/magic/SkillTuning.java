package cyou.rimuru.rimulib.mc1201.client.magic;

import cyou.rimuru.rimulib.mc1201.RimuConfig;
import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.skill.Power;
import cyou.rimuru.rimulib.mc1201.skill.Skill;
import cyou.rimuru.rimulib.mc1201.skill.SkillSet;
import cyou.rimuru.rimulib.mc1201.skill.Tuning;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// The player-tunable values of a skill — its [power][#power(Skill)], its
/// [damage][#damage(Skill)], its [speed][#speed(Skill)] and its [width][#width(Skill)] —
/// persisted to a `<namespace>_skills.properties`, one section per skill:
///
/// ```properties
/// echo.deep_echo.radius=18.0
/// echo.deep_echo.damage=6.0
/// echo.deep_echo.speed=1.0
/// ```
///
/// The key is derived from the skill, so a spell's identity travels with it — reorder the
/// book and every setting follows its skill. `infinite` is stored for an infinite damage.
public final class SkillTuning {

	/**
	 * Each skill maps to four slots in the fixed order power, damage, speed, width; of(), the
	 * getters, set() and save() all index by these positions.
	 */
	private static final Map<Skill, float[]> VALUES = new HashMap<>();
	/**
	 * Namespaces whose file has been read once; a namespace is read at most once per run, even
	 * when its file is missing.
	 */
	private static final Set<String> LOADED = new HashSet<>();

	// Namespaces awaiting a disk flush, so a run of changes is written once by flush()
	// instead of on every step.
	private static final Set<String> DIRTY = new HashSet<>();

	private SkillTuning() {
	}

	/// the skill's current tuning — its saved values where the player has set them, otherwise
	/// its initial tuning
	public static Tuning of(Skill skill) {
		float[] v = values(skill);
		return new Tuning(v[0], v[1], v[2], v[3]);
	}

	/// the skill's current power — its saved value, defaulting to its initial one
	public static float power(Skill skill) {
		return values(skill)[0];
	}

	/// the skill's current damage — its saved value, defaulting to its initial one
	public static float damage(Skill skill) {
		return values(skill)[1];
	}

	/// the skill's current speed — its saved value, defaulting to its initial one
	public static float speed(Skill skill) {
		return values(skill)[2];
	}

	/// the skill's current width — its saved value, defaulting to its initial one
	public static float width(Skill skill) {
		return values(skill)[3];
	}

	/// true once this skill's power passes its warning threshold
	public static boolean warns(Skill skill) {
		// The 0.0001 margin keeps a power sitting exactly on the threshold, after float rounding,
		// from warning.
		return skill.power() != null && power(skill) > skill.warnAbove() + 0.0001f;
	}

	/// true once this skill's width passes its warning threshold
	public static boolean warnsWidth(Skill skill) {
		return skill.width() != null && width(skill) > skill.warnWidthAbove() + 0.0001f;
	}

	/// take a speed, snapped to the speed grid, marking its file dirty only on change
	public static boolean setSpeed(Skill skill, float speed) {
		return set(skill, 2, Tuning.SPEED.snap(speed));
	}

	/// take the player's chosen power, snapped to the skill's range, marking its file dirty
	/// only on change
	public static boolean setPower(Skill skill, float power) {
		Power range = skill.power();
		return range != null && set(skill, 0, range.snap(power));
	}

	/// take the player's chosen width, snapped to the skill's width range, marking its file
	/// dirty only on change
	public static boolean setWidth(Skill skill, float width) {
		Power range = skill.width();
		return range != null && set(skill, 3, range.snap(width));
	}

	/// take the player's chosen damage rung (clamped to the skill's own steps), marking its
	/// file dirty only on change
	public static boolean setDamageStep(Skill skill, int step) {
		float[] steps = Tuning.steps(skill);
		// An out-of-range step is clamped to the first or last rung, e.g. step 9 with 4 rungs
		// picks rung 3.
		return set(skill, 1, steps[Math.max(0, Math.min(steps.length - 1, step))]);
	}

	private static boolean set(Skill skill, int slot, float value) {
		float[] values = values(skill);
		// An exact float comparison, so setting a value equal to the stored one leaves the
		// namespace clean and the caller gets false.
		if (value == values[slot]) {
			return false;
		}
		values[slot] = value;
		DIRTY.add(namespace(skill));
		return true;
	}

	/// restore every tuning value to its initial one, in memory and on disk
	public static void reset(Skill skill) {
		Tuning initial = Tuning.initial(skill);
		float[] values = values(skill);
		values[0] = initial.power(); values[1] = initial.damage(); values[2] = initial.speed(); values[3] = initial.width();
		DIRTY.add(namespace(skill));
		// Unlike the setters, a reset is written out at once rather than waiting for the next
		// flush.
		flush();
	}

	/// write every pending change to its namespace's file, once
	public static void flush() {
		// The copy lets save() run over a stable set; the set is cleared only after every
		// namespace has been written.
		for (String namespace : Set.copyOf(DIRTY)) {
			save(namespace);
		}
		DIRTY.clear();
	}

	private static float[] values(Skill skill) {
		// The file must be read before the default is created, or computeIfAbsent would put
		// initial values in first and load() would then replace any player changes already made.
		load(namespace(skill));
		// Only skills never seen in a loaded file get their initial tuning here, so a value read
		// by load() is never overwritten.
		return VALUES.computeIfAbsent(skill, s -> {
			Tuning initial = Tuning.initial(s);
			return new float[] {initial.power(), initial.damage(), initial.speed(), initial.width()};
		});
	}

	private static String namespace(Skill skill) {
		return SkillSet.of(skill).namespace();
	}

	private static String key(Skill skill) {
		return SkillSet.of(skill).id.m_135815_() + "." + skill.id();
	}

	private static RimuConfig file(String namespace) {
		// A namespace with no registered mod of its own writes its file through this library's own
		// mod.
		RimuMod mod = (RimuMod) Rimulib.mod(namespace).orElse(Rimulib.self());
		return mod.properties(namespace + "_skills.properties");
	}

	// the file's values snap onto the slot's own grid
	private static void load(String namespace) {
		// Adding first marks the namespace as loaded even when the file is absent, so a missing
		// file is not probed again on every lookup.
		if (!LOADED.add(namespace)) {
			return;
		}
		RimuConfig file = file(namespace);
		if (!file.exists()) {
			return;
		}
		for (SkillSet set : SkillSet.all(namespace)) {
			for (Skill skill : set.skills) {
				Power range = skill.power();
				// Skills without a power range keep their initial power; their other values are
				// still read from the file.
				Tuning initial = Tuning.initial(skill);
				float power = parse(file.getString(key(skill) + "." + skill.powerKey(), null), initial.power());
				float damage = parse(file.getString(key(skill) + ".damage", null), initial.damage());
				float speed = parse(file.getString(key(skill) + ".speed", null), initial.speed());
				Power widths = skill.width();
				// A skill without a width range always gets 1.0 here, whatever its initial width
				// or the file holds.
				float width = widths == null ? 1.0f
					: widths.snap(parse(file.getString(key(skill) + ".width", null), initial.width()));
				// snap the saved damage back onto the skill's own rungs
				float step = Tuning.steps(skill)[Tuning.damageStep(skill, damage)];
				VALUES.put(skill, new float[] {range == null ? initial.power() : range.snap(power), step, Tuning.SPEED.snap(speed), width});
			}
		}
	}

	private static float parse(String value, float fallback) {
		if (value == null) {
			return fallback;
		}
		// Matches the "infinite" that save() writes for an infinite damage, ignoring case and
		// surrounding spaces.
		if (value.trim().equalsIgnoreCase("infinite")) {
			return Float.POSITIVE_INFINITY;
		}
		try {
			float v = Float.parseFloat(value.trim());
			// NaN falls back too; "Infinity" and "-Infinity" parse and pass through to be snapped
			// by the caller.
			return Float.isNaN(v) ? fallback : v;
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	private static void save(String namespace) {
		RimuConfig file = file(namespace);
		for (Map.Entry<Skill, float[]> e : VALUES.entrySet()) {
			Skill skill = e.getKey();
			if (!namespace(skill).equals(namespace)) {
				continue;
			}
			float[] v = e.getValue();
			file.set(key(skill) + "." + skill.powerKey(), String.format(Locale.ROOT, "%s", Float.valueOf(v[0])));
			// Infinite damage is written as "infinite" so parse() can read it back; other values
			// use Locale.ROOT to keep a dot as the decimal separator.
			file.set(key(skill) + ".damage", v[1] == Float.POSITIVE_INFINITY ? "infinite" : String.format(Locale.ROOT, "%s", Float.valueOf(v[1])));
			file.set(key(skill) + ".speed", String.format(Locale.ROOT, "%s", Float.valueOf(v[2])));
			// only skills with a width range carry a width
			if (skill.width() != null) {
				file.set(key(skill) + ".width", String.format(Locale.ROOT, "%s", Float.valueOf(v[3])));
			}
		}
		file.save();
	}
}
