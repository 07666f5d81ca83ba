package cyou.rimuru.rimulib.client.cinematic;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One camera move inside a {@link Cutscene}: its tick span, how long to
 *  blend in from the previous shot, and a {@link Path} sampled each frame
 *  with the eased progress. */
@Environment(EnvType.CLIENT)
public record Shot(int start, int end, int blendIn, Path path) {

    /** A shot with no blend-in. */
    public static Shot cut(int start, int end, Path path) {
        // blendIn 0 makes Cutscene.pose skip blending, so the camera jumps to this shot.
        return new Shot(start, end, 0, path);
    }

    /** A shot blending in from the previous shot's last pose over {@code blendIn} ticks. */
    public static Shot sweep(int start, int end, int blendIn, Path path) {
        return new Shot(start, end, blendIn, path);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Path {
        /**
         * eased is the shot's progress after easeInOut, in 0..1; partial is the frame's partial
         * tick.
         */
        CameraPose pose(Subject subject, float partial, float eased);
    }
}
