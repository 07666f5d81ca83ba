// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server;

import com.google.common.collect.ImmutableList;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.ai.village.VillageSiege;
import net.minecraft.world.entity.npc.CatSpawner;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;

/**
 * The game server, run by hand: the thread that makes it is its thread. {@link #initServer} opens
 * the overworld, the nether and the end from the world folder, {@link #tickServer} runs one tick,
 * {@link #stopServer} saves and closes everything.
 */
public class MinecraftServer extends BlockableEventLoop<Runnable> {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Executor executor = ForkJoinPool.commonPool();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData = new PrimaryLevelData();
    private final WorldGenSettings worldGenSettings;
    private final RegistryAccess registries = new RegistryAccess();
    private final DimensionDataStorage dataStorage;
    private final PlayerList playerList = new PlayerList(this);
    /**
     * The thread that builds the server counts as its server thread here, whereas the game's
     * server is handed the thread it runs its tick loop on.
     */
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, long seed) {
        this.storageSource = storageSource;
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed));
        this.dataStorage = new DimensionDataStorage(storageSource.getLevelPath(LevelResource.ROOT).resolve("data"));
        // A fixed registry set is built here (one biome, the damage types and three dimensions
        // with set heights), where the game loads biomes and dimensions from data packs.
        Registry<Biome> biomes = registries.add(Registries.BIOME, new Registry<>());
        Registry.register(biomes, Identifier.fromNamespaceAndPath("minecraft", "plains"), new Biome());
        Registry<LevelStem> stems = registries.add(Registries.LEVEL_STEM, new Registry<>());
        net.minecraft.world.damagesource.DamageTypes.bootstrap(registries.add(Registries.DAMAGE_TYPE, new Registry<>()));
        Registry.register(stems, Level.OVERWORLD.identifier(),
                new LevelStem(Holder.direct(new DimensionType(-64, 384, false)), new ChunkGenerator(-64, 384, 64)));
        Registry.register(stems, Level.NETHER.identifier(),
                new LevelStem(Holder.direct(new DimensionType(0, 256, true)), new ChunkGenerator(0, 128, 32)));
        Registry.register(stems, Level.END.identifier(),
                new LevelStem(Holder.direct(new DimensionType(0, 256, false)), new ChunkGenerator(0, 256, 48)));
    }

    /** Opens the levels, firing SERVER_STARTING before and SERVER_STARTED after. */
    public void initServer() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        createLevels();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Opens each dimension's level: the overworld with its custom spawners, the others derived from it. */
    protected void createLevels() {
        Registry<LevelStem> stems = registries.lookupOrThrow(Registries.LEVEL_STEM);
        long seed = BiomeManager.obfuscateSeed(worldGenSettings.options().seed());
        for (LevelStem stem : stems) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, stems.getKey(stem));
            ServerLevel level = key == Level.OVERWORLD
                    ? new ServerLevel(this, executor, storageSource, worldData.overworldData(), key, stem, false, seed,
                            ImmutableList.of(new PhantomSpawner(), new PatrolSpawner(), new CatSpawner(), new VillageSiege(),
                                    new WanderingTraderSpawner(dataStorage)), true)
                    : new ServerLevel(this, executor, storageSource, new DerivedLevelData(worldData, worldData.overworldData()),
                            key, stem, false, seed, ImmutableList.of(), false);
            levels.put(key, level);
            level.getWorldBorder().setAbsoluteMaxSize(getAbsoluteMaxWorldSize());
            playerList.addWorldborderListener(level);
            ServerLevelEvents.LOAD.invoker().onLevelLoad(this, level);
        }
    }

    /** One tick: queued tasks, then every level, between START and END_SERVER_TICK. */
    public void tickServer(BooleanSupplier haveTime) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        // Queued tasks all run inside each tick here, whereas the game's server drains its queue
        // while waiting between ticks.
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(haveTime);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Saves and closes every level, firing SERVER_STOPPING before and SERVER_STOPPED after. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
            try {
                level.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        dataStorage.saveAndJoin();
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public int getAbsoluteMaxWorldSize() {
        return 29999984;
    }
}
