package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves mod assets: a {@code /assets/<namespace>/<path>} resource from the owning mod's own jar
 * or any other registered mod. Namespace:path ids resolve to {@code /assets/}; an id without a
 * namespace is a path under the default namespace.
 */
public final class Assets {

    private Assets() {}

    /**
     * Opens {@code path} under {@code namespace}, from the owning mod's anchor, then Rimulib's own
     * classpath, then every other registered mod. Returns null if none has it.
     */
    public static InputStream open(String namespace, String path) {
        // For example, ("foo", "textures/a.png") becomes "/assets/foo/textures/a.png".
        String resource = "/assets/" + namespace + "/" + path;
        InputStream in = null;
        // An unknown namespace leaves owner null, so the search starts at Rimulib's classpath.
        RimuMod owner = Rimulib.mod(namespace).orElse(null);
        if (owner != null) {
            in = owner.anchor().getResourceAsStream(resource);
        }
        if (in == null) {
            in = Assets.class.getResourceAsStream(resource);
        }
        if (in == null) {
            for (RimuMod mod : Rimulib.mods()) {
                // The owner's anchor was already tried above.
                if (mod == owner) {
                    continue;
                }
                in = mod.anchor().getResourceAsStream(resource);
                if (in != null) {
                    break;
                }
            }
        }
        // Null when nothing has the resource. The caller owns and must close a non-null stream.
        return in;
    }

    /** True if {@link #open} finds the resource. */
    public static boolean exists(String namespace, String path) {
        // The stream is opened only to test for it and is closed at once. A null resource is
        // allowed in try-with-resources.
        try (InputStream in = open(namespace, path)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Splits a {@code namespace:path} id into {namespace, path}, defaulting the namespace. */
    public static String[] split(String id, String defaultNamespace) {
        // Only the first colon splits. "foo:a/b" gives {"foo", "a/b"}, and "a/b" gives
        // {defaultNamespace, "a/b"}.
        int colon = id.indexOf(':');
        return colon < 0
                ? new String[] {defaultNamespace, id}
                : new String[] {id.substring(0, colon), id.substring(colon + 1)};
    }
}
