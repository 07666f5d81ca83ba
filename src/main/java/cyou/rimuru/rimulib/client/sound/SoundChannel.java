package cyou.rimuru.rimulib.client.sound;

import cyou.rimuru.rimulib.Rimulib;

/**
 * A group of sounds the player balances as a unit, with its own volume slider.
 * Every other channel is scaled by {@link #MASTER}.
 */
public enum SoundChannel {
    MASTER("master"),
    MUSIC("music"),
    EFFECTS("effects"),
    UI("ui");

    private final String key;
    /** Lazily read from the config; negative until first read. */
    private float volume = -1f;

    SoundChannel(String key) {
        this.key = key;
    }

    /** The translation key suffix and config key suffix. */
    public String key() {
        return key;
    }

    /** The lang key for this slider's caption. */
    public String caption() {
        return "options.rimulib.sound." + key;
    }

    /** This slider's own value (0–1). */
    public float volume() {
        // The clamp never returns a negative, so the config is read only once.
        if (volume < 0f) volume = clamp(Rimulib.config().getFloat("volume." + key, 1f));
        return volume;
    }

    /** Sets and saves this slider. */
    public void set(double value) {
        float v = clamp((float) value);
        // The comparison also triggers the first read and skips saving when unchanged.
        if (v == volume()) return;
        this.volume = v;
        Rimulib.config().set("volume." + key, v).save();
    }

    /** The factor a track's own volume is scaled by. */
    public float gain() {
        // MASTER is not multiplied by itself. For example, music 0.5 with master 0.8 gives 0.4.
        return this == MASTER ? volume() : volume() * MASTER.volume();
    }

    /** Clamps to 0–1; negative values become 0 and NaN becomes 1. */
    private static float clamp(float v) {
        return v >= 0f ? Math.min(v, 1f) : v < 0f ? 0f : 1f;
    }
}
