package cyou.rimuru.rimulib.mc1211.client.cinematic;

/**
 * One camera move within a cutscene, from {@code start} to {@code end} in ticks, optionally blended in from the
 * previous shot over {@code blendIn} ticks.
 */
public record Shot(int start, int end, int blendIn, Shot.Path path) {

    /** A shot with no blend from the previous one. */
    public static Shot cut(int start, int end, Shot.Path path) {
        // A blend of 0 makes the shot start at its own pose with no lerp.
        return new Shot(start, end, 0, path);
    }

    /** A shot that blends in from where the previous one ended. */
    public static Shot sweep(int start, int end, int smooth, Shot.Path path) {
        // Blends over smooth ticks from the previous shot's end pose, eased by smoothstep.
        return new Shot(start, end, smooth, path);
    }

    /**
     * Where the camera is at eased progress {@code k} in [0,1] through the shot.
     */
    @FunctionalInterface
    public interface Path {

        /**
         * k has already been eased with easeInOut, so a path should not ease it again.
         */
        CameraPose pose(Subject subject, float partial, float k);

    }

}
