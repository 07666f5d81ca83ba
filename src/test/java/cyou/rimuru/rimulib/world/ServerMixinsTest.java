/*
 * Drives ordinary game methods and shows that their results change only for shaped, inverted or
 * non-spawning levels. These are chunk building, mob spawning, spawn search, structure lookup,
 * fluid ticks and grass ticks. Each check on a changed level is paired with one on a level left
 * alone. The helper methods give a bare chunk, a generation context and a one-chunk cache, so
 * chunk-status tasks can be called directly without the chunk map.
 */
package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.mixin.MinecraftServerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Each server mixin, reached from the game method it changes. */
class ServerMixinsTest {

    @TempDir
    Path saves;
    MinecraftServer server;
    ServerLevel overworld;
    ServerLevel end;

    @BeforeEach
    void start() {
        server = Servers.start(saves);
        overworld = server.overworld();
        end = server.getLevel(Level.END);
    }

    @AfterEach
    void stop() {
        Servers.stop(server);
    }

    /**
     * Registers a Floor(10) under the id and gives the level the CUSTOM shape with spawning on.
     * The tests show it lays stone at y 10, leaves y 0 open and records each chunk it lays.
     */
    private Floor shaped(ResourceKey<Level> key, String id) {
        Floor floor = new Floor(10);
        WorldShapers.register(id, floor);
        WorldShapes.set(server, key, WorldShape.CUSTOM, id, true);
        return floor;
    }

    private static ProtoChunk proto(ServerLevel level, int x, int z) {
        return new ProtoChunk(new ChunkPos(x, z), level, level.palettedContainerFactory());
    }

    /**
     * Gives the level's own generator, light engine and server, which the chunk-status tasks read.
     */
    private static WorldGenContext context(ServerLevel level) {
        return new WorldGenContext(level, level.stem().generator(), level.getChunkSource().getLightEngine(), level.getServer());
    }

    /**
     * A radius of 0 holds only the holder for (x, z) itself.
     */
    private static StaticCache2D<GenerationChunkHolder> cache(int x, int z) {
        return StaticCache2D.create(x, z, 0, (cx, cz) -> new GenerationChunkHolder(new ChunkPos(cx, cz)));
    }

