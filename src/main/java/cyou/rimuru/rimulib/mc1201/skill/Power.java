/*
 * A numeric slider range: clamp keeps values within min and max, position maps a value to a 0 to 1
 * slider place, at maps a place back and snaps it, and step moves to the next distinct snapped
 * value. factor makes the mapping logarithmic; endless reserves the top of the slider for
 * infinity.
 */
package cyou.rimuru.rimulib.mc1201.skill;

public record Power(float min, float max, float initial, boolean factor, float blocks, boolean endless) {

    private static final float BLOCK_STEP = 10f;
    private static final float FINITE_SHARE = 0.9f;

    public Power(float min, float max, float initial, boolean factor, float blocks) {
        this(min, max, initial, factor, blocks, false);
    }

    public float clamp(float value) {
        // NaN falls back to the initial value.
        if (Float.isNaN(value)) return initial;
        if (endless && value == Float.POSITIVE_INFINITY) return value;
        return Math.max(min, Math.min(max, value));
    }

    public float position(float value) {
        float v = clamp(value);
        if (v == Float.POSITIVE_INFINITY) return 1f;
        float p = factor
                ? (float) (Math.log(v / min) / Math.log(max / min))
                : (v - min) / (max - min);
        return endless ? p * FINITE_SHARE : p;
    }

    public float at(float position) {
        float p = Math.max(0f, Math.min(1f, position));
        if (endless) {
            // The top part of the slider past the finite range means infinity.
            if (p > 1f - (1f - FINITE_SHARE) / 2f) return Float.POSITIVE_INFINITY;
            p = Math.min(1f, p / FINITE_SHARE);
        }
        float v = factor
                ? (float) (min * Math.pow(max / min, p))
                : min + (max - min) * p;
        return snap(v);
    }

    public float snap(float value) {
        if (endless && value == Float.POSITIVE_INFINITY) return value;
        float v;
        if (!factor) {
            // Linear values snap to multiples of 10, so 37 becomes 40; log values snap to 0.05
            // below 1, 0.1 below 10 and 0.5 above.
            v = Math.round(value / BLOCK_STEP) * BLOCK_STEP;
        } else if (value < 1f) {
            v = Math.round(value * 20f) / 20f;
        } else if (value < 10f) {
            v = Math.round(value * 10f) / 10f;
        } else {
            v = Math.round(value * 2f) / 2f;
        }
        return clamp(v);
    }

    public float step(float value, int dir) {
        float from = clamp(value);
        float p = position(from);
        // Tries offsets of 1/60 of the slider, up to 40 of them; on the 0.3 to 3 log range, 1.0
        // stepping up gets 1.0 at the first offset and 1.1 at the second.
        for (int i = 1; i <= 40; i++) {
            float next = at(p + dir * i / 60f);
            if (next != from) return next;
        }
        return from;
    }
}
