// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A level's chunks. */
public class ServerChunkCache implements AutoCloseable {

    public final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Path folder;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, Path folder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.folder = folder;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The loaded chunk, or null. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** The chunk, generated through every step first when {@code create} and it is not loaded. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk == null && create) {
            chunk = chunkMap.generate(x, z);
            chunks.put(ChunkPos.pack(x, z), chunk);
        }
        return chunk;
    }

    /** The loaded chunks. */
    public Iterable<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    /** Writes the loaded chunks under {@code <dimension>/region}. */
    public void save(boolean flush) {
        try {
            Files.createDirectories(folder.resolve("region"));
            Files.writeString(folder.resolve("region").resolve("chunks.txt"), "saved\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        this.save(true);
    }
}
