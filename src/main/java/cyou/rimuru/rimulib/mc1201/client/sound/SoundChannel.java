package cyou.rimuru.rimulib.mc1201.client.sound;

import cyou.rimuru.rimulib.mc1201.Rimulib;

/**
 * The user's mixer. {@link #MASTER} scales every channel; the music, effect and UI channels scale only their own.
 */
public enum SoundChannel {
    MASTER("master"),
    MUSIC("music"),
    EFFECTS("effects"),
    UI("ui");

    private final String key;

    /** The stored level, lazily read on first use and live-updated with the slider; {@code -1} means not yet read. */
    private float volume = -1f;

    SoundChannel(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** The slider caption's translation key. */
    public String caption() {
        return "options.rimulib.sound." + key;
    }

    /** The saved level in {@code [0, 1]}. */
    public float volume() {
        // -1 works as the "not read" marker because clamp never returns a negative value.
        if (volume < 0f) {
            volume = clamp(Rimulib.config().getFloat("volume." + key, 1.0f));
        }
        return volume;
    }

    /** Sets and persists the level, live; a no-op when it would not change. */
    public void set(double value) {
        float v = clamp((float) value);
        // Calling volume() loads the stored level before comparing, so an unchanged value never
        // rewrites the config.
        if (v != volume()) {
            this.volume = v;
            Rimulib.config().set("volume." + key, v).save();
        }
    }

    /** The combined gain this channel contributes: its own volume alone, or scaled by Master's. */
    public float gain() {
        // Music at 0.5 with Master at 0.8 gives 0.4. Master is not squared.
        return this == MASTER ? volume() : volume() * MASTER.volume();
    }

    private static float clamp(float v) {
        // NaN fails both comparisons and becomes 1, full volume.
        return v >= 0f ? Math.min(v, 1f) : (v < 0f ? 0f : 1f);
    }
}
