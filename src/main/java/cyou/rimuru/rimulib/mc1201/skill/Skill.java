/*
 * Describes one skill's fixed data; the defaults give no colour picker, no target lock, no power
 * or width range, infinite warning thresholds and both powerSliders and speedSlider true.
 */
package cyou.rimuru.rimulib.mc1201.skill;

public interface Skill {

    String id();

    String tier();

    String title();

    int color();

    default boolean colorPicker() {
        return false;
    }

    int cooldown();

    int duration();

    int defaultKey();

    default boolean locksTarget() {
        return false;
    }

    /**
     * Null means no range: Tuning then uses 1 for power, and the same holds for width().
     */
    default Power power() {
        return null;
    }

    default String powerKey() {
        return "power";
    }

    default float warnAbove() {
        return Float.POSITIVE_INFINITY;
    }

    default Power width() {
        return null;
    }

    default float warnWidthAbove() {
        return Float.POSITIVE_INFINITY;
    }

    default boolean powerSliders() {
        return true;
    }

    default boolean speedSlider() {
        return true;
    }

    default String selectWarning() {
        return null;
    }
}
