package cyou.rimuru.rimulib.client.sound;

import cyou.rimuru.rimulib.Rimulib;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Tags sounds with a {@link SoundChannel} and applies its volume.
 */
public final class SoundRouting {
    /** Weak so that finished sounds release their tag. */
    private static final Map<SoundInstance, SoundChannel> TAGS = Collections.synchronizedMap(new WeakHashMap<>());

    private SoundRouting() {
    }

    /** Tags {@code sound} as playing on {@code channel}; returns it for chaining. */
    public static <T extends SoundInstance> T tag(T sound, SoundChannel channel) {
        // MASTER is never stored because every channel's gain already includes it. The sound is
        // returned untagged if either argument is null.
        if (sound != null && channel != null && channel != SoundChannel.MASTER) TAGS.put(sound, channel);
        return sound;
    }

    /**
     * A sound's channel: a tag wins, otherwise RimuLib's own sounds get the UI slider, sounds of
     * other known mods are routed by their source, and {@code null} means the sound is not a mod's.
     */
    public static SoundChannel channel(SoundInstance sound) {
        // A tag is checked first, because a ScoreCue plays on PLAYERS but belongs on MUSIC.
        SoundChannel tagged = TAGS.get(sound);
        if (tagged != null) return tagged;

        String space = sound.getIdentifier().getNamespace();
        if (space.equals("rimulib")) return SoundChannel.UI;
        if (Rimulib.mod(space).isEmpty()) return null;

        return switch (sound.getSource()) {
            case MUSIC, RECORDS -> SoundChannel.MUSIC;
            case UI -> SoundChannel.UI;
            default -> SoundChannel.EFFECTS;
        };
    }

    /** The volume Minecraft should actually play {@code file} at. */
    public static float volume(float file, SoundChannel channel, float unattenuated) {
        // For example, file 1.2, gain 0.4 and unattenuated 0.5 give 1 × 0.4 × 0.5 = 0.2.
        return Mth.clamp(file, 0f, 1f) * channel.gain() * unattenuated;
    }

    /** Makes Minecraft re-apply volumes to playing sounds, so slider changes take effect immediately. */
    public static void refresh() {
        Minecraft mc = Minecraft.getInstance();
        // There is nothing to refresh before the client and its sound manager exist.
        if (mc == null || mc.getSoundManager() == null) return;
        // Refreshing MASTER makes vanilla recompute every category, so all tagged sounds pick up
        // the new gain.
        mc.getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
    }
}
