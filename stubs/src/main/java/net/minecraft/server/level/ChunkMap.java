// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

/** Loads, generates and saves a level's chunks. */
public class ChunkMap {

    final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    private interface Task {
        CompletableFuture<ChunkAccess> run(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }

    private record Step(ChunkStatus status, Task task) {
    }

    private static final List<Step> STEPS = List.of(
            new Step(ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts),
            new Step(ChunkStatus.STRUCTURE_REFERENCES, ChunkStatusTasks::generateStructureReferences),
            new Step(ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes),
            new Step(ChunkStatus.NOISE, ChunkStatusTasks::buildTerrain),
            new Step(ChunkStatus.FEATURES, ChunkStatusTasks::generateFeatures),
            new Step(ChunkStatus.LIGHT, ChunkStatusTasks::light),
            new Step(ChunkStatus.SPAWN, ChunkStatusTasks::generateSpawn));

    /** Makes a new chunk through every generation step, in order, then makes it a full chunk. */
    LevelChunk generate(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkAccess chunk = new ProtoChunk(pos, level, level.palettedContainerFactory());
        WorldGenContext context = new WorldGenContext(level, level.stem().generator(), level.getChunkSource().getLightEngine(),
                level.getServer());
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(x, z, 0, (cx, cz) -> new GenerationChunkHolder(new ChunkPos(cx, cz)));
        for (Step step : STEPS) {
            chunk = step.task().run(context, new ChunkStep(step.status()), cache, chunk).join();
            if (chunk instanceof ProtoChunk proto && proto.getPersistedStatus().isBefore(step.status())) {
                proto.setPersistedStatus(step.status());
            }
        }
        LevelChunk full = new LevelChunk(level, pos, chunk.getSections());
        chunk.getBlockEntities().values().forEach(full::setBlockEntity);
        full.initializeLightSources();
        return full;
    }

    // Rimulib's ForceDespawn finds this by type: keep it the only Int2ObjectMap field here.
    /** Entities by id, each with the connections of the players that see it. */
    private final it.unimi.dsi.fastutil.ints.Int2ObjectMap<TrackedEntity> entityMap = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();

    /** Starts tracking an entity: every other player in the level sees it, and a player sees all others. */
    void addEntity(net.minecraft.world.entity.Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity);
        for (ServerPlayer player : level.players()) {
            if (player != entity) tracked.seenBy.add(player.connection);
        }
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) other.seenBy.add(player.connection);
        }
        entityMap.put(entity.getId(), tracked);
    }

    /** Stops tracking an entity; the players that saw it are told to forget it. */
    void removeEntity(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) other.seenBy.remove(player.connection);
        }
        TrackedEntity tracked = entityMap.remove(entity.getId());
        if (tracked != null) {
            for (net.minecraft.server.network.ServerPlayerConnection c : java.util.List.copyOf(tracked.seenBy)) {
                tracked.serverEntity.removePairing(c.getPlayer());
            }
        }
    }

    private static final class TrackedEntity {
        final ServerEntity serverEntity;
        final java.util.Set<net.minecraft.server.network.ServerPlayerConnection> seenBy = new java.util.HashSet<>();

        TrackedEntity(net.minecraft.world.entity.Entity entity) {
            this.serverEntity = new ServerEntity(entity);
        }
    }

    /** How far, in chunks, a player sees the chunks around the one they stand in. */
    public static final int VIEW_DISTANCE = 10;

    /** The players in the level whose view takes in the chunk ({@code onlyOnEdge} false: all of them). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> seeing = new java.util.ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            if (Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z())) <= VIEW_DISTANCE) seeing.add(player);
        }
        return seeing;
    }

    /** Completes once pending chunk writes are done (they are written at once here). */
    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }
}
