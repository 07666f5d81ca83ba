package cyou.rimuru.rimulib.client.api;

import cyou.rimuru.rimulib.client.sound.SoundChannel;
import cyou.rimuru.rimulib.client.sound.SoundRouting;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Routing of sounds into the library's sound channels, whose volumes govern them.
 */
@SuppressWarnings("unused")
public final class SoundApi {

    private SoundApi() {}

    /** Route an already constructed sound into the music channel. Returns it, so construction stays one expression. */
    public static <T extends SoundInstance> T music(T sound) {
        // The routing goes by the instance, so a sound tagged here and later looked up through
        // channel() reports MUSIC.
        return SoundRouting.tag(sound, SoundChannel.MUSIC);
    }

    public static <T extends SoundInstance> T effects(T sound) {
        return SoundRouting.tag(sound, SoundChannel.EFFECTS);
    }

    public static <T extends SoundInstance> T ui(T sound) {
        return SoundRouting.tag(sound, SoundChannel.UI);
    }

    /**
     * The general form of music, effects and ui, for any channel.
     */
    public static <T extends SoundInstance> T on(SoundChannel channel, T sound) {
        return SoundRouting.tag(sound, channel);
    }

    /** The channel a sound was routed into. */
    public static SoundChannel channel(SoundInstance sound) {
        return SoundRouting.channel(sound);
    }

    /** Current gain for a channel. */
    public static float volume(SoundChannel channel) {
        // Read live from the channel on each call, not cached.
        return channel.gain();
    }
}
