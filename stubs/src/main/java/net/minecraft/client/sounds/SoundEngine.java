// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Listener;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Plays sounds: keeps every sound it started, the sounds playing and the volume each plays at;
 * the audio device itself is left out.
 */
public class SoundEngine {

    private final SoundManager soundManager;
    private final Options options;
    private boolean loaded;
    private final Listener listener = new Listener();
    private final SoundBufferLibrary soundBuffers;
    private final Map<SoundInstance, Float> instanceToChannel = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<SoundInstance, CompletableFuture<SoundBuffer>> buffers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<SoundInstance> played = Collections.synchronizedList(new ArrayList<>());

    public SoundEngine(SoundManager soundManager, Options options, ResourceProvider resources) {
        this.soundManager = soundManager;
        this.options = options;
        this.soundBuffers = new SoundBufferLibrary(resources);
    }

    /** Opens the audio device (here: only the listener's gain) so sounds can play. */
    public void reload() {
        loadLibrary();
    }

    private void loadLibrary() {
        listener.setGain(options.getSoundSourceVolume(SoundSource.MASTER));
        loaded = true;
    }

    private float getVolume(SoundSource source) {
        return source != null && source != SoundSource.MASTER ? options.getSoundSourceVolume(source) : 1F;
    }

    public void updateCategoryVolume(SoundSource source, float volume) {
        if (!loaded) return;
        if (source == SoundSource.MASTER) {
            listener.setGain(volume);
        } else {
            synchronized (instanceToChannel) {
                instanceToChannel.replaceAll((sound, old) -> calculateVolume(sound));
            }
        }
    }

    private float calculateVolume(SoundInstance sound) {
        return calculateVolume(sound.getVolume(), sound.getSource());
    }

    private float calculateVolume(float volume, SoundSource source) {
        return Mth.clamp(volume * getVolume(source), 0F, 1F);
    }

    public void play(SoundInstance sound) {
        if (!loaded || !sound.canPlaySound()) return;
        WeighedSoundEvents events = sound.resolve(soundManager);
        Sound resolved = sound.getSound();
        if (events == null || resolved == SoundManager.EMPTY_SOUND || resolved == SoundManager.INTENTIONALLY_EMPTY_SOUND) return;
        float volume = calculateVolume(sound.getVolume(), sound.getSource());
        if (volume <= 0F && !sound.canStartSilent()) return;
        played.add(sound);
        instanceToChannel.put(sound, volume);
        if (!resolved.shouldStream()) buffers.put(sound, soundBuffers.getCompleteBuffer(resolved.getPath()));
    }

    public void stop(SoundInstance sound) {
        instanceToChannel.remove(sound);
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    instanceToChannel.remove(sound);
                } else {
                    instanceToChannel.put(sound, calculateVolume(sound));
                }
            }
        }
    }

    /** Stand-in: every sound started, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }

    /** Stand-in: whether the sound plays now. */
    public boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    /** Stand-in: the volume the sound plays at, NaN when it does not play. */
    public float volume(SoundInstance sound) {
        Float volume = instanceToChannel.get(sound);
        return volume == null ? Float.NaN : volume;
    }

    /** Stand-in: the buffer loaded for a sound that was played. */
    public CompletableFuture<SoundBuffer> buffer(SoundInstance sound) {
        return buffers.get(sound);
    }

    /** Stand-in: the listener, whose gain the master slider may set. */
    public Listener listener() {
        return listener;
    }
}
