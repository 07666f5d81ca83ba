// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** Movement intent read from the movement keys. */
public class KeyboardInput extends ClientInput {

    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float forward = axis(keyPresses.forward(), keyPresses.backward());
        float left = axis(keyPresses.left(), keyPresses.right());
        moveVector = new Vec2(left, forward);
    }

    private static float axis(boolean positive, boolean negative) {
        return positive == negative ? 0F : positive ? 1F : -1F;
    }
}
