package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;

import java.io.IOException;
import java.io.InputStream;

public final class Assets {
    private Assets() {}

    /** Resolves one jar-relative path: the owning mod's anchor first, then this library's own assets, then every other mod (the shared-asset fallback). */
    public static InputStream open(String namespace, String path) {
        // Example: "foo" and "textures/a.png" give "/assets/foo/textures/a.png". The leading slash
        // makes getResourceAsStream resolve from the jar root, not the class's package.
        String full = "/assets/" + namespace + "/" + path;
        InputStream stream = null;
        RimuMod mod = Rimulib.mod(namespace).orElse(null);
        if (mod != null) {
            stream = mod.anchor().getResourceAsStream(full);
        }
        if (stream == null) {
            stream = Assets.class.getResourceAsStream(full);
        }
        if (stream == null) {
            for (RimuMod other : Rimulib.mods()) {
                // Skips the owning mod, which was already tried. The first match in Rimulib.mods()
                // order wins.
                if (other != mod && (stream = other.anchor().getResourceAsStream(full)) != null) {
                    break;
                }
            }
        }
        // Null when no source has the file; otherwise the caller must close the stream.
        return stream;
    }

    /** Raw-byte existence probe -- for files not loaded as textures. */
    public static boolean exists(String namespace, String path) {
        // The stream is opened only to test for it and closed at once.
        try (InputStream stream = open(namespace, path)) {
            return stream != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Splits a resource id into namespace and path, falling back to the namespace when none is given. */
    public static String[] split(String id, String fallback) {
        int colon = id.indexOf(':');
        // Splits at the first colon: "a:b:c" gives ["a", "b:c"], and "x" gives [fallback, "x"].
        return colon < 0 ? new String[]{fallback, id} : new String[]{id.substring(0, colon), id.substring(colon + 1)};
    }
}
