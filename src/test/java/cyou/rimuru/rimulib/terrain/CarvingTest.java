/*
 * Runs terrain cuts through CarveApi on one test server started once for the class, then reads
 * blocks, heightmaps, block entities and sent packets back to check what each cut changed. start
 * registers a single watcher that all tests share: it answers listening only for the End, records
 * each change it hears into heard and each section index it is asked about into asked, and never
 * keeps a section. Most tests work at their own x offset, so cuts and placed blocks from one test
 * do not overlap another's. Tests that check packets first add a player with playerAt, and
 * tickUntilDone and until put a bound on how long a test waits.
 */
package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.api.CarveApi;
import cyou.rimuru.rimulib.api.WardApi;
import cyou.rimuru.rimulib.bulwark.Shape;
import cyou.rimuru.rimulib.bulwark.Threat;
import cyou.rimuru.rimulib.bulwark.Ward;
import cyou.rimuru.rimulib.platform.Platform;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Cuts as a dependent mod makes them through CarveApi; each test works in its own stretch of land. */
class CarvingTest {

    /**
     * Tests compare with assertSame, so a cleared or spared cell must hold exactly these shared
     * default states, not merely an equal one.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState(), STONE = Blocks.STONE.defaultBlockState();
    static final Heightmap.Types SURFACE = Heightmap.Types.WORLD_SURFACE;

    static MinecraftServer server;
    static ServerLevel level;
    /** Every change a watcher heard, as level, position, old state; it listens (and walks) in the end only. */
    static final List<Object[]> heard = new ArrayList<>();
    /**
     * Filled by keepSection; the walking-watcher test only checks that it is not empty.
     */
    static final Set<Integer> asked = new HashSet<>();

    @BeforeAll
    static void start() {
        server = new MinecraftServer(new LevelStorageSource(Path.of("saves")).createAccess("carvingtest"), 1L);
        server.initServer();
        level = server.overworld();
        CarveApi.watch(new CarveApi.Watcher() {
            @Override
            public void changed(ServerLevel in, int x, int y, int z, BlockState was) {
                synchronized (heard) {
                    heard.add(new Object[]{in, new BlockPos(x, y, z), was});
                }
            }

            @Override
            public boolean listening(ServerLevel in) {
                // Only End cuts consult this watcher, which is why
                // aWalkingWatcherIsAskedAndHearsEveryBlock cuts in the End.
                return in.dimension() == Level.END;
            }

            @Override
            public boolean keepSection(ServerLevel in, LevelChunk chunk, int index) {
                // Always answering false means no section is kept, so the cut has to go through
                // each section.
                asked.add(index);
                return false;
            }
        });
    }

