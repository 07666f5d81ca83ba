package cyou.rimuru.rimulib.mc1211.skill;

/** A spell, described by its metadata. */
public interface Skill {
    /** Stable id, used in art, key and translation names. */
    String id();

    String tier();

    String title();

    int color();

    default boolean colorPicker() { return false; }

    int cooldown();

    int duration();

    // Default key code.
    int defaultKey();

    // Whether casting needs a locked target.
    default boolean locksTarget() { return false; }

    // Range of the power slider, null when the skill has none.
    default Power power() { return null; }

    /** Translation key for the power slider's label. */
    default String powerKey() { return "power"; }

    /** Power above which a warning is shown. */
    default float warnAbove() { return Float.POSITIVE_INFINITY; }

    /** Range of the width slider, null when the skill has none. */
    default Power width() { return null; }

    /** Width above which a warning is shown. */
    default float warnWidthAbove() { return Float.POSITIVE_INFINITY; }

    /** Whether the power sliders are shown. */
    default boolean powerSliders() { return true; }

    /** Warning shown for the skill, null for none. */
    default String selectWarning() { return null; }

    /** Whether the speed slider is shown; without it casts use the default speed. */
    default boolean speedSlider() { return true; }
}
