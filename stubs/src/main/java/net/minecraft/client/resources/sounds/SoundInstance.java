// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** One sound to play: what, under which slider, how loud, how high, where. */
public interface SoundInstance {

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    Identifier getIdentifier();

    /** Picks the sound file for this play; null when no sounds.json names the event. */
    WeighedSoundEvents resolve(SoundManager manager);

    /** The file picked by {@link #resolve}. */
    Sound getSound();

    default boolean canStartSilent() {
        return false;
    }

    default boolean canPlaySound() {
        return true;
    }

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    enum Attenuation {
        NONE, LINEAR
    }
}
