// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.player;

/** The movement keys held this tick. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift,
                    boolean sprint) {

    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
