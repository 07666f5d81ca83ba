/*
 * Swaps a resolved non-streaming sound for its time-stretched copy, so ordinary loading and
 * playback handle it. The constructor forwards every playback setting to the parent and keeps only
 * the speed; resolve runs the parent lookup, then rewrites the chosen sound's location.
 */
package cyou.rimuru.rimulib.client.sound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Plays a Time Stretched buffer in place of its original. */
@Environment(EnvType.CLIENT)
public class StretchedSound extends SimpleSoundInstance {
    /**
     * Playback speed factor; when TimeStretch.applies rejects it, the original sound plays
     * unchanged.
     */
    private final float speed;

    public StretchedSound(
        float speed,
        Identifier location,
        SoundSource category,
        float volume,
        float pitch,
        RandomSource random,
        boolean repeat,
        int repeatDelay,
        SoundInstance.Attenuation attenuation,
        double x,
        double y,
        double z,
        boolean relativeVolume
    ) {
        super(location, category, volume, pitch, random, repeat, repeatDelay, attenuation, x, y, z, relativeVolume);
        this.speed = speed;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        WeighedSoundEvents events = super.resolve(manager);

        // Empty placeholders and streamed sounds keep their original; only static buffers are
        // replaced.
        if (TimeStretch.applies(speed) && sound != null && sound != SoundManager.EMPTY_SOUND
            && sound != SoundManager.INTENTIONALLY_EMPTY_SOUND && !sound.shouldStream()) {
            // The two false flags make the copy non-streaming and not preloaded; volume, pitch,
            // weight and attenuation are carried over.
            sound = new Sound(TimeStretch.location(sound.getLocation(), speed),
                sound.getVolume(), sound.getPitch(), sound.getWeight(),
                sound.getType(), false, false, sound.getAttenuationDistance());
        }

        return events;
    }
}