    /**
     * Adding the player to the level gives it a connection whose sent packets chunkPackets and
     * lightPackets count.
     */
    static ServerPlayer playerAt(ServerLevel in, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, in);
        player.setPos(x, 80, z);
        in.addNewPlayer(player);
        return player;
    }

    static BlockState at(ServerLevel in, int x, int y, int z) {
        return in.getBlockState(new BlockPos(x, y, z));
    }

    static BlockState at(int x, int y, int z) {
        return at(level, x, y, z);
    }

    /**
     * Counts only full chunk packets for chunk cx, cz; lightPackets counts light-only updates, and
     * swapRelightAndResend uses the two counts to tell a relight from a resend.
     */
    static long chunkPackets(ServerPlayer player, int cx, int cz) {
        return player.connection.sent().stream()
                .filter(p -> p instanceof ClientboundLevelChunkWithLightPacket c && c.getX() == cx && c.getZ() == cz).count();
    }

    static long lightPackets(ServerPlayer player, int cx, int cz) {
        return player.connection.sent().stream()
                .filter(p -> p instanceof ClientboundLightUpdatePacket c && c.getX() == cx && c.getZ() == cz).count();
    }

    /** The tick budget is shared by every cut in a server tick, and the test server's tick never moves on. */
    static void tickUntilDone(CarveApi.Cut cut) {
        // At most 200 ticks, so a cut that never completes fails the assertion instead of hanging
        // the test.
        for (int i = 0; i < 200 && !cut.done(); i++) cut.tick();
        assertTrue(cut.done());
    }

    static void until(BooleanSupplier ready) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(ready.getAsBoolean());
    }

    @Test
    void columnEmptiesTheDiscDownToTheBottom() {
        ServerPlayer player = playerAt(level, 1008, 8);
        // Block x 1008 lies in chunk 1008 >> 4 = 63, the chunk the cut is expected to list first.
        LevelChunk chunk = level.getChunk(63, 0);
        BlockPos chest = new BlockPos(1009, 20, 8);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        // The surface height at the centre is 63 before the cut; it is checked again afterwards.
        assertEquals(63, chunk.getHeight(SURFACE, 1008, 8));

        CarveApi.Cut cut = CarveApi.column(level, new Vec3(1008.5, 70, 8.5), 4);
        assertEquals(new ChunkPos(63, 0), cut.chunks().getFirst());
        cut.finish();

        assertTrue(cut.done());
        assertSame(AIR, at(1008, -64, 8));
        assertSame(AIR, at(1011, 63, 8));
        // Centre x is 1008.5, so x 1005 is 3.5 away and inside radius 4, yet it lies in chunk 62.
        assertSame(AIR, at(1005, 30, 8), "the disc reaches into the next chunk");
        assertSame(STONE, at(1013, 30, 8));
        assertSame(STONE, at(1008, 30, 13));
        assertNull(chunk.getBlockEntity(chest));
        // The column is air all the way to y -64, and the surface height reads -65; x 1014,
        // outside the disc, keeps 63.
        assertEquals(-65, chunk.getHeight(SURFACE, 1008, 8));
        assertEquals(63, chunk.getHeight(SURFACE, 1014, 8));
        // The watching player must have been sent at least one full packet for the changed chunk.
        assertTrue(chunkPackets(player, 63, 0) > 0);
    }

    @Test
    void flattenLowersTheDiscToAFixedFloor() {
        LevelChunk chunk = level.getChunk(125, 0);
        assertEquals(63, chunk.getHeight(SURFACE, 2008, 8));
        CarveApi.flatten(level, new Vec3(2008.5, 70, 8.5), 5, 58).finish();
        // Floor 58 keeps its stone and everything above it in the disc becomes air, while x 2014
        // at radius 5.5 keeps its surface.
        assertSame(AIR, at(2008, 59, 8));
        assertSame(STONE, at(2008, 58, 8));
        assertSame(AIR, at(2012, 63, 9));
        assertSame(STONE, at(2014, 63, 8));
        assertEquals(58, chunk.getHeight(SURFACE, 2008, 8));
        assertEquals(63, chunk.getHeight(SURFACE, 2014, 8));
    }

    @Test
    void flattenTakesFloorSurfaceAndASparedPatch() {
        // The floor is 50 west of x 3008 and 55 from x 3008 on, and the surface turns each floor
        // block into grass.
        CarveApi.Floor floor = (x, z) -> x < 3008 ? 50 : 55;
        CarveApi.Surface grass = (x, y, z, was) -> Blocks.GRASS_BLOCK.defaultBlockState();
        CarveApi.flatten(level, new Vec3(3008.5, 70, 8.5), 8, floor, grass, new BlockPos(3012, 60, 8)).finish();
        assertSame(Blocks.GRASS_BLOCK.defaultBlockState(), at(3004, 50, 8));
        assertSame(AIR, at(3004, 51, 8));
        assertSame(STONE, at(3004, 49, 8));
        assertSame(Blocks.GRASS_BLOCK.defaultBlockState(), at(3009, 55, 8));
        assertSame(AIR, at(3009, 56, 8));
        // Around the spared position the columns x 3010 to 3014 on z 8 stay untouched up to the
        // surface at 63.
        for (int x = 3010; x <= 3014; x++) assertSame(STONE, at(x, 63, 8), "spared column " + x);
        assertSame(AIR, at(3008, 56, 12));
    }

    @Test
    void slitAndWedgeCutTheirOutlines() {
        // The checks place the slit along z: two blocks to either side of x 4008 are cut and x
        // 4011 is not, and z 12 is cut while z 15 is not.
        CarveApi.slit(level, new Vec3(4008.5, 70, 8.5), 6, along -> 2).finish();
        assertSame(AIR, at(4008, -60, 12));
        assertSame(AIR, at(4010, 40, 3));
        assertSame(STONE, at(4011, 40, 8));
        assertSame(STONE, at(4008, 40, 15));

        CarveApi.wedge(level, new Vec3(5000.5, 70, 8.5), new Vec3(1, 0, 0), 2, 20, 1, 0.2).finish();
        assertSame(AIR, at(5010, 0, 8));
        // At x 5010 the wedge reaches three blocks to the side but not four, and the message puts
        // this widening down to the spread.
        assertSame(AIR, at(5010, 0, 11), "widened by the spread");
        assertSame(STONE, at(5010, 0, 12));
        assertSame(STONE, at(5001, 0, 8), "before the start");
        assertSame(STONE, at(5022, 0, 8), "past the length");
    }

    @Test
    void lineAndLensFollowTheirFloorAndSurface() {
        BlockState sand = Blocks.SAND.defaultBlockState();
        // Columns outside the floor function's box return UNTOUCHED and keep their blocks, so x
        // 6003 and z 7 stay stone.
        CarveApi.line(level, new Vec3(6000.5, 70, 8.5), new Vec3(0, 0, 1), 20, 2,
                (x, z) -> Math.abs(x - 6000) <= 2 && z >= 8 && z < 28 ? 40 : CarveApi.UNTOUCHED,
                (x, y, z, was) -> sand).finish();
        assertSame(AIR, at(6000, 41, 20));
        assertSame(sand, at(6002, 40, 27));
        assertSame(STONE, at(6003, 41, 20));
        assertSame(STONE, at(6000, 41, 7));

        // Integer division makes the width steps: at x 6516 the floor test gives |z - 8| <= 3 - 8
        // / 4.0 = 1, so z 11 stays stone there while z 8 is cut.
        CarveApi.lens(level, new Vec3(6508.5, 70, 8.5), new Vec3(1, 0, 0), 10, along -> 3 - Math.abs(along) / 4,
                (x, z) -> Math.abs(z - 8) <= 3 - Math.abs(x - 6508) / 4.0 ? 45 : CarveApi.UNTOUCHED, null).finish();
        assertSame(AIR, at(6508, 46, 11));
        // A null surface leaves the floor block as it was instead of replacing it.
        assertSame(STONE, at(6508, 45, 11), "no surface: the floor block stays");
        assertSame(STONE, at(6516, 46, 11));
        assertSame(AIR, at(6516, 46, 8));
    }

    @Test
    void aCutStoppedHalfWayLeavesTheRestUntouched() {
        CarveApi.Cut cut = CarveApi.column(level, new Vec3(7008.5, 70, 8.5), 40).named("Half").atOnce(false);
        // Radius 40 covers more than nine chunks, so ten ticks that do not run at once cannot
        // finish the cut.
        assertTrue(cut.chunks().size() > 9);
        cut.tick(10);
        assertFalse(cut.done());
        assertSame(AIR, at(7008, 0, 8));
        // After ten ticks the centre at x 7008 is cut but x 7040 is not yet.
        assertSame(STONE, at(7040, 0, 8));
        cut.cancel();
        assertTrue(cut.done());
        // Once cancelled, a lingering tick must not land any more of the cut, so both far points
        // stay stone.
        Carving.tickLingering(server);
        assertSame(STONE, at(7040, 0, 8));
        assertSame(STONE, at(6990, 0, 8));
    }

    @Test
    void aPreparedCutLandsWhenStarted() throws InterruptedException {
        // The first server tick with a player warms the cuts up, off the player's chunks.
        level.getChunk(500, 0);
        server.getPlayerList().getPlayers().add(playerAt(level, 8008, 8));
        CarveApi.Cut cut = CarveApi.column(level, new Vec3(8008.5, 70, 8.5), 12).named("Prepared column").prepare();
        until(() -> {
            Carving.tickLingering(server);
            return cut.ready();
        });
        // A ready prepared cut has not touched the world yet; only start lands it.
        assertSame(STONE, at(8008, 0, 8), "built ahead, not yet landed");
        cut.start();
        until(() -> {
            Carving.tickLingering(server);
            return cut.done();
        });
        assertSame(AIR, at(8008, 0, 8));
        // Radius 12 reaches x 8018, which is 10 off centre, but not x 8022.
        assertSame(AIR, at(8018, 0, 8));
        assertSame(STONE, at(8022, 0, 8));
        // The named cut writes a line to the log file, and since the line may show up later, the
        // test polls the file.
        Path log = Platform.get().gameDir().resolve("logs/rimulib").resolve(Rimulib.log().file());
        until(() -> {
            try {
                return Files.readString(log).contains("Prepared column cut ");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    void lazyAndStreamingCutsWaitForTheirChunks() {
        level.getChunk(563, 0);
        // Only chunk 563, which holds x 9008, is loaded before the lazy cut starts.
        CarveApi.Cut lazy = CarveApi.column(level, new Vec3(9008.5, 70, 8.5), 20).lazy().atOnce(false);
        lazy.tick();
        // One tick cuts what is already loaded in chunk 563 and leaves chunk 564 unloaded, so the
        // cut cannot be done yet.
        assertSame(AIR, level.getChunkSource().getChunkNow(563, 0).getBlockState(new BlockPos(9008, 0, 8)));
        assertNull(level.getChunkSource().getChunkNow(564, 0), "a lazy cut loads nothing");
        assertFalse(lazy.done());
        // The test loads the chunks itself, and only then can the lazy cut finish.
        for (ChunkPos pos : lazy.chunks()) level.getChunk(pos.x(), pos.z());
        tickUntilDone(lazy);
        assertSame(AIR, at(9024, 0, 8));

        List<ChunkPos> held = new ArrayList<>(), released = new ArrayList<>();
        CarveApi.Cut streaming = CarveApi.column(level, new Vec3(9508.5, 70, 8.5), 20)
                .streaming(held::add, released::add).atOnce(false);
        streaming.tick();
        // The first tick hands every chunk of the cut to the hold callback and releases none.
        assertEquals(Set.copyOf(streaming.chunks()), Set.copyOf(held));
        assertTrue(released.isEmpty());
        for (ChunkPos pos : held) level.getChunk(pos.x(), pos.z());
        tickUntilDone(streaming);
        // By the time the cut is done, each held chunk has also been released.
        assertEquals(Set.copyOf(held), Set.copyOf(released));
        assertSame(AIR, at(9524, 0, 8));
    }

    @Test
    void keptBlocksStayInCutsThatKeepThem() {
        BlockState gravel = Blocks.GRAVEL.defaultBlockState();
        // Gravel is registered as a kept block, but only a cut that calls keepBlocks honours it;
        // the second cut clears its gravel.
        CarveApi.keepBlocks(state -> state.is(Blocks.GRAVEL));
        level.setBlockAndUpdate(new BlockPos(10008, 30, 8), gravel);
        level.setBlockAndUpdate(new BlockPos(10508, 30, 8), gravel);
        CarveApi.column(level, new Vec3(10008.5, 70, 8.5), 3).keepBlocks().finish();
        CarveApi.column(level, new Vec3(10508.5, 70, 8.5), 3).finish();
        assertSame(gravel, at(10008, 30, 8));
        assertSame(AIR, at(10008, 31, 8));
        assertSame(AIR, at(10508, 30, 8));
    }

    @Test
    void aWalkingWatcherIsAskedAndHearsEveryBlock() {
        ServerLevel end = server.getLevel(Level.END);
        // With perTick(1), one tick must leave the cut unfinished while the watcher has still been
        // asked and has heard the changes.
        CarveApi.Cut cut = CarveApi.column(end, new Vec3(8.5, 70, 8.5), 20).perTick(1).atOnce(false);
        cut.tick();
        assertFalse(cut.done());
        assertFalse(asked.isEmpty(), "the watcher was asked to keep sections");
        assertSame(AIR, at(end, 8, 10, 8));
        synchronized (heard) {
            // The entry holds the End level, the position and the stone it replaced, compared by
            // identity.
            assertTrue(heard.stream().anyMatch(h -> h[0] == end && h[1].equals(new BlockPos(8, 10, 8)) && h[2] == STONE));
        }
        cut.finish();
        assertSame(AIR, at(end, 24, 10, 8));
    }

    @Test
    void paintJoinsAndTellsAndSends() {
        ServerPlayer player = playerAt(level, 11008, 8);
        BlockState red = Blocks.RED_SAND.defaultBlockState(), redStone = Blocks.RED_SANDSTONE.defaultBlockState();
        // The join rule swaps red sand for red sandstone only where the block below is air.
        CarveApi.joinWith((want, pos, world) -> want == red && world.apply(pos.below()).isAir() ? redStone : want);
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        blocks.put(new BlockPos(11008, 70, 8), red);
        blocks.put(new BlockPos(11008, 64, 8), red);
        blocks.put(new BlockPos(11040, 66, 8), STONE);
        CarveApi.paint(level, blocks);
        // y 70 has air below it and is joined to sandstone; y 64 rests on the surface at 63 and
        // stays red sand.
        assertSame(redStone, at(11008, 70, 8));
        assertSame(red, at(11008, 64, 8));
        assertSame(STONE, at(11040, 66, 8));
        // The stone painted at y 66 raises the surface height of chunk 690.
        assertEquals(66, level.getChunk(690, 0).getHeight(SURFACE, 11040, 8));
        synchronized (heard) {
            // The watcher records this overworld paint even though its listening answers true only
            // for the End.
            assertTrue(heard.stream().anyMatch(h -> h[0] == level && h[1].equals(new BlockPos(11008, 70, 8)) && h[2] == AIR));
        }
        // x 11008 lies in chunk 688 and x 11040 in chunk 690, and the player must be sent both.
        assertTrue(chunkPackets(player, 688, 0) > 0);
        assertTrue(chunkPackets(player, 690, 0) > 0);
    }

    @Test
    void swapRelightAndResend() {
        ServerPlayer player = playerAt(level, 12008, 8);
        LevelChunk chunk = level.getChunk(750, 0);
        BlockPos chest = new BlockPos(12008, 50, 8);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        assertEquals(63, chunk.getHeight(SURFACE, 12000, 0));
        LevelChunkSection[] sections = new LevelChunkSection[chunk.getSections().length];
        // Only the section holding y 50 is replaced with an empty one; null entries leave their
        // sections as they were.
        sections[chunk.getSectionIndex(50)] = new LevelChunkSection(level.palettedContainerFactory());

        CarveApi.swap(level, chunk, sections);
        assertSame(AIR, at(12008, 50, 8));
        // y 47 lies in the section below, which is left in place, so it is still stone.
        assertSame(STONE, at(12008, 47, 8));
        assertNull(chunk.getBlockEntity(chest));

        // The heightmap and light are brought up to date only after relight and the queued tasks
        // have run.
        CarveApi.relight(level, chunk);
        server.runAllTasks();
        assertEquals(47, chunk.getHeight(SURFACE, 12000, 0));
        assertTrue(level.getChunkSource().getLightEngine().propagated().contains(chunk.getPos()));
        // The relight sends exactly one chunk packet and one light packet.
        assertEquals(1, chunkPackets(player, 750, 0));
        assertEquals(1, lightPackets(player, 750, 0));

        CarveApi.resend(level, chunk);
        server.runAllTasks();
        // A resend adds a second chunk packet and no light packet.
        assertEquals(2, chunkPackets(player, 750, 0));
        assertEquals(1, lightPackets(player, 750, 0), "a resend sends no light after it");
    }

    @Test
    void aTimeTurnRunsListenersAndAbandonsTheLevelsCuts() {
        ServerLevel nether = server.getLevel(Level.NETHER);
        List<ServerLevel> turned = new ArrayList<>();
        CarveApi.onTimeTurn(turned::add);
        CarveApi.Cut there = CarveApi.column(nether, new Vec3(13008.5, 70, 8.5), 6).start();
        CarveApi.Cut here = CarveApi.column(level, new Vec3(13008.5, 70, 8.5), 6).start();
        // Turning time in the nether calls the listener with that level and ends its cut, while
        // the overworld cut goes on.
        CarveApi.turnTime(nether);
        assertEquals(List.of(nether), turned);
        assertTrue(there.done());
        assertFalse(here.done());
        Carving.tickLingering(server);
        // A lingering tick after the turn does not land the abandoned nether cut.
        assertSame(STONE, at(nether, 13008, 10, 8));
        here.finish();
        assertSame(AIR, at(13008, 10, 8));
    }

    @Test
    void aFreshHoldKeepsLightingBackUntilReleased() throws Exception {
        long key = ChunkPos.pack(800, 0);
        // The hold for chunk 800, 0 is taken before lighting is asked for; a second hold on the
        // same chunk returns null.
        Fresh.Hold hold = Fresh.hold(level, key);
        assertNotNull(hold);
        assertNull(Fresh.hold(level, key), "one hold per chunk");
        ProtoChunk proto = new ProtoChunk(new ChunkPos(800, 0), level, level.palettedContainerFactory());
        WorldGenContext context = new WorldGenContext(level, level.stem().generator(), level.getChunkSource().getLightEngine(), server);
        List<ChunkAccess> lit = new ArrayList<>();
        // While the hold is kept, atLight does not call the lighting step, so lit stays empty.
        CompletableFuture<ChunkAccess> lighting = Fresh.atLight(context, proto, c -> {
            lit.add(c);
            return CompletableFuture.completedFuture(c);
        });
        assertTrue(hold.held());
        assertSame(proto, hold.chunk());
        assertTrue(lit.isEmpty());
        proto.getOrCreateHeightmapUnprimed(SURFACE);
        proto.getSections()[proto.getSectionIndex(10)].setBlockState(0, 10 & 15, 0, STONE);
        BlockPos stray = new BlockPos(12800, 10, 0);
        // Block x 12800 is chunk 800's first column; a chest entity is placed in a cell whose
        // block is stone.
        proto.setBlockEntity(new BlockEntity(stray, Blocks.CHEST.defaultBlockState()));

        // On release, lighting completes with the same chunk. The stray block entity is gone, the
        // surface height reads 10 from the stone at y 10, and section 0 is reported filled to the
        // light engine.
        hold.release(level, true);
        assertSame(proto, lighting.get(5, TimeUnit.SECONDS));
        assertEquals(List.of(proto), lit);
        assertFalse(hold.held());
        assertNull(proto.getBlockEntity(stray), "its block has no block entity");
        assertEquals(10, proto.getHeight(SURFACE, 0, 0));
        assertTrue(level.getChunkSource().getLightEngine().toldFilled(SectionPos.of(proto.getPos(), 0)));
        assertNotNull(Fresh.hold(level, key), "released, the chunk can be held again");
        // Once releaseAll has run, a chunk with no hold goes straight on, and its future is
        // already complete.
        Fresh.releaseAll();
        ChunkAccess other = new ProtoChunk(new ChunkPos(801, 0), level, level.palettedContainerFactory());
        assertTrue(Fresh.atLight(context, other, CompletableFuture::completedFuture).isDone(), "nothing held: straight on");
    }

    @Test
    void aWardedColumnIsSpared() {
        // The ward answers cut threats with a dome of radius 4 around its centre.
        Ward ward = WardApi.raise(level, UUID.randomUUID(), new Vec3(14008.5, 64, 8.5), 30,
                (w, threat) -> threat.kind() == Threat.Kind.CUT ? new Shape.Dome(4) : null);
        try {
            CarveApi.column(level, new Vec3(14008.5, 70, 8.5), 10).finish();
        } finally {
            // The ward is lowered in finally, so it is taken down even if the cut throws.
            ward.lower();
        }
        // Inside the dome, at distance 3, the blocks stay stone, while x 14014 and z 2, 6 blocks
        // out, are still cut by the radius 10 column.
        assertSame(STONE, at(14008, 30, 8));
        assertSame(STONE, at(14011, 30, 8));
        assertSame(AIR, at(14014, 30, 8));
        assertSame(AIR, at(14008, 30, 2));
    }

    @Test
    void stopCutsOnlyLoadedChunksOfALargeCutAndFinishesASmallOne() {
        level.getChunk(1250, 0);
        // Only chunk 1250, which holds x 20008, was loaded ahead; radius 250 spans over 600
        // chunks.
        CarveApi.Cut large = CarveApi.column(level, new Vec3(20008.5, 70, 8.5), 250);
        assertTrue(large.chunks().size() > 600);
        // Stopping a large cut cuts only the loaded chunks and marks it done without loading chunk
        // 1252, which holds x 20040.
        large.stop();
        assertTrue(large.done());
        assertSame(AIR, at(20008, 0, 8));
        assertNull(level.getChunkSource().getChunkNow(1252, 0), "never loaded");
        assertSame(STONE, at(20040, 0, 8));

        CarveApi.Cut small = CarveApi.column(level, new Vec3(21008.5, 70, 8.5), 20);
        // Stopping a small cut finishes all of it, including chunk 1314 at x 21026, which was not
        // loaded beforehand.
        small.stop();
        assertTrue(small.done());
        assertSame(AIR, at(21026, 0, 8));
    }
}
