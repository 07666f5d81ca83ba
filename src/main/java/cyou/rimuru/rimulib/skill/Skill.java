package cyou.rimuru.rimulib.skill;

/**
 * One castable skill: its identity plus the contract a hotkey bar stands on.
 */
public interface Skill {
	/** The skill's id within its set. */
	String id();

	String tier();

	String title();

	int color();

	/** Whether the skill's color can be picked; false keeps {@link #color()}. */
	default boolean colorPicker() {
		return false;
	}

	int cooldown();

	int duration();

	/** Default hotkey. */
	int defaultKey();

	/** True when a cast locks onto its target. */
	default boolean locksTarget() {
		return false;
	}

	/** The power axis, null when the skill has none. */
	default Power power() {
		// With null, Tuning.initial and clampFor put a power of 1 in the cast's tuning.
		return null;
	}

	/** The key the chosen power is stored under, "power" by default. */
	default String powerKey() {
		return "power";
	}

	/** Power above which a warning is shown; infinite never triggers. */
	default float warnAbove() {
		return Float.POSITIVE_INFINITY;
	}

	/** The width axis, null when the skill does not carry one. */
	default Power width() {
		// With null, casts carry a width of 1.
		return null;
	}

	/** Width above which a warning is shown; infinite never triggers. */
	default float warnWidthAbove() {
		return Float.POSITIVE_INFINITY;
	}

	/** Whether the tuning window shows the power sliders. */
	default boolean powerSliders() {
		return true;
	}

	/** Whether the tuning window shows the speed slider; when false, casts
	 *  use the default speed. */
	default boolean speedSlider() {
		return true;
	}

	/** A warning shown when the skill is selected, null for none. */
	default String selectWarning() {
		return null;
	}
}
