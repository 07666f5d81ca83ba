package cyou.rimuru.rimulib.skill;

/**
 * The power axis a skill's tuning is cast along. Positions run 0..1; an
 * endless axis gives its finite values the first 0.9 of the range and the
 * endless value the far end. Values are snapped to discrete notches.
 */
public record Power(float min, float max, float initial, boolean factor, float blocks, boolean endless) {
	/** Snap step of a linear axis. */
	private static final float BLOCK_STEP = 10f;
	/** The share of the range an endless axis gives its finite values. */
	private static final float FINITE_SHARE = 0.9f;

	public Power(float min, float max, float initial, boolean factor, float blocks) {
		this(min, max, initial, factor, blocks, false);
	}

	/** Clamps a value into the axis, resetting NaN to the initial value. */
	public float clamp(float value) {
		if (Float.isNaN(value)) {
			return initial;
		}
		// Infinity passes through only on an endless axis; on any other axis it clamps to max.
		if (endless && value == Float.POSITIVE_INFINITY) {
			return value;
		}
		return Math.max(min, Math.min(max, value));
	}

	/** Where a value sits on the axis, 0 at the floor and 1 at the far end. */
	public float position(float value) {
		float v = clamp(value);
		if (v == Float.POSITIVE_INFINITY) {
			return 1f;
		}
		// A factor axis is logarithmic and divides by min, so its min must be above 0. Example:
		// with min 0.3 and max 3, a value of 1 gives log(3.33) / log(10) ≈ 0.52.
		float p = factor
				? (float) (Math.log(v / min) / Math.log(max / min))
				: (v - min) / (max - min);
		return endless ? p * FINITE_SHARE : p;
	}

	/** The snapped value at an axis position — {@link #position} inverted. */
	public float at(float position) {
		float p = Math.max(0f, Math.min(1f, position));
		if (endless) {
			// Positions above 0.95 read as endless. Between 0.9 and 0.95, p / 0.9 is capped at 1,
			// so that band gives the finite top.
			if (p > 0.95f) {
				return Float.POSITIVE_INFINITY;
			}
			p = Math.min(1f, p / FINITE_SHARE);
		}
		float v = factor
				? (float) (min * Math.pow(max / min, p))
				: min + (max - min) * p;
		return snap(v);
	}

	/** The nearest notch for a raw value — linear axes snap to steps of 10,
	 *  factor axes to 0.05 below 1, 0.1 below 10, then 0.5. */
	public float snap(float value) {
		if (endless && value == Float.POSITIVE_INFINITY) {
			return value;
		}
		float v;
		if (!factor) {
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

	/** The next distinct notch past {@code value} in direction {@code dir},
	 *  or {@code value} itself when none is found. */
	public float step(float value, int dir) {
		float from = clamp(value);
		float p = position(from);
		for (int i = 1; i <= 40; i++) {
			// Each try moves 1/60 of the axis, up to 40 tries, because a small move can snap back
			// to the same notch.
			float next = at(p + dir * i / 60f);
			if (next != from) {
				return next;
			}
		}
		return from;
	}
}
