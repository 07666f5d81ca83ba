package cyou.rimuru.rimulib.mc1201.client.sound;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Routes sounds into the player's own mixer. Every sound plays on a vanilla {@link SoundSource}; this tags sounds with the
 * {@link SoundChannel} they belong to, and turns that channel's slider into the sound's volume through {@link #volume}.
 */
public final class SoundRouting {

    /**
     * Weak keys let an entry go once its sound is no longer referenced elsewhere. The synchronized
     * wrapper keeps concurrent tag and lookup calls from corrupting the map.
     */
    private static final Map<SoundInstance, SoundChannel> TAGS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SoundRouting() {}

    /** Tags {@code sound}'s channel, returning it for chaining; {@link SoundChannel#MASTER} is never stored. */
    public static <T extends SoundInstance> T tag(T sound, SoundChannel channel) {
        // A Master tag is dropped, so the sound falls back to namespace and source routing.
        if (sound != null && channel != null && channel != SoundChannel.MASTER) {
            TAGS.put(sound, channel);
        }
        return sound;
    }

    /**
     * The channel a sound plays on: its tagged channel if any, the UI channel for this library's own sounds, a channel derived from its
     * {@link SoundSource} for other mods' sounds, and {@code null} for sounds from outside any mod.
     */
    public static SoundChannel channel(SoundInstance sound) {
        SoundChannel tagged = TAGS.get(sound);
        if (tagged != null) {
            return tagged;
        }
        String space = sound.m_7904_().m_135827_();
        if (space.equals("rimulib")) {
            return SoundChannel.UI;
        }
        // Only a namespace unknown to Rimulib.mod yields null. Callers must check for it, because
        // volume() dereferences the channel.
        if (Rimulib.mod(space).isEmpty()) {
            return null;
        }
        return switch (sound.m_8070_()) {
            case MUSIC, RECORDS -> SoundChannel.MUSIC;
            // The Master source maps to UI, because the Master channel only scales other channels
            // and is never a destination.
            case MASTER -> SoundChannel.UI;
            default -> SoundChannel.EFFECTS;
        };
    }

    /** A sound's actual volume: its own, clamped, times its channel's gain, times the duck factor. */
    public static float volume(float volume, SoundChannel channel, float duck) {
        // Own volume 1.2 clamps to 1. With music gain 0.4 and duck 0.5 the result is 0.2.
        return Mth.m_14036_(volume, 0f, 1f) * channel.gain() * duck;
    }

    /** Re-applies the records source volume so the sound engine picks up changed channel levels. */
    public static void refresh() {
        Minecraft minecraft = Minecraft.m_91087_();
        // There is nothing to refresh before the client or its sound manager exists.
        if (minecraft == null || minecraft.m_91106_() == null) {
            return;
        }
        // This writes the records level back unchanged. The write is what makes the engine
        // recompute volumes with the new channel gains.
        minecraft.m_91106_().m_120358_(SoundSource.RECORDS,
                minecraft.f_91066_.m_92147_(SoundSource.RECORDS));
    }
}
