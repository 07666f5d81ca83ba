package cyou.rimuru.rimulib.client.sound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/** Plays a Time Stretched buffer in place of its original. */
@Environment(EnvType.CLIENT)
public class StretchedSound extends class_1109 {
    private final float speed;

    public StretchedSound(
        float speed,
        class_2960 location,
        class_3419 category,
        float volume,
        float pitch,
        class_5819 random,
        boolean repeat,
        int repeatDelay,
        class_1113.class_1114 attenuation,
        double x,
        double y,
        double z,
        boolean relativeVolume
    ) {
        super(location, category, volume, pitch, random, repeat, repeatDelay, attenuation, x, y, z, relativeVolume);
        this.speed = speed;
    }

    @Override
    public class_1146 method_4783(class_1144 manager) {
        // The sound must be resolved by the superclass first; the swap reads the picked variant.
        class_1146 events = super.method_4783(manager);

        // Empty, missing and streamed sounds keep their original; only static sounds are swapped
        // for a stretched copy.
        if (TimeStretch.applies(speed) && field_5444 != null && field_5444 != class_1144.field_5592
            && field_5444 != class_1144.field_42936 && !field_5444.method_4769()) {
            // Rebuilt as non-streaming with preload off, so the stretched buffer is produced on
            // demand by the loader rather than streamed.
            field_5444 = new class_1111(TimeStretch.location(field_5444.method_4767(), speed).toString(),
                field_5444.method_4771(), field_5444.method_4772(), field_5444.method_4894(),
                field_5444.method_4768(), false, false, field_5444.method_4770());
        }

        return events;
    }
}
