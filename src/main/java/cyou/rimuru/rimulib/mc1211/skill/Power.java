package cyou.rimuru.rimulib.mc1211.skill;

/** A slider's range, starting value and curve. */
public record Power(float min, float max, float initial, boolean factor, float blocks, boolean endless) {
    public Power(float min, float max, float initial, boolean factor, float blocks) {
        this(min, max, initial, factor, blocks, false);
    }

    /** Rounding step of a linear slider. */
    private static final float BLOCK_STEP = 10f;
    /** Share of an endless slider's track taken by finite values. */
    private static final float FINITE_SHARE = 0.9f;

    /** Keep a requested level inside the curve. */
    public float clamp(float value) {
        if (Float.isNaN(value)) return initial;
        // Infinity passes only on an endless curve; a finite curve clamps it to max.
        if (endless && value == Float.POSITIVE_INFINITY) return value;
        return Math.max(min, Math.min(max, value));
    }

    /** Where a level sits on the curve, 0 at min and 1 at max.
     * A factor slider spaces its clicks evenly in ratio, so equal clicks
     * mean equal multiples instead of tiny steps near min and jumps near max. */
    public float position(float value) {
        float v = clamp(value);
        if (v == Float.POSITIVE_INFINITY) return 1f;
        // A factor curve divides by min, so min must be positive. For example, 1 on a 0.3 to 3
        // curve gives log(3.33)/log(10), about 0.52.
        float p = factor
            ? (float) (Math.log(v / min) / Math.log(max / min))
            : (v - min) / (max - min);
        // An endless slider keeps finite values in 0 to 0.9 of the track; 1 means infinity.
        return endless ? p * FINITE_SHARE : p;
    }

    /** The level at a slider position, the inverse of position(). */
    public float at(float position) {
        float p = Math.max(0f, Math.min(1f, position));
        if (endless) {
            // Positions from 0.9 to 0.95 give max, because p / 0.9 is capped at 1. Anything above
            // 0.95 gives infinity.
            if (p > 0.95f) return Float.POSITIVE_INFINITY;
            p = Math.min(1f, p / FINITE_SHARE);
        }
        float v = factor
            ? (float) (min * Math.pow(max / min, p))
            : min + (max - min) * p;
        return snap(v);
    }

    /** Round to a whole number the eye trusts, then back inside the range. */
    public float snap(float value) {
        if (endless && value == Float.POSITIVE_INFINITY) return value;
        // A linear slider rounds to tens, so 47 becomes 50. A factor slider rounds 0.73 to 0.75,
        // 3.14 to 3.1 and 12.3 to 12.5.
        float v = !factor ? Math.round(value / BLOCK_STEP) * BLOCK_STEP
            : value < 1f ? Math.round(value * 20f) / 20f
            : value < 10f ? Math.round(value * 10f) / 10f
            : Math.round(value * 2f) / 2f;
        return clamp(v);
    }

    /** The next level up or down, dir is -1 or +1. Stays put when no nearby
     * position gives a different level. */
    public float step(float value, int dir) {
        float from = clamp(value);
        float p = position(from);
        // Up to 40 probes of 1/60 each, so the search reaches two thirds of the track before
        // giving up.
        for (int i = 1; i <= 40; i++) {
            float next = at(p + dir * i / 60f);
            if (next != from) return next;
        }
        return from;
    }
}
