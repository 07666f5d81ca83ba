package cyou.rimuru.rimulib.mc1201.client;

import cyou.rimuru.rimulib.mc1201.Rimulib;

/**
 * Photosensitive mode: a setting kept in the config that caps how bright
 * screen flashes get and how fast they rise.
 */
public final class Photosensitive {

    /** The brightest a flash may be. */
    public static final float FLASH_CAP = 0.3f;

    /** How fast a flash may brighten, per second. */
    public static final float FLASH_RISE = 1.2f;

    /** The brightest an afterimage may be. */
    public static final float AFTERIMAGE_CAP = 0.3f;

    /**
     * A cached setting. The loaded flag makes on() read the config only on its first call.
     */
    private static boolean on;
    private static boolean loaded;

    private Photosensitive() {}

    /** Read from the config on first use. */
    public static boolean on() {
        if (!loaded) {
            loaded = true;
            on = Rimulib.config().getBoolean("photosensitive", false);
        }
        return on;
    }

    public static void set(boolean value) {
        // Loads the stored value first, so the comparison is against the config and not the
        // field's default. Setting an unchanged value writes nothing.
        on();
        if (on != value) {
            on = value;
            Rimulib.config().set("photosensitive", value).save();
        }
    }

    /**
     * The brightness to show this frame. {@code wanted} is capped at
     * {@link #FLASH_CAP}; the result rises toward it no faster than
     * {@link #FLASH_RISE} per second and eases down toward it. The frame
     * length is clamped to between 0 and 0.25 seconds.
     *
     * @param wanted  the brightness the data calls for this frame
     * @param shown   the brightness drawn last frame
     * @param seconds this frame's length
     */
    public static float flash(float wanted, float shown, float seconds) {
        float lever = Math.min(wanted, FLASH_CAP);
        // Clamping stops a long frame from jumping. After a 2 s stall the rise is at most 1.2 ×
        // 0.25 = 0.3.
        float dt = Math.max(0f, Math.min(seconds, 0.25f));
        // Example: wanted 0.9, shown 0, dt 0.05 gives lever 0.3 and returns 0.06. Falling covers
        // 3·dt of the gap, at most 75% at dt 0.25.
        if (lever > shown) return Math.min(lever, shown + FLASH_RISE * dt);
        // Falling eases toward the target over a few frames.
        return shown + (lever - shown) * Math.min(1f, 3f * dt);
    }
}
