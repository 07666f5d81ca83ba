// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

/** The files of one sound event, picked by weight. */
public class WeighedSoundEvents {

    private final List<Sound> list = new ArrayList<>();

    public void addSound(Sound sound) {
        list.add(sound);
    }

    public Sound getSound(RandomSource random) {
        if (list.isEmpty()) return SoundManager.EMPTY_SOUND;
        int total = 0;
        for (Sound sound : list) total += sound.getWeight();
        int pick = random.nextInt(Math.max(total, 1));
        for (Sound sound : list) {
            pick -= sound.getWeight();
            if (pick < 0) return sound;
        }
        return list.getFirst();
    }
}
