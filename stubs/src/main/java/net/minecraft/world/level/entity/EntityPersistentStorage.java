// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import java.io.IOException;

/** Where a level's entities are written. */
public interface EntityPersistentStorage<T> extends AutoCloseable {

    @Override
    void close() throws IOException;
}
