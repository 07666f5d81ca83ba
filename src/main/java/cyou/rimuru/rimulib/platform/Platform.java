package cyou.rimuru.rimulib.platform;

import java.nio.file.Path;
import java.util.Optional;

/** Mod-loader facts: install paths and mod registry queries. */
public interface Platform {
    /**
     * Every caller shares the one PlatformImpl.INSTANCE.
     */
    static Platform get() {
        return PlatformImpl.INSTANCE;
    }

    /** The mod loader currently running. */
    String loader();

    Path gameDir();

    Path configDir();

    /**
     * Takes a mod id, the same key modVersion, modName and modOwning use.
     */
    boolean isModLoaded(String id);

    /** The installed version of a loaded mod, empty when it isn't present. */
    Optional<String> modVersion(String id);

    /** The display name of a loaded mod, empty when it isn't present. */
    Optional<String> modName(String id);

    /** The id of the mod that owns {@code clazz}, empty when it isn't a mod class. */
    Optional<String> modOwning(Class<?> clazz);

    boolean isClient();

    boolean isDevelopment();
}
