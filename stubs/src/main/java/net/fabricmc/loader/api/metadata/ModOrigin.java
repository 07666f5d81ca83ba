// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

/** Where a mod was loaded from. */
@FunctionalInterface
public interface ModOrigin {
    /** The folders or jars the mod was loaded from. */
    List<Path> getPaths();
}
