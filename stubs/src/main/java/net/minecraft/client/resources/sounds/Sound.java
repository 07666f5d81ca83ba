// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file of a sound event, as sounds.json lists it. */
public class Sound {

    private final Identifier location;
    /**
     * Volume and pitch are plain fixed floats here, while the game's Sound holds sampled values
     * that are drawn anew for each play.
     */
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(Identifier location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload,
                 int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public Identifier getLocation() {
        return location;
    }

    /** The file: {@code sounds/<location>.ogg}. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public boolean shouldPreload() {
        return preload;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
