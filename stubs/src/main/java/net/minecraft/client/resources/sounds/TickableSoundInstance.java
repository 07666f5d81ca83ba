// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.resources.sounds;

/** A sound that updates itself every client tick while it plays. */
public interface TickableSoundInstance extends SoundInstance {

    boolean isStopped();

    void tick();
}
