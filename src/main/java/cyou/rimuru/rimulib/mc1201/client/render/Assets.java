package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shared resource lookup for {@code /assets/<ns>/<path>}. Resolution order:
 *
 * <ol>
 *   <li>the anchor of the mod registered under the namespace;</li>
 *   <li>Rimulib's own classpath;</li>
 *   <li>every other registered mod's anchor, in mod-list order — first hit wins.</li>
 * </ol>
 *
 * <p>Resources are opened on demand and never cached here; closing the stream is up to the caller.</p>
 */
public final class Assets {

    private Assets() {
    }

    /** The opened stream, or null when no source bundles {@code path}. */
    public static InputStream open(String ns, String path) {
        // The leading slash makes each getResourceAsStream lookup absolute, resolved from the
        // classpath root instead of relative to the anchor's package.
        String resource = "/assets/" + ns + "/" + path;
        InputStream in = null;
        RimuMod owner = Rimulib.mod(ns).orElse(null);
        // An unregistered namespace has no owner, so lookup starts at Rimulib's own classpath.
        if (owner != null) {
            in = owner.anchor().getResourceAsStream(resource);
        }
        if (in == null) {
            in = Assets.class.getResourceAsStream(resource);
        }
        if (in == null) {
            for (RimuMod mod : Rimulib.mods()) {
                // The owner was already tried first.
                if (mod == owner) continue;
                in = mod.anchor().getResourceAsStream(resource);
                // Stops at the first hit, so no later stream is opened. The earlier misses
                // returned null and need no closing.
                if (in != null) break;
            }
        }
        return in;
    }

    /** Whether the resource can be opened; the probe stream is closed again. */
    public static boolean exists(String ns, String path) {
        try (InputStream in = open(ns, path)) {
            return in != null;
        } catch (IOException failed) {
            // Only closing can throw here. A failed close reports false even though the resource
            // was opened.
            return false;
        }
    }

    /**
     * Splits an id into {@code {namespace, path}}: {@code ns:path} when the input carries its own
     * namespace, {@code {fallbackNs, input}} otherwise.
     */
    public static String[] split(String mcId, String fallbackNs) {
        int colon = mcId.indexOf(':');
        // Only the first colon splits. Example: "a:b:c" gives {"a", "b:c"}.
        return colon < 0
                ? new String[]{fallbackNs, mcId}
                : new String[]{mcId.substring(0, colon), mcId.substring(colon + 1)};
    }
}
