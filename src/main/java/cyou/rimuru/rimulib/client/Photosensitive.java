package cyou.rimuru.rimulib.client;

import cyou.rimuru.rimulib.Rimulib;

/**
 * The photosensitivity setting, stored in {@link cyou.rimuru.rimulib.Rimulib#config()}, and the
 * flash limiting that goes with it.
 */
public final class Photosensitive {

    /** Strongest flash opacity {@link #flash} will return. */
    public static final float FLASH_CAP = 0.30F;
    /** How fast a flash may come up, per second. */
    public static final float FLASH_RISE = 1.20F;
    /** Strongest afterimage opacity. */
    public static final float AFTERIMAGE_CAP = 0.30F;

    /**
     * Set only by on() and set(); on() reads the config at most once per run, on the first call.
     */
    private static boolean on;
    private static boolean loaded;

    private Photosensitive() {}

    /** Whether photosensitive mode is on; read from the config the first time it is asked. Off by default. */
    public static boolean on() {
        if (!loaded) {
            loaded = true;
            on = Rimulib.config().getBoolean("photosensitive", false);
        }
        return on;
    }

    /** Set the mode and save the config when it changes. */
    public static void set(boolean value) {
        // Loads first, so the comparison is against the stored value and a later on() cannot
        // reread the config over the new one.
        on();
        if (on != value) {
            on = value;
            Rimulib.config().set("photosensitive", value).save();
        }
    }

    /**
     * The flash opacity to actually draw this frame: {@code wanted}, held to {@link #FLASH_CAP}.
     * Rises towards it at {@link #FLASH_RISE} per second and eases down towards it, with
     * {@code seconds} clamped to a quarter second.
     */
    public static float flash(float wanted, float shown, float seconds) {
        float target = Math.min(wanted, FLASH_CAP);
        // Held to 0 to 0.25 s, so a long stall cannot jump the flash and a negative step cannot
        // run it backwards.
        float dt = Math.max(0F, Math.min(seconds, 0.25F));
        if (target > shown) {
            return Math.min(target, shown + FLASH_RISE * dt);
        }
        // Easing down covers 3 × dt of the gap per call: shown 0.30, target 0, dt 0.1 gives 0.30 −
        // 0.30 × 0.3 = 0.21. Rising from 0 at the same dt gives min(0.30, 0.12) = 0.12.
        return shown + (target - shown) * Math.min(1F, 3F * dt);
    }
}
