package cyou.rimuru.rimulib.client.cinematic;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Corrects a {@link Cutscene}'s sampled pose against the live world each frame.
 * When a cutscene has no rig, the director applies its own clipping instead.
 */
@Environment(EnvType.CLIENT)
public interface CameraRig {

    /** Return the corrected pose; {@code time} is the cutscene-relative tick. */
    CameraPose correct(Cutscene scene, CameraPose pose, float time, float partial);
}
