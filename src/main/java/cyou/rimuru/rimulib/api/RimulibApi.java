package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.platform.Platform;

import java.util.Collection;

/**
 * Rimulib API facade. Consuming mods reference these classes; the
 * implementation behind them stays internal.
 *
 * <p>Nothing here imports loader-specific types.
 */
public final class RimulibApi {

    /**
     * Private so the class cannot be instantiated; it only groups static calls.
     */
    private RimulibApi() {
        // no instances; static facade only
    }

    /**
     * Registers a consuming mod with the library.
     *
     * @param modId the consumer's mod id
     * @param anchor a class of the consuming mod
     * @return the handle for this consumer
     */
    public static RimuMod connect(String modId, Class<?> anchor) {
        return Rimulib.register(modId, anchor);
    }

    /** Registers a consuming mod that needs at least the {@code minimum} library version. */
    public static RimuMod connect(String modId, Class<?> anchor, String minimum) {
        // The minimum version is compared inside Rimulib.register.
        return Rimulib.register(modId, anchor, minimum);
    }

    /** Version of this API surface. */
    public static String apiVersion() {
        // This is a fixed string for the facade. It can differ from version(), which reports the
        // implementation behind it.
        return "1.3.2";
    }

    /** Version of the library implementation behind the facade. */
    public static String version() {
        return Rimulib.version();
    }

    /** Name of the mod loader in use. */
    public static String loader() {
        return Platform.get().loader();
    }

    /** True if a mod with this id is loaded. */
    public static boolean isLoaded(String modId) {
        // This asks the platform layer, so it covers any mod and not just registered consumers.
        return Platform.get().isModLoaded(modId);
    }

    /** Registered consumers. */
    public static Collection<RimuMod> mods() {
        return Rimulib.mods();
    }
}
