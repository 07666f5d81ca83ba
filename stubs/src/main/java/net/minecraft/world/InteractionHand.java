// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
