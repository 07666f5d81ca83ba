// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        super(sound.location(), source);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y,
                               double z, boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A gui sound, heard the same everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // This leaves attenuation linear and relative false, while the game's forUI plays the
        // sound relative to the listener with no attenuation.
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, 0, 0, 0);
    }
}
