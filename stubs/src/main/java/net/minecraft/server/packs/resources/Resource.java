// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file. */
@FunctionalInterface
public interface Resource {

    InputStream open() throws IOException;
}
