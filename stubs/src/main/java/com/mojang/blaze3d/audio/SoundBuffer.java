// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** A whole decoded sound. */
public class SoundBuffer {

    private final ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** Stand-in: the samples. */
    public ByteBuffer data() {
        return data;
    }

    /** Stand-in: their format. */
    public AudioFormat format() {
        return format;
    }
}
