// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.LevelCallback;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.UUID;

/** A dimension's world on the server, with its chunks, entities and players. */
public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final LevelStem stem;
    private final ServerLevelData levelData;
    private final long seed;
    private final List<CustomSpawner> customSpawners;
    private final boolean tickTime;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager;
    final EntityTickList entityTickList = new EntityTickList();
    private final WorldBorder worldBorder = new WorldBorder();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final EnderDragonFight dragonFight;
    private final StructureManager structureManager = new StructureManager(this);
    private final net.minecraft.world.level.NaturalSpawner.SpawnState spawnState = new net.minecraft.world.level.NaturalSpawner.SpawnState();
    private final Set<Long> structureStartsKnown = new HashSet<>();

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storage,
            ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean isDebug, long seed,
            List<CustomSpawner> customSpawners, boolean tickTime) {
        super(dimension, server.registryAccess());
        this.server = server;
        this.stem = stem;
        this.levelData = levelData;
        this.seed = seed;
        this.customSpawners = customSpawners;
        this.tickTime = tickTime;
        Path folder = storage.getDimensionPath(dimension);
        this.chunkSource = new ServerChunkCache(this, folder);
        this.entityManager = new PersistentEntitySectionManager<>(Entity.class, new EntityCallbacks(), new EntityStorage<>(folder.resolve("entities")));
        // The end's fight is read from the server's data storage as the level opens.
        this.dragonFight = dimension == Level.END ? server.getDataStorage().computeIfAbsent(EnderDragonFight.TYPE) : null;
    }

    /** The chunk, generated if it is not loaded. */
    @Override
    public LevelChunk getChunk(int x, int z) {
        return (LevelChunk) chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Writes straight into the chunk, with no neighbour updates and no notice to clients. The
        // game's method instead calls setBlock with flag 3, which updates neighbours and sends the
        // change to players.
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    /** What natural spawning has done in this level. */
    public net.minecraft.world.level.NaturalSpawner.SpawnState spawnState() {
        return spawnState;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** Told when a chunk's structure starts are known. */
    public void onStructureStartsAvailable(ChunkAccess chunk) {
        synchronized (structureStartsKnown) {
            structureStartsKnown.add(chunk.getPos().pack());
        }
    }

    public boolean structureStartsKnown(ChunkAccess chunk) {
        synchronized (structureStartsKnown) {
            return structureStartsKnown.contains(chunk.getPos().pack());
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    public long getSeed() {
        return seed;
    }

    public LevelStem stem() {
        return stem;
    }

    /** The debug world type is not made here. */
    public boolean isDebug() {
        // Always false, whatever isDebug was passed to the constructor. The game's level reports
        // the flag it was built with.
        return false;
    }

    @Override
    public int getMinY() {
        return stem.type().value().minY();
    }

    @Override
    public int getHeight() {
        return stem.type().value().height();
    }

    /** One tick of this level: its custom spawners, then its entities. */
    public void tick(BooleanSupplier haveTime) {
        // Custom spawners are always told that enemies may spawn. The game passes a flag taken
        // from the difficulty and game rules.
        tickCustomSpawners(true);
        for (LevelChunk chunk : chunkSource.loadedChunks()) {
            net.minecraft.world.level.NaturalSpawner.spawnForChunk(this, chunk, spawnState, true, true, false);
        }
        entityTickList.forEach(entity -> {
            if (!entity.isRemoved()) entity.tick();
        });
    }

    // ---- entities ----

    /** Adds an entity new to the level; false when its UUID is already known here. */
    public boolean addFreshEntity(Entity entity) {
        return entityManager.addNewEntity(entity);
    }

    /** Places a player that joins the level. */
    public void addNewPlayer(ServerPlayer player) {
        entityManager.addNewEntity(player);
    }

    @Override
    public Entity getEntity(int id) {
        Entity found = entityManager.getEntity(id);
        if (found != null) return found;
        for (Entity entity : entityManager.getAllEntities()) {
            if (entity instanceof EnderDragon dragon) {
                for (EnderDragonPart part : dragon.getSubEntities()) if (part.getId() == id) return part;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        return entityManager.getEntity(uuid);
    }

    /** Entities (dragon parts included) whose box meets {@code box}, other than {@code except}, that pass the filter. */
    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entityManager.getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) out.add(entity);
            if (entity instanceof EnderDragon dragon) {
                for (EnderDragonPart part : dragon.getSubEntities()) {
                    if (part != except && part.getBoundingBox().intersects(box) && filter.test(part)) out.add(part);
                }
            }
        }
        return out;
    }

    /** The level's side of the entity books: ticking, tracking and its player list. */
    private final class EntityCallbacks implements LevelCallback<Entity> {
        @Override
        public void onTickingStart(Entity entity) {
            entityTickList.add(entity);
        }

        @Override
        public void onTickingEnd(Entity entity) {
            entityTickList.remove(entity);
        }

        @Override
        public void onTrackingStart(Entity entity) {
            // The game's callback also tracks mobs for pathfinding and registers an ender dragon's
            // parts here. This stub does neither, so getEntity and getEntities reach dragon parts
            // by scanning every entity.
            if (entity instanceof ServerPlayer player) players.add(player);
            chunkSource.chunkMap.addEntity(entity);
        }

        @Override
        public void onTrackingEnd(Entity entity) {
            chunkSource.chunkMap.removeEntity(entity);
            if (entity instanceof ServerPlayer player) players.remove(player);
        }

        @Override
        public void onDestroyed(Entity entity) {
        }
    }

    public void tickCustomSpawners(boolean spawnEnemies) {
        for (CustomSpawner spawner : customSpawners) spawner.tick(this, spawnEnemies);
    }

    /** Closes the chunks (saving them) and the entities (saving them). */
    public void close() throws IOException {
        chunkSource.close();
        entityManager.close();
    }
}
