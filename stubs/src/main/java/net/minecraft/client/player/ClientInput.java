// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The player's movement intent. */
public class ClientInput {

    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    public void tick() {
    }

    public Vec2 getMoveVector() {
        return moveVector;
    }
}
