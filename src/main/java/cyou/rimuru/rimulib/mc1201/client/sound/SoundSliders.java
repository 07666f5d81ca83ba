/*
 * Builds one slider row per channel on first request and caches it in an EnumMap, so repeated
 * calls return the same row. The row starts at the channel's saved level; on change it stores the
 * value through SoundChannel.set, then calls SoundRouting.refresh.
 */
package cyou.rimuru.rimulib.mc1201.client.sound;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The slider rows that expose the {@link SoundChannel}s, one cached {@link OptionInstance} per channel.
 */
public final class SoundSliders {

    private static final Map<SoundChannel, OptionInstance<Double>> SLIDERS = new EnumMap<>(SoundChannel.class);

    private SoundSliders() {}

    /** The cached row for a channel, created on first request. */
    public static OptionInstance<Double> get(SoundChannel channel) {
        return SLIDERS.computeIfAbsent(channel, SoundSliders::make);
    }

    private static OptionInstance<Double> make(SoundChannel channel) {
        return new OptionInstance<>(channel.caption(), OptionInstance.m_231498_(),
                (caption, value) -> label(caption, value), OptionInstance.UnitDouble.INSTANCE,
                (double) channel.volume(), value -> {
                    // Saving first means refresh re-applies levels that already include the new
                    // value.
                    channel.set(value);
                    SoundRouting.refresh();
                });
    }

    private static Component label(Component caption, Double value) {
        // Non-zero values show a truncated percent, so 0.456 becomes 45.
        return value == 0.0
                ? CommonComponents.m_130663_(caption, false)
                : Component.m_237110_("options.percent_value", caption, (int) (value * 100));
    }
}
