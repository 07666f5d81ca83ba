// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client;

/** How far the frame is between two game ticks. */
public interface DeltaTracker {

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
