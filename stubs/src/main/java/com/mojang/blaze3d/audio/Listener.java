// Stand-in for Minecraft (not served by any registry here): called members only.
package com.mojang.blaze3d.audio;

/** Where sounds are heard from, and the overall gain. */
public class Listener {

    private float gain = 1F;

    public void setGain(float gain) {
        this.gain = gain;
    }

    public float getGain() {
        return gain;
    }
}
