// Stand-in for Fabric Loader (not served by any registry here): called members only.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import java.nio.file.Path;
import java.util.List;

/** One loaded mod: its metadata and the class path entry (folder or jar) it was found in. */
public final class ModContainer {

    private final ModMetadata metadata;
    private final Path origin;

    public ModContainer(ModMetadata metadata, Path origin) {
        this.metadata = metadata;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return () -> List.of(origin);
    }
}
