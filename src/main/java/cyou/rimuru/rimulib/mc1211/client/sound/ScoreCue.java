/*
 * Holds a time-stretched sound in the players category whose volume is moved toward a goal by a
 * fixed step on each tick. Built with a fade-in, it starts at zero and climbs to its full volume.
 * After fadeOut the goal becomes zero, and once the volume reaches it the cue reports itself
 * stopped.
 */
package cyou.rimuru.rimulib.mc1211.client.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * A tickable, time-stretched cue that can fade in, fade out on request, and stops
 * once it has faded out.
 */
public final class ScoreCue extends StretchedSound implements TickableSoundInstance {
    private final float full;
    private float goal;
    private float step;
    private boolean stopped;

    public ScoreCue(float speed, ResourceLocation location, float volume, int fadeInTicks,
            Attenuation attenuation, double x, double y, double z, boolean relative) {
        this(speed, location, volume, 1F, fadeInTicks, attenuation, x, y, z, relative);
    }

    public ScoreCue(float speed, ResourceLocation location, float volume, float pitch,
            int fadeInTicks, Attenuation attenuation, double x, double y, double z,
            boolean relative) {
        super(speed, location, SoundSource.PLAYERS, fadeInTicks > 0 ? 0 : volume, pitch,
                SoundInstance.createUnseededRandom(), false, 0, attenuation, x, y, z, relative);
        full = volume;
        goal = volume;
        // Per-tick fade-in step: volume 1 over 20 ticks gives 0.05 and reaches full volume on the
        // 20th tick. With no fade-in the step stays 0, since the volume already equals the goal.
        step = fadeInTicks > 0 ? volume / fadeInTicks : 0;
    }

    public void fadeOut(int ticks) {
        goal = 0;
        // The step comes from the current volume, so a fade started partway through a fade-in
        // still takes the given number of ticks, and zero or negative ticks count as 1. Example:
        // volume 0.5 over 10 ticks gives 0.05 per tick.
        step = Math.max(volume, 0.001F) / Math.max(ticks, 1);
    }

    @Override
    public void tick() {
        volume = volume < goal ? Math.min(goal, volume + step) : Math.max(goal, volume - step);
        // A cue built with zero volume and no fade-in meets this condition on its first tick.
        if (goal == 0 && volume <= 0) {
            stopped = true;
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /** Lets the cue start at zero volume while fading in, unless its full volume is zero. */
    @Override
    public boolean canStartSilent() {
        return full > 0;
    }
}
