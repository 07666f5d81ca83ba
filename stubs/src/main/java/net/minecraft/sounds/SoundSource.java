// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.sounds;

/** The volume slider a sound plays under. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI
}
