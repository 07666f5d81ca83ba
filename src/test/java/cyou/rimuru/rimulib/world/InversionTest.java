/*
 * Checks that an inverted level turns new chunks upside down about its height band: blocks,
 * creatures and biomes. It also checks the helpers that find ground to stand on and flip block
 * states. Each test gets a fresh server on its own temporary folder with the overworld already
 * inverted, and stops it afterwards. Chunks that must not be generated are built by hand and
 * passed straight to Inversion.apply with the level's light engine.
 */
package cyou.rimuru.rimulib.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class InversionTest {

    @TempDir
    Path saves;
    MinecraftServer server;
    ServerLevel level;

    @BeforeEach
    void start() {
        server = Servers.start(saves);
        level = server.overworld();
        // The trailing flag is the spawning switch that WorldShapes.spawning reads back; it stays
        // on here.
        WorldShapes.set(server, Level.OVERWORLD, WorldShape.INVERTED, true);
    }

    @AfterEach
    void stop() {
        Servers.stop(server);
    }

    @Test
    void aNewChunkOfAnInvertedLevelIsTurnedBeforeItIsLit() {
        // All four blocks read below lie in chunk (0, 0), so loading them must invert exactly one
        // chunk and raise this counter by one.
        long turned = Inversion.chunks();
        // The generator lays stone from -64 to 63; turned about -64..319 it fills 192 to 319.
        assertTrue(level.getBlockState(new BlockPos(3, 319, 3)).is(Blocks.STONE));
        // Block heights turn as y to -64 + 319 - y = 255 - y, so the old top stone at 63 lands at
        // 192. The air from 64 lands at 191, which is why the ground ends exactly there.
        assertTrue(level.getBlockState(new BlockPos(3, 192, 3)).is(Blocks.STONE));
        assertTrue(level.getBlockState(new BlockPos(3, 191, 3)).isAir());
        assertTrue(level.getBlockState(new BlockPos(3, -64, 3)).isAir());
        assertEquals(turned + 1, Inversion.chunks());
        // A level that is not inverted keeps its ground.
        assertTrue(server.getLevel(Level.END).getBlockState(new BlockPos(3, 0, 3)).is(Blocks.STONE));
    }

    @Test
    void onlyCreaturesInsideTheBandAreTurned() {
        ServerLevel nether = server.getLevel(Level.NETHER);
        WorldShapes.set(server, Level.NETHER, WorldShape.INVERTED, true);
        // The chunk is built by hand far from anything loaded, so no generator runs and
        // Inversion.apply is the only thing that changes it.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(900, 0), nether, nether.palettedContainerFactory());
        for (double y : new double[] {40, 200}) {
            CompoundTag creature = new CompoundTag();
            creature.putString("id", "inversiontest:thing");
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(0.5));
            pos.add(DoubleTag.valueOf(y));
            pos.add(DoubleTag.valueOf(0.5));
            creature.put("Pos", pos);
            chunk.addEntity(creature);
        }
        Inversion.apply(nether, chunk, nether.getChunkSource().getLightEngine());
        // The nether's band is 0 to 127: 40 turns to 88, 200 lies above it and stays.
        assertEquals(88, chunk.getEntities().get(0).getListOrEmpty("Pos").getDoubleOr(1, 0));
        assertEquals(200, chunk.getEntities().get(1).getListOrEmpty("Pos").getDoubleOr(1, 0));
    }

    @Test
    void aBandOffSectionBoundariesTurnsItsBiomesToo() {
        ServerLevel nether = server.getLevel(Level.NETHER);
        // A saved band of 4..123 in the nether, whose floor is 0: y turns to 127 - y.
        server.getDataStorage().computeIfAbsent(WorldShapes.State.TYPE).worlds
                .put("minecraft:the_nether", new WorldShapes.Entry(WorldShape.INVERTED, 4, 123, true));
        // The entry was put straight into saved data rather than through set. Reloading from the
        // overworld, whose data holds the shapes, brings it into WorldShapes before apply runs.
        WorldShapes.loaded(level);
        Holder<Biome> plains = server.registryAccess().lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", "plains")));
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(901, 0), nether, nether.palettedContainerFactory());
        // The biome cell of y 120..123 is plains; its mirror holds y 4..7, around 6.
        PalettedContainer<Holder<Biome>> biomes = nether.palettedContainerFactory().createForBiomes();
        // Biome cells are 4 blocks on a side. Section 7 spans y 112 to 127, so cell y index 2
        // covers 120 to 123. Its mirror, 127 - 123 = 4 through 127 - 120 = 7, is cell y index 1 of
        // section 0.
        biomes.getAndSetUnchecked(1, 2, 1, plains);
        chunk.getSections()[7] = new LevelChunkSection(chunk.getSections()[7].getStates(), biomes);
        Inversion.apply(nether, chunk, nether.getChunkSource().getLightEngine());
        assertSame(plains, chunk.getSections()[0].getBiomes().get(1, 1, 1));
        // Plains has left the original cell, so biomes are moved across the band, not copied.
        assertNotSame(plains, chunk.getSections()[7].getBiomes().get(1, 2, 1));
    }

    @Test
    void standableIsTheLowestGroundWithTwoOpenBlocksAbove() {
        // Setup left this column stone from 192 to 319 with only air below, so there is no ground
        // yet.
        assertNull(Inversion.standable(level, 2, 2));
        level.setBlockAndUpdate(new BlockPos(2, 100, 2), Blocks.STONE.defaultBlockState());
        // Stone at 100 is the ground and 101 and 102 are open, so the feet go at 101. At 102 the
        // block below is air, so standsAt is false.
        assertEquals(new BlockPos(2, 101, 2), Inversion.standable(level, 2, 2));
        assertTrue(Inversion.standsAt(level, new BlockPos(2, 101, 2)));
        assertFalse(Inversion.standsAt(level, new BlockPos(2, 102, 2)));
        // Water over the ground is no place to stand.
        level.setBlockAndUpdate(new BlockPos(2, 102, 2), Blocks.WATER.defaultBlockState());
        assertNull(Inversion.standable(level, 2, 2));
        assertFalse(Inversion.standsAt(level, new BlockPos(2, 101, 2)));
        assertNull(Inversion.standable(server.getLevel(Level.END), 2, 2));
    }

    @Test
    void landingLooksOutInRingsAndBuildsALedgeWhenNothingIsNear() {
        level.setBlockAndUpdate(new BlockPos(10, 100, 2), Blocks.STONE.defaultBlockState());
        // The stone lies 4 blocks out on both x and z. The landing is the middle of the open block
        // above it, hence 0.5 added to x and z.
        assertEquals(new Vec3(10.5, 101, 2.5), Inversion.landing(level, new BlockPos(6, 0, 6)));

        // Nothing within 48 blocks: a ledge four below the lowest solid block (192), under the centre.
        assertEquals(new Vec3(300.5, 189, 300.5), Inversion.landing(level, new BlockPos(300, 0, 300)));
        // 192 - 4 = 188 holds the ledge and the feet go at 189. The stone at x 299, z 301 sits
        // diagonally off the centre, so the ledge is wider than one block.
        assertTrue(level.getBlockState(new BlockPos(299, 188, 301)).is(Blocks.STONE));
        assertTrue(Inversion.standsAt(level, new BlockPos(300, 189, 300)));
    }

    @Test
    void statesTurnUpsideDownAndLooseBlocksSettle() {
        BlockState bottom = Blocks.OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM);
        assertEquals(SlabType.TOP, VerticalFlip.turn(bottom).getValue(BlockStateProperties.SLAB_TYPE));
        BlockState both = bottom.setValue(BlockStateProperties.SLAB_TYPE, SlabType.DOUBLE);
        // A double slab looks the same either way up, so flip returns the very same state object.
        assertSame(both, VerticalFlip.flip(both));
        BlockState standing = Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, false);
        assertTrue(VerticalFlip.flip(standing).getValue(BlockStateProperties.HANGING));
        BlockState up = Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        assertEquals(Direction.DOWN, VerticalFlip.turn(up).getValue(BlockStateProperties.FACING));
        BlockState north = up.setValue(BlockStateProperties.FACING, Direction.NORTH);
        assertSame(north, VerticalFlip.turn(north));
        // Turning alone leaves sand; flipping settles it into sandstone.
        assertSame(Blocks.SAND.defaultBlockState(), VerticalFlip.turn(Blocks.SAND.defaultBlockState()));
        assertSame(Blocks.SANDSTONE.defaultBlockState(), VerticalFlip.flip(Blocks.SAND.defaultBlockState()));
    }

    @Test
    void aModsOwnFlipAndSettleAreUsedForItsBlocks() {
        Block odd = new Block(BlockBehaviour.Properties.of(), BlockStateProperties.HALF);
        // The override is an identity function, so flip must hand back a TOP half unchanged.
        VerticalFlip.override(odd, state -> state);
        BlockState top = odd.defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP);
        assertSame(top, VerticalFlip.flip(top));
        Block loose = new Block(BlockBehaviour.Properties.of());
        VerticalFlip.settle(loose, Blocks.ANDESITE);
        assertSame(Blocks.ANDESITE.defaultBlockState(), VerticalFlip.flip(loose.defaultBlockState()));
        // turn does not settle, so the loose block keeps its own state; only flip swaps in
        // andesite.
        assertSame(loose.defaultBlockState(), VerticalFlip.turn(loose.defaultBlockState()));
    }
}
