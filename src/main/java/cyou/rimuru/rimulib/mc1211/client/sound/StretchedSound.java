/*
 * Extends the vanilla simple sound. After normal resolution picks a concrete Sound, a speed that
 * TimeStretch.applies accepts swaps that Sound for one located in the stretched folder that
 * TimeStretch.location builds. Volume, pitch, weight, type and attenuation distance carry over,
 * and the weighted event set returned to the caller is left as resolved.
 */
package cyou.rimuru.rimulib.mc1211.client.sound;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A sound instance that, when its speed is not trivial, redirects the resolved
 * non-streamed sound to the time-stretched resource.
 */
public class StretchedSound extends SimpleSoundInstance {
    /**
     * Speed factor, where 1.5 yields a copy two thirds as long, stored under the 150-hundredths
     * folder.
     */
    private final float speed;

    public StretchedSound(float speed, ResourceLocation location, SoundSource source,
            float volume, float pitch, RandomSource random, boolean looping, int delay,
            SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source, volume, pitch, random, looping, delay, attenuation, x, y, z, relative);
        this.speed = speed;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        // super.resolve fills the inherited sound field, which the checks below read and may
        // replace.
        var weights = super.resolve(soundManager);
        // Empty placeholders and streamed sounds keep their resolved Sound, as does a speed too
        // close to 1, and a null sound leaves nothing to swap.
        if (!TimeStretch.applies(speed) || sound == null
                || sound == SoundManager.EMPTY_SOUND
                || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND
                || sound.shouldStream()) {
            return weights;
        }
        // Recreate, never mutate: the resolved Sound instance is immutable.
        // Streamed sounds are left alone.
        sound = new Sound(
                TimeStretch.location(sound.getLocation(), speed),
                sound.getVolume(), sound.getPitch(), sound.getWeight(), sound.getType(),
                false, false, sound.getAttenuationDistance());
        return weights;
    }
}
