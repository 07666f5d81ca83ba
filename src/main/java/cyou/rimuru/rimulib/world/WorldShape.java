package cyou.rimuru.rimulib.world;

/**
 * How a level's terrain is laid:
 * <ul>
 *   <li>{@link #NORMAL}: an ordinary world</li>
 *   <li>{@link #INVERTED}: the world turned upside down</li>
 *   <li>{@link #CUSTOM}: a shape laid by a mod's own {@link ChunkShaper}</li>
 * </ul>
 */
public enum WorldShape {
    /**
     * Regen logs a shape by its name, so renaming a constant changes those messages.
     */
    NORMAL,
    INVERTED,
    CUSTOM
}
