// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk loaded into a level. */
public class LevelChunk extends ChunkAccess {

    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    /** {@code sections} null makes empty ones. */
    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        super(pos, level, level.palettedContainerFactory(), sections);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