    @Test
    void aShapedLevelsChunksAreLaidByItsShaperBeforeLightAndSkipTheGeneratorsSteps() {
        Floor floor = shaped(Level.OVERWORLD, "servermixinstest:floor");
        floor.biome = ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "plains"));
        // Chunk x 2 covers blocks 32 to 47 and chunk z -1 covers -16 to -1, so block (40, y, -5)
        // lies inside it.
        LevelChunk chunk = overworld.getChunk(2, -1);
        assertTrue(chunk.getBlockState(new BlockPos(40, 10, -5)).is(Blocks.STONE));
        assertTrue(chunk.getBlockState(new BlockPos(40, 0, -5)).isAir());
        // The shaper saw this chunk first, so it was laid through the shaper during normal
        // generation.
        assertArrayEquals(new int[] {2, -1}, floor.shaped.getFirst());
        Biome plains = server.registryAccess().lookupOrThrow(Registries.BIOME).getValueOrThrow(floor.biome);
        assertSame(plains, chunk.getSections()[0].getBiomes().get(1, 2, 3).value());
        // The skipped structure step still reports the chunk's starts as known.
        assertTrue(overworld.structureStartsKnown(chunk));

        // Chunk 9 covers blocks 144 to 159, so (144, 0, 144) is its corner. The shaped overworld's
        // NOISE step leaves it open, while the unshaped end's generator fills it with stone.
        ProtoChunk bare = proto(overworld, 9, 9);
        ChunkStatusTasks.buildTerrain(context(overworld), new ChunkStep(ChunkStatus.NOISE), cache(9, 9), bare).join();
        assertTrue(bare.getBlockState(new BlockPos(144, 0, 144)).isAir());
        ProtoChunk built = proto(end, 9, 9);
        ChunkStatusTasks.buildTerrain(context(end), new ChunkStep(ChunkStatus.NOISE), cache(9, 9), built).join();
        assertTrue(built.getBlockState(new BlockPos(144, 0, 144)).is(Blocks.STONE));
    }

    @Test
    void withSpawningOffNothingSpawnsNaturallyOrFromSpawnersOrWithNewChunks() {
        WorldShapes.set(server, Level.END, WorldShape.NORMAL, false);
        end.getChunk(0, 0);
        overworld.getChunk(0, 0);
        long held = WorldShapes.held();
        // One server tick: the end, with spawning off, makes no attempt, the overworld makes one,
        // and the held counter rises by exactly one.
        server.tickServer(() -> true);
        assertEquals(0, end.spawnState().attempts());
        assertEquals(1, overworld.spawnState().attempts());
        assertEquals(held + 1, WorldShapes.held());

        AtomicInteger ticked = new AtomicInteger();
        var storage = ((MinecraftServerAccessor) server).rimulib$storage();
        // A new level object keyed as the end: its custom spawner is never called. The decision
        // follows the dimension key, not the level instance.
        ServerLevel quiet = new ServerLevel(server, Runnable::run, storage, server.getWorldData().overworldData(), Level.END,
                end.stem(), false, 0L, List.of((level, enemies) -> ticked.incrementAndGet()), false);
        quiet.tickCustomSpawners(true);
        assertEquals(0, ticked.get());
        // The same setup keyed as the overworld calls the spawner once, so the counter reaches 1.
        ServerLevel loud = new ServerLevel(server, Runnable::run, storage, server.getWorldData().overworldData(), Level.OVERWORLD,
                overworld.stem(), false, 0L, List.of((level, enemies) -> ticked.incrementAndGet()), false);
        loud.tickCustomSpawners(true);
        assertEquals(1, ticked.get());

        ProtoChunk quietChunk = proto(end, 5, 5);
        // The SPAWN step adds no entities to the non-spawning end's chunk but one to the
        // overworld's.
        ChunkStatusTasks.generateSpawn(context(end), new ChunkStep(ChunkStatus.SPAWN), cache(5, 5), quietChunk).join();
        assertTrue(quietChunk.getEntities().isEmpty());
        ProtoChunk lively = proto(overworld, 5, 5);
        ChunkStatusTasks.generateSpawn(context(overworld), new ChunkStep(ChunkStatus.SPAWN), cache(5, 5), lively).join();
        assertEquals(1, lively.getEntities().size());
    }

    @Test
    void spawnPositionsComeFromTheShaperOrFromInversion() {
        shaped(Level.END, "servermixinstest:spawn");
        // The shaper's floor is at 10, so the spawn is the middle of the block above it: (4.5, 11,
        // 4.5).
        assertEquals(new Vec3(4.5, 11, 4.5), PlayerSpawnFinder.findSpawn(end, new BlockPos(4, 0, 4)));
        ServerPlayer player = new ServerPlayer(server, end);
        // A requested spawn at 50 is moved down to the floor's top at 11.
        assertEquals(new BlockPos(3, 11, 3), player.adjustSpawnLocation(end, new BlockPos(3, 50, 3)));

        // The nether is left alone: its own ground (stone up to 31) decides.
        ServerLevel nether = server.getLevel(Level.NETHER);
        assertEquals(new Vec3(4.5, 32, 4.5), PlayerSpawnFinder.findSpawn(nether, new BlockPos(4, 0, 4)));
        // Outside shaped and inverted levels the requested position is returned as given.
        assertEquals(new BlockPos(3, 90, 3), player.adjustSpawnLocation(nether, new BlockPos(3, 90, 3)));

        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
        overworld.setBlockAndUpdate(new BlockPos(1, 100, 1), Blocks.STONE.defaultBlockState());
        assertEquals(new Vec3(1.5, 101, 1.5), PlayerSpawnFinder.findSpawn(overworld, new BlockPos(1, 0, 1)));
        assertEquals(new BlockPos(1, 101, 1), player.adjustSpawnLocation(overworld, new BlockPos(1, 0, 1)));
        // A spawn already on ground, at 101 over the stone at 100, is kept. One from 0 is moved up
        // to it.
        assertEquals(new BlockPos(1, 101, 1), player.adjustSpawnLocation(overworld, new BlockPos(1, 101, 1)));
    }

    @Test
    void structuresAreLookedUpAtTheMirroredHeightInInvertedLevelsAndNotFoundInShapedOnes() {
        Structure tower = new Structure();
        StructureStart start = new StructureStart(tower, new BoundingBox(0, 250, 0, 10, 260, 10));
        StructureManager upright = end.structureManager();
        upright.addStart(start);
        assertSame(start, upright.getStructureAt(new BlockPos(5, 255, 5), tower));
        assertFalse(upright.getStructureAt(new BlockPos(5, 0, 5), tower).isValid());

        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
        StructureManager turned = overworld.structureManager();
        turned.addStart(start);
        // The inverted overworld's band is -64 to 319, so y 0 mirrors to 255, inside the start's
        // 250 to 260. y 255 mirrors to 0, outside it.
        assertSame(start, turned.getStructureAt(new BlockPos(5, 0, 5), tower));
        assertFalse(turned.getStructureAt(new BlockPos(5, 255, 5), tower).isValid());
        assertTrue(turned.structureHasPieceAt(5, 0, 5, start));
        assertFalse(turned.structureHasPieceAt(5, 255, 5, start));

        HolderSet<Structure> towers = HolderSet.direct(Holder.direct(tower));
        assertNotNull(end.stem().generator().findNearestMapStructure(end, towers, new BlockPos(0, 64, 0), 100, false));
        shaped(Level.END, "servermixinstest:structures");
        // Once the end has a custom shaper, the nearest-structure search finds nothing.
        assertNull(end.stem().generator().findNearestMapStructure(end, towers, new BlockPos(0, 64, 0), 100, false));
    }

    @Test
    void inInvertedLevelsFluidsWaitOverOpenSpaceAndCoveredGrassLives() {
        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
        BlockPos water = new BlockPos(1, 150, 1);
        overworld.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());
        Fluids.WATER.tick(overworld, water, Blocks.WATER.defaultBlockState(), Blocks.WATER.defaultBlockState().getFluidState());
        // In the inverted overworld, water at 150 with open air under it does not flow down. In
        // the end it spreads to the block below.
        assertTrue(overworld.getBlockState(water.below()).isAir());
        BlockPos falling = new BlockPos(1, 60, 1);
        end.setBlockAndUpdate(falling, Blocks.WATER.defaultBlockState());
        Fluids.WATER.tick(end, falling, Blocks.WATER.defaultBlockState(), Blocks.WATER.defaultBlockState().getFluidState());
        assertTrue(end.getBlockState(falling.below()).is(Blocks.WATER));

        // Grass under the turned ground (stone from 192 up) is kept; covered grass elsewhere dies.
        BlockPos grass = new BlockPos(2, 191, 2);
        overworld.setBlockAndUpdate(grass, Blocks.GRASS_BLOCK.defaultBlockState());
        ((SpreadingSnowyDirtBlock) Blocks.GRASS_BLOCK).randomTick(Blocks.GRASS_BLOCK.defaultBlockState(), overworld, grass, RandomSource.create(1));
        // Grass at 191 sits right under the turned ground at 192 and survives a random tick with a
        // fixed seed.
        assertTrue(overworld.getBlockState(grass).is(Blocks.GRASS_BLOCK));
        BlockPos covered = new BlockPos(2, 47, 2);
        end.setBlockAndUpdate(covered, Blocks.GRASS_BLOCK.defaultBlockState());
        end.setBlockAndUpdate(covered.above(), Blocks.STONE.defaultBlockState());
        ((SpreadingSnowyDirtBlock) Blocks.GRASS_BLOCK).randomTick(Blocks.GRASS_BLOCK.defaultBlockState(), end, covered, RandomSource.create(1));
        // In the end, which is not inverted, grass under stone becomes dirt on the same tick.
        assertTrue(end.getBlockState(covered).is(Blocks.DIRT));
    }
}
