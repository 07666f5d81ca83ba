package cyou.rimuru.rimulib.mc1201.platform;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Knows the loader, where the game stands, and which mods are around.
 */
public interface Platform {

    /**
     * A single shared instance; every caller sees the same platform.
     */
    static Platform get() {
        return PlatformImpl.INSTANCE;
    }

    /** Which loader is running. */
    String loader();

    /**
     * The root directory of the running game.
     */
    Path gameDir();

    Path configDir();

    /**
     * Keyed by mod id.
     */
    boolean isModLoaded(String modId);

    /**
     * Empty when the mod is not loaded.
     */
    Optional<String> modVersion(String modId);

    Optional<String> modName(String modId);

    /** The mod that owns this class, if any. */
    Optional<String> modOwning(Class<?> type);

    boolean isClient();

    boolean isDevelopment();
}
