/*
 * Fades a music-tagged sound by moving f_119573_ a fixed step per m_7788_ call toward goal, never
 * passing it; when goal is zero and f_119573_ hits zero, m_7801_ turns true. Construction aims
 * goal at the full volume and starts the superclass at 0 for a fade-in; fadeOut retargets goal to
 * zero.
 */
package cyou.rimuru.rimulib.mc1201.client.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** A stretched music cue that owns its fade: {@link #fadeOut(int)} glides it silent over a chosen number of ticks and then it stops itself. */
public final class ScoreCue extends StretchedSound implements TickableSoundInstance {

    private final float full;
    private float goal;
    private float step;
    private boolean stopped;

    public ScoreCue(float speed, ResourceLocation sound, float volume, int fadeInTicks,
            Attenuation attenuation, double x, double y, double z, boolean relative) {
        this(speed, sound, volume, 1.0f, fadeInTicks, attenuation, x, y, z, relative);
    }

    public ScoreCue(float speed, ResourceLocation sound, float volume, float pitch, int fadeInTicks,
            Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(speed, sound, SoundSource.PLAYERS, fadeInTicks > 0 ? 0f : volume, pitch, SoundInstance.m_235150_(), false, 0,
                attenuation, x, y, z, relative);
        SoundRouting.tag(this, SoundChannel.MUSIC);
        this.full = volume;
        this.goal = volume;
        // Example: volume 0.8 over 20 fade-in ticks gives a step of 0.04, so 20 ticks climb from 0
        // to 0.8.
        this.step = fadeInTicks > 0 ? volume / fadeInTicks : 0f;
    }

    /** Glides the cue silent over {@code ticks} ticks, then stops it. */
    public void fadeOut(int ticks) {
        this.goal = 0f;
        // The floors of 0.001 and one tick keep step positive; for example, 0.6 over 30 ticks
        // drops 0.02 per tick.
        this.step = Math.max(f_119573_, 0.001f) / Math.max(ticks, 1);
    }

    @Override
    public void m_7788_() {
        f_119573_ = f_119573_ < goal ? Math.min(goal, f_119573_ + step) : Math.max(goal, f_119573_ - step);
        // Requiring goal to be zero keeps a fade-in that starts from 0 from stopping at once.
        if (goal == 0f && f_119573_ <= 0f) {
            stopped = true;
        }
    }

    @Override
    public boolean m_7801_() {
        return stopped;
    }

    @Override
    public boolean m_7784_() {
        return full > 0f;
    }
}
