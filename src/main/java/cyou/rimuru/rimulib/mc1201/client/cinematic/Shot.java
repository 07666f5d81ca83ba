package cyou.rimuru.rimulib.mc1201.client.cinematic;

/**
 * One shot: a path from {@code start} to {@code end} ticks, entered with a
 * {@code blendIn}-tick blend from the previous camera. A shot without a
 * blend is a hard cut.
 */
public record Shot(int start, int end, int blendIn, Shot.Path path)
{

    /**
     * A hard cut: a shot with no blend-in.
     *
     * @param start start
     * @param end end
     * @param path path
     * @return cut
     */
    public static Shot cut(int start, int end, Path path)
    {
        // Zero blend-in means the previous camera is dropped at once.
        return new Shot(start, end, 0, path);
    }

    /**
     * A shot blending in over {@code blendIn} ticks.
     *
     * @param start start
     * @param end end
     * @param blendIn blendIn
     * @param path path
     * @return sweep
     */
    public static Shot sweep(int start, int end, int blendIn, Path path)
    {
        return new Shot(start, end, blendIn, path);
    }

    /**
     * Called per frame with the owning subject; progress is the shot's fraction and partialTick
     * the frame's interpolation between ticks.
     */
    @FunctionalInterface
    public interface Path
    {
        CameraPose pose(Subject subject, float progress, float partialTick);
    }
}
