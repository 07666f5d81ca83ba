/*
 * Builds one vanilla slider per sound channel on first request and caches it. Moving a slider
 * saves the value through the channel, then asks the sound manager to re-apply volumes so sounds
 * already playing change at once.
 */
package cyou.rimuru.rimulib.client.sound;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The sound sliders, as vanilla {@link OptionInstance}s. */
public final class SoundSliders {
    private static final Map<SoundChannel, OptionInstance<Double>> SLIDERS = new EnumMap<>(SoundChannel.class);

    private SoundSliders() {
    }

    /** The slider for {@code channel}, built once and reused. */
    public static OptionInstance<Double> get(SoundChannel channel) {
        return SLIDERS.computeIfAbsent(channel, SoundSliders::make);
    }

    private static OptionInstance<Double> make(SoundChannel channel) {
        return new OptionInstance<>(
                channel.caption(),
                OptionInstance.noTooltip(),
                SoundSliders::label,
                OptionInstance.UnitDouble.INSTANCE,
                (double) channel.volume(),
                value -> {
                    channel.set(value);
                    // Runs after the save so that re-applied volumes read the new gain.
                    SoundRouting.refresh();
                });
    }

    private static Component label(Component caption, Double value) {
        // Zero shows the off status instead of a percentage; other values truncate, so 0.999 shows
        // 99.
        if (value == 0d) return CommonComponents.optionStatus(caption, false);
        return Component.translatable("options.percent_value", caption, (int) (value * 100));
    }
}
