// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A level's entity files, under {@code <dimension>/entities}. */
public class EntityStorage<T> implements EntityPersistentStorage<T>, PersistentEntitySectionManager.Saving {

    private final Path folder;
    private boolean closed;

    public EntityStorage(Path folder) {
        this.folder = folder;
    }

    @Override
    public void saveAll() {
        try {
            Files.createDirectories(folder);
            // Writes one marker file and no entity data, unlike Minecraft, which writes each
            // chunk's entities to region files.
            Files.writeString(folder.resolve("entities.txt"), "saved\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean closed() {
        return closed;
    }
}
