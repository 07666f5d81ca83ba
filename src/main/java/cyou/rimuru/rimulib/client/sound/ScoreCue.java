package cyou.rimuru.rimulib.client.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * A music cue routed to {@link SoundChannel#MUSIC}, with an optional fade-in and a fade-out that
 * stops it once it reaches silence.
 */
public final class ScoreCue extends StretchedSound implements TickableSoundInstance {
    private final float full;
    private float goal;
    private float step;
    private boolean stopped;

    public ScoreCue(float speed, Identifier location, float volume, int fadeTicks, Attenuation attenuation,
                    double x, double y, double z, boolean studio) {
        this(speed, location, volume, 1f, fadeTicks, attenuation, x, y, z, studio);
    }

    /**
     * A cue routed to {@link SoundChannel#MUSIC} at the given pitch, fading in over {@code fadeTicks}
     * when that is positive.
     */
    public ScoreCue(float speed, Identifier location, float volume, float pitch, int fadeTicks, Attenuation attenuation,
                    double x, double y, double z, boolean studio) {
        // Starts at 0 when fading in, so the first tick ramps up from silence. The source stays
        // PLAYERS; the MUSIC tag below is what sets the slider.
        super(speed, location, SoundSource.PLAYERS, fadeTicks > 0 ? 0f : volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, attenuation, x, y, z, studio);
        SoundRouting.tag(this, SoundChannel.MUSIC);
        this.full = volume;
        this.goal = volume;
        // Per-tick ramp, e.g. volume 0.8 over 20 ticks gives 0.04 per tick. With no fade, the
        // volume already equals the goal and tick leaves it unchanged.
        this.step = fadeTicks > 0 ? volume / fadeTicks : 0f;
    }

    /** Ramps the volume down to silence over {@code ticks}, then stops on its own. */
    public void fadeOut(int ticks) {
        goal = 0f;
        // The step is taken from the current volume, e.g. 0.6 over 30 ticks is 0.02 per tick. The
        // floors avoid a zero step and division by zero, so ticks of 0 or less stop the cue on the
        // next tick.
        step = Math.max(volume, 0.001f) / Math.max(ticks, 1);
    }

    @Override
    public void tick() {
        // Moves toward the goal from either side without overshooting it.
        volume = volume < goal ? Math.min(goal, volume + step) : Math.max(goal, volume - step);
        // A cue built with volume 0 also has goal 0, so it stops on its first tick.
        if (goal == 0f && volume <= 0f) stopped = true;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    // a fading cue may start silent and fade up
    @Override
    public boolean canStartSilent() {
        return full > 0f;
    }
}
