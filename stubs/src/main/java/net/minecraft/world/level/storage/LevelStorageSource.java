// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.nio.file.Path;

/** The saves folder; one world in it is opened with {@link #createAccess}. */
public class LevelStorageSource {

    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    /** One world's folder. */
    public static class LevelStorageAccess {

        private final Path levelDirectory;

        LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }

        /** The overworld's folder is the world folder; the nether and end have DIM-1 and DIM1, others dimensions/ns/path. */
        public Path getDimensionPath(ResourceKey<Level> key) {
            if (key == Level.OVERWORLD) return levelDirectory;
            if (key == Level.NETHER) return levelDirectory.resolve("DIM-1");
            if (key == Level.END) return levelDirectory.resolve("DIM1");
            return levelDirectory.resolve("dimensions").resolve(key.identifier().getNamespace()).resolve(key.identifier().getPath());
        }
    }
}
