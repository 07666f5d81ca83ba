package cyou.rimuru.rimulib.mc1201.client.api;

import cyou.rimuru.rimulib.mc1201.client.sound.SoundChannel;
import cyou.rimuru.rimulib.mc1201.client.sound.SoundRouting;

import net.minecraft.client.resources.sounds.SoundInstance;

/** The sound client API: tags sounds with the channel that sets their volume. */
public final class SoundApi {

    private SoundApi() {}

    /** Tags a sound for the music channel. */
    public static <T extends SoundInstance> T music(T sound) {
        // Returns what SoundRouting.tag returns, typed as the caller's own subclass, so tagging
        // can be used inline.
        return SoundRouting.tag(sound, SoundChannel.MUSIC);
    }

    /** Tags a sound for the effects channel. */
    public static <T extends SoundInstance> T effects(T sound) {
        return SoundRouting.tag(sound, SoundChannel.EFFECTS);
    }

    /** Tags a sound for the UI channel. */
    public static <T extends SoundInstance> T ui(T sound) {
        return SoundRouting.tag(sound, SoundChannel.UI);
    }

    /** Tags a sound for the given channel. */
    public static <T extends SoundInstance> T on(SoundChannel channel, T sound) {
        return SoundRouting.tag(sound, channel);
    }

    /** The channel a sound is tagged with. */
    public static SoundChannel channel(SoundInstance sound) {
        return SoundRouting.channel(sound);
    }

    /** The channel's current gain. */
    public static float volume(SoundChannel channel) {
        // The gain is read from the channel on each call, not cached here.
        return channel.gain();
    }
}
