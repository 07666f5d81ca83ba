/*
 * Static facade over registration and environment queries: connect forwards a mod id and anchor
 * class, optionally with a minimum version string, to Rimulib.register, while version, mods,
 * loader and isLoaded report from Rimulib and the current Platform.
 */
package cyou.rimuru.rimulib.mc1201.api;

import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.platform.Platform;

import java.util.Collection;

public final class RimulibApi {

    private RimulibApi() {}

    public static RimuMod connect(String modId, Class<?> anchor) {
        return Rimulib.register(modId, anchor);
    }

    public static RimuMod connect(String modId, Class<?> anchor, String minimumRimulib) {
        return Rimulib.register(modId, anchor, minimumRimulib);
    }

    /**
     * Returns a fixed literal, kept apart from version(), which is read from Rimulib.
     */
    public static String apiVersion() {
        return "1.3.2";
    }

    public static String version() {
        return Rimulib.version();
    }

    public static String loader() {
        return Platform.get().loader();
    }

    public static boolean isLoaded(String modId) {
        return Platform.get().isModLoaded(modId);
    }

    public static Collection<RimuMod> mods() {
        return Rimulib.mods();
    }
}
