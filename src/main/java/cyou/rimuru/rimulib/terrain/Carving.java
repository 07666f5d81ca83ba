/*
 * Removes terrain above per-column floors across a set of chunks on a Minecraft server level, and
 * separately stamps given blocks in one pass. A Carving keeps its chunks sorted by reach, and each
 * tick(front) call takes the chunks whose reach is within the front, under a 30 ms budget that
 * every carving shares within one server tick. It cuts them one at a time on the server thread or
 * together on the helper pool. It can also build cuts ahead on copies of the sections and swap
 * them in later, if edit stamps and section checksums show the chunk unchanged. After a cut,
 * heightmaps and sky sources are resettled, light is propagated, and the chunk is resent with a
 * light packet once pending light work ends; watchers hear changed blocks, and one that refuses
 * whole-section swaps makes every later cut walk block by block.
 */
package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.api.CarveApi;
import cyou.rimuru.rimulib.bulwark.Bulwark;
import cyou.rimuru.rimulib.mixin.ChunkSkyLightSourcesInvoker;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32C;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class Carving {
    /**
     * Default number of chunks one cutSome call takes when the helper threads cannot be used;
     * perTick overrides it per carving.
     */
    public static final int CHUNKS_PER_TICK = 12;
    /**
     * Nanoseconds that all carvings together may spend in one server tick. budgetTick holds the
     * tick count that budgetUsedNs belongs to, and the first tick() of a new server tick resets
     * the used time to zero, so three carvings ticked in the same server tick draw on a single 30
     * ms.
     */
    private static final long TICK_BUDGET_NS = 30_000_000L;
    private static int budgetTick = Integer.MIN_VALUE;
    private static long budgetUsedNs;

    /**
     * Chunks one cutSome call takes when the helpers can be used, that is when no walker listens
     * and the level is not a debug world.
     */
    private static final int HELPED_BATCH = 128;
    public static final int MAX_TICKET_RADIUS = 32;
    /**
     * Most chunk tickets a streaming carving holds at once; tick() tops the held set up from the
     * front of the waiting list.
     */
    private static final int STREAM_WINDOW = 64;
    /**
     * stop() finishes the whole cut when at most this many chunks remain. With 500 left it loads
     * and cuts them all; with 700 left it cuts only the loaded ones.
     */
    private static final int FINISH_ON_STOP = 600;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Carvings that tickLingering advances with an unlimited front each server tick until they are
     * done.
     */
    private static final List<Carving> LINGERING = new ArrayList<>();
    /**
     * Weakly held, so a carving that nothing else references can still be collected; abandonIn
     * walks a copy of it.
     */
    private static final Set<Carving> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

    /** Carvings building their chunks ahead before they land. */
    private static final List<Carving> PREPARING = new ArrayList<>();

    /**
     * Available processors minus two, clamped to between 2 and 8: 4 processors give 2 threads, 16
     * give 8.
     */
    private static final int BUILDERS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));

    /**
     * Pool for cuts built ahead. Daemon threads do not keep the JVM running, and the lower
     * priority lets them yield to the game threads.
     */
    private static final ExecutorService BUILD = Executors.newFixedThreadPool(BUILDERS, r -> {
        Thread t = new Thread(r, "Carving builder");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Pool that inParallel spreads batches over; its threads are started up front in the static
     * block, so the first parallel cut does not wait for thread creation.
     */
    private static final ExecutorService HELP = Executors.newFixedThreadPool(BUILDERS, r -> {
        Thread t = new Thread(r, "Carving helper");
        t.setDaemon(true);
        return t;
    });
    static {
        ((ThreadPoolExecutor) HELP).prestartAllCoreThreads();
    }

    /**
     * Packed chunk position to the carving whose ahead-build for that chunk is pending. Static
     * paths such as paint, cut and the public swap use it to cancel a build that an edit would
     * make stale, whichever carving owns it.
     */
    private static final Long2ObjectOpenHashMap<Carving> IN_FLIGHT = new Long2ObjectOpenHashMap<>();

    /**
     * Predicates for blocks a carving with keepsCores leaves standing; kept() is true when any of
     * them matches and false when none is registered.
     */
    private static final List<Predicate<BlockState>> CORES = new CopyOnWriteArrayList<>();

    /**
     * Appends without checking for duplicates, so registering the same predicate twice only costs
     * an extra test.
     */
    public static void keepCores(Predicate<BlockState> core) {
        CORES.add(core);
    }

    public static boolean kept(BlockState state) {
        for (Predicate<BlockState> core : CORES) if (core.test(state)) return true;
        return false;
    }

    /** Adjusts painted blocks to the blocks around them. */
    public interface Joiner {
        /** The state a painted block takes, given the blocks around it. */
        BlockState join(BlockState blanked, BlockPos at, Function<BlockPos, BlockState> blockAt);
    }

    /**
     * Applied in registration order by paint, each joiner receiving the state the previous one
     * returned.
     */
    private static final List<Joiner> JOINERS = new CopyOnWriteArrayList<>();

    public static void joinWith(Joiner joiner) {
        JOINERS.add(joiner);
    }

    /**
     * listening gates whether a watcher is asked about whole-section swaps. Because the default
     * keepSection refuses, a listening watcher that does not override it is added to WALKERS the
     * first time keepSections meets a non-air section at or above the lowest floor.
     */
    public interface Watcher {
        boolean listening(ServerLevel level);
        void changed(ServerLevel level, int x, int y, int z, BlockState was);

        default boolean keepSection(ServerLevel level, LevelChunk chunk, int i) {
            return false;
        }
    }

    /** A column's floor: the blocks above it go, {@link #UNTOUCHED} leaves the column alone. */
    public interface Floor {
        int floor(int x, int z);
    }

    /** Floors for many chunks at once, 256 per chunk; false when it cannot give them. */
    public interface Batch {
        boolean floors(int[] xz, int count, int[] floors);
    }

    /** The block laid at a column's floor in place of the one there. */
    public interface Surface {
        BlockState at(int x, int y, int z, BlockState was);
    }

    /**
     * A streaming carving calls hold for waiting chunks it wants loaded and release once a chunk
     * is cut, abandoned, stopped or finished; held tracks which indexes are outstanding.
     */
    public interface Tickets {
        void hold(ChunkPos pos);

        void release(ChunkPos pos);
    }

    /**
     * Copy-on-write, so each loop over the watchers sees a fixed snapshot even if one registers
     * meanwhile.
     */
    private static final List<Watcher> WATCHERS = new CopyOnWriteArrayList<>();

    public static void watch(Watcher watcher) {
        WATCHERS.add(watcher);
    }

    /**
     * True when at least one registered watcher listens to this level; false with no watchers.
     */
    static boolean listening(ServerLevel level) {
        for (Watcher w : WATCHERS) if (w.listening(level)) return true;
        return false;
    }

    /** Watchers that refused to keep a section whole: while one listens, cuts walk every block. */
    private static final Set<Watcher> WALKERS = new CopyOnWriteArraySet<>();

    /**
     * WALKERS only ever grows here, so once a watcher refuses, every later cut in a level it
     * listens to walks block by block.
     */
    static boolean walking(ServerLevel level) {
        for (Watcher w : WALKERS) if (w.listening(level)) return true;
        return false;
    }

    /** Hears each block a cut changes. */
    private interface Tell {
        void changed(int x, int y, int z, BlockState was);
    }

    /**
     * The watchers to tell of each change; with kept set, the listening ones are left out.
     * Null when there is nobody to tell.
     */
    private static Tell telling(ServerLevel level, boolean kept) {
        // With kept true the cut is not walking, so listening watchers were already asked and
        // accepted whole-section swaps and are left out. A null result lets carve take its bulk
        // path.
        List<Watcher> to = new ArrayList<>();
        for (Watcher w : WATCHERS) if (!kept || !w.listening(level)) to.add(w);
        if (to.isEmpty()) return null;
        return (x, y, z, was) -> {
            for (Watcher watcher : to) watcher.changed(level, x, y, z, was);
        };
    }

    /**
     * Unlike telling, this reaches every registered watcher, listening or not.
     */
    static void changed(ServerLevel level, int x, int y, int z, BlockState was) {
        for (Watcher w : WATCHERS) w.changed(level, x, y, z, was);
    }

    static boolean watched() {
        return !WATCHERS.isEmpty();
    }

    /** A cut's verbatim per-column floors: the count for the fast paths, the highest floor to judge a section whole. */
    private record Floors(int[] floor, int count, int highest) {}

    /** What threads carved ahead of the cut, waiting for the server thread to land it. */
    private record Built(LevelChunk chunk, java.util.concurrent.CompletableFuture<Cut> job, int stamp) {}

    /** The sections a cut leaves behind, as sections no one can see: carved on a thread, swapped in on the game one. */
    private record Cut(boolean any, LevelChunkSection[] sections, boolean[] lit, boolean[] dirty, int swapped, long removed,
                       long[] ns, Floors f, Heard heard, long[] prints) {}

    /** The blocks one cut changed, kept for whoever still listens. */
    private static final class Heard implements Tell {
        private long[] at = new long[64];
        private BlockState[] was = new BlockState[64];
        private int size;

        @Override
        public void changed(int x, int y, int z, BlockState state) {
            // The arrays double when full: the 65th change grows both from 64 to 128 entries.
            if (size == at.length) {
                at = java.util.Arrays.copyOf(at, size * 2);
                was = java.util.Arrays.copyOf(was, size * 2);
            }
            at[size] = BlockPos.asLong(x, y, z);
            was[size++] = state;
        }

        void tellAll(Tell to) {
            // Replays every recorded change in the order it happened, unpacking each packed
            // position.
            for (int i = 0; i < size; i++) to.changed(BlockPos.getX(at[i]), BlockPos.getY(at[i]), BlockPos.getZ(at[i]), was[i]);
        }
    }

    /** A checksum of a section's blocks, with bit 40 set so it never equals EMPTY or WHOLE. */
    private static long print(LevelChunkSection section) {
        // Each thread reuses its own buffer, cleared before the block container is written into
        // it, and the CRC32C runs over the written bytes. A CRC32C value fits in 32 bits, so
        // setting bit 40 makes every print at least 2^40, above both EMPTY and WHOLE.
        FriendlyByteBuf buf = PRINT.get();
        buf.clear();
        section.getStates().write(buf);
        CRC32C crc = new CRC32C();
        crc.update(buf.nioBuffer());
        return crc.getValue() | (1L << 40);
    }

    /** Print of a section that was air when the cut was built. */
    private static final long EMPTY = 1L;
    /** Print of a section above every floor, emptied whole: it is not checked. */
    private static final long WHOLE = 2L;
    /**
     * A thread-local buffer because print runs on the server thread in prepare and on helper
     * threads through fresh.
     */
    private static final java.lang.ThreadLocal<net.minecraft.network.FriendlyByteBuf> PRINT =
            java.lang.ThreadLocal.withInitial(() -> new net.minecraft.network.FriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer(8192)));

    /** Whether the live sections still match the prints taken when the cut was built. */
    private static boolean fresh(LevelChunkSection[] live, Cut cut) {
        // With null prints, as from build(), every section counts as fresh.
        long[] prints = cut.prints();
        for (int i = 0; prints != null && i < live.length; i++) {
            long was = prints[i];
            // A section printed EMPTY must still be all air. A zero print (below the lowest floor,
            // never copied) and WHOLE fail the greater-than-WHOLE test and are skipped; any other
            // print must match a fresh checksum of the live section.
            if (was == EMPTY ? !live[i].hasOnlyAir() : was > WHOLE && was != print(live[i])) return false;
        }
        return true;
    }

    /** Set by a system property: batched floors are re-checked against the shape. */
    public static final boolean VERIFY = Boolean.getBoolean("rimulib.carve.verify")
            || Boolean.getBoolean("shooting_star_demo.carve.verify");
    /**
     * Per-carving copy of the flag, so verifying() can change one carving without the others.
     */
    private boolean verify = VERIFY;
    private long mismatched, verified;
    private long surfaceDiffer, surfaceChecked;

    /**
     * chunks and reach are parallel lists; after sort() index i is the i-th nearest chunk, and the
     * indexes in waiting, carry and held point into them.
     */
    private final List<ChunkPos> chunks = new ArrayList<>();
    private final List<Double> reach = new ArrayList<>();
    private final ServerLevel level;
    private String name;
    private final Floor shape;
    private final BlockPos spared;
    private final Bulwark.Spared wardSpared;
    private Surface surface;
    private boolean keepsCores;
    private Batch batch;
    /**
     * Index of the first chunk not yet taken off the frontier; chunks before it are cut, waiting
     * or carried.
     */
    private int next;
    private int perTick = CHUNKS_PER_TICK;
    /**
     * ownShape marks a floor made by throughout from a region test, lazy takes only loaded chunks,
     * atOnce builds every chunk ahead before landing them all in one tick, and landed ends that
     * build phase.
     */
    private boolean ownShape, lazy, abandoned, atOnce = true, landed, allBuilt;

    /**
     * Indexes whose chunk was not loaded when reached; they are retried on later calls.
     */
    private final List<Integer> waiting = new ArrayList<>();
    /**
     * Indexes that were in a batch but not cut before the deadline; cutSome takes them first on
     * its next call.
     */
    private final List<Integer> carry = new ArrayList<>();
    private final Set<Integer> held = new HashSet<>();
    private Tickets tickets;
    /**
     * Counts ticks of a streaming carving with a long waiting list, so that only every 20th one
     * scans waiting chunks without tickets.
     */
    private int sweeps;

    private long removed;
    private int swapped;
    /**
     * Nanosecond start of the first tick, -1 until then; report measures the total duration from
     * it.
     */
    private long started = -1;
    private long loadNs, floorNs, writeNs, surfaceNs, relightNs, worstTickNs;
    private final Long2ObjectOpenHashMap<Built> built = new Long2ObjectOpenHashMap<>();
    private long aheadSwapped, aheadMissed;
    private long snapNs, swapNs;
    private long buildFloorNs, buildWriteNs, buildSurfaceNs;
    private long verifyNs, verifyingNs, aheadChecked, aheadDiffer, aheadFailed;

    private static boolean warmed;

    private static final int WARM_ROUNDS = 400;

    /**
     * wardSpared is read once here, so spared() combines this snapshot with the live Bulwark
     * check. Adding to LIVE lets abandonIn find the carving.
     */
    private Carving(ServerLevel level, String name, Floor shape, BlockPos spared, Vec3 at, double reach) {
        this.level = level;
        this.name = name;
        this.shape = shape;
        this.spared = spared;
        if (at != null) Bulwark.cut(level, at, reach);
        this.wardSpared = Bulwark.spared(level);
        LIVE.add(this);
    }

    /**
     * Tests each column at its block centre; inside columns get a floor one below the world
     * bottom, so every block from the minimum Y up goes, and outside ones get UNTOUCHED.
     */
    private static Floor throughout(ServerLevel level, Inside inside) {
        int bottom = level.getMinY() - 1;
        return (x, z) -> inside.inside(x + 0.5, z + 0.5) ? bottom : Integer.MIN_VALUE;
    }

    private interface Inside {
        boolean inside(double x, double z);
    }

    /**
     * Takes each chunk whose square comes within radius of the centre, with its reach as the
     * distance from the centre to the chunk's middle.
     */
    public Carving(ServerLevel level, Vec3 centre, double radius, BlockPos spared) {
        this(level, "Column", throughout(level, (x, z) -> sqr(x - centre.x) + sqr(z - centre.z) <= radius * radius),
                spared, centre, radius);
        this.ownShape = true;
        int c0x = SectionPos.blockToSectionCoord(centre.x - radius);
        int c1x = SectionPos.blockToSectionCoord(centre.x + radius);
        int c0z = SectionPos.blockToSectionCoord(centre.z - radius);
        int c1z = SectionPos.blockToSectionCoord(centre.z + radius);
        for (int x = c0x; x <= c1x; x++) {
            for (int z = c0z; z <= c1z; z++) {

                // Clamping the centre into the chunk's square gives the square's nearest point.
                // With centre (0, 0) and radius 10, chunk (1, 0) has its nearest point 16 blocks
                // away, so 256 > 100 and it is skipped.
                double nx = Math.max(x * 16.0, Math.min(centre.x, x * 16.0 + 16.0)) - centre.x;
                double nz = Math.max(z * 16.0, Math.min(centre.z, z * 16.0 + 16.0)) - centre.z;
                if (nx * nx + nz * nz > radius * radius) continue;
                add(new ChunkPos(x, z), Math.sqrt(sqr(x * 16.0 + 8 - centre.x) + sqr(z * 16.0 + 8 - centre.z)));
            }
        }
        sort();
    }

    /**
     * Unlike the column, reach here is the distance to the chunk's nearest point, so a chunk
     * touched at its edge ranks by that edge.
     */
    public static Carving flatten(ServerLevel level, Vec3 centre, double radius, Floor floor, Surface surface, BlockPos spared) {
        Carving carving = new Carving(level, "Flatten", floor, spared, centre, radius);
        carving.surface = surface;
        int c0x = SectionPos.blockToSectionCoord(centre.x - radius);
        int c1x = SectionPos.blockToSectionCoord(centre.x + radius);
        int c0z = SectionPos.blockToSectionCoord(centre.z - radius);
        int c1z = SectionPos.blockToSectionCoord(centre.z + radius);
        for (int x = c0x; x <= c1x; x++) {
            for (int z = c0z; z <= c1z; z++) {
                double nx = Math.max(x * 16.0, Math.min(centre.x, x * 16.0 + 16.0)) - centre.x;
                double nz = Math.max(z * 16.0, Math.min(centre.z, z * 16.0 + 16.0)) - centre.z;
                double near = Math.sqrt(nx * nx + nz * nz);
                if (near > radius) continue;
                carving.add(new ChunkPos(x, z), near);
            }
        }
        carving.sort();
        return carving;
    }

    /**
     * The region runs along z: within halfLength of the centre and within halfWidth(along) of it
     * in x.
     */
    public static Carving slit(ServerLevel level, Vec3 centre, double halfLength, DoubleUnaryOperator halfWidth, BlockPos spared) {
        Carving carving = new Carving(level, "Slit", throughout(level, (x, z) -> {
            double along = z - centre.z;
            return Math.abs(along) <= halfLength && Math.abs(x - centre.x) <= halfWidth.applyAsDouble(along);
        }), spared, centre, Math.hypot(halfLength, halfWidth.applyAsDouble(0.0)));
        carving.ownShape = true;
        // The x bounds use the half-width at the centre, and every chunk in that box is added
        // without a distance test, with reach as the z distance from the centre to the chunk's
        // nearest row.
        double widest = halfWidth.applyAsDouble(0.0);
        int c0x = SectionPos.blockToSectionCoord(centre.x - widest);
        int c1x = SectionPos.blockToSectionCoord(centre.x + widest);
        int c0z = SectionPos.blockToSectionCoord(centre.z - halfLength);
        int c1z = SectionPos.blockToSectionCoord(centre.z + halfLength);
        for (int x = c0x; x <= c1x; x++) {
            for (int z = c0z; z <= c1z; z++) {
                double nz = Math.max(z * 16.0, Math.min(centre.z, z * 16.0 + 16.0)) - centre.z;
                carving.add(new ChunkPos(x, z), Math.abs(nz));
            }
        }
        carving.sort();
        return carving;
    }

    /** A cut along a heading from start to length, widening by spread per block. */
    public static Carving wedge(ServerLevel level, Vec3 apex, Vec3 heading, double start, double length, double halfWidth0,
                                double spread, BlockPos spared) {
        // along is the dot product with the heading and the region's cross distance is the 2D
        // cross product; the region spans along from start to length with a half-width of
        // halfWidth0 + spread * along.
        double hx = heading.x, hz = heading.z;
        Carving carving = new Carving(level, "Wedge", throughout(level, (x, z) -> {
            double dx = x - apex.x, dz = z - apex.z;
            double along = dx * hx + dz * hz;
            return along >= start && along <= length
                    && Math.abs(dz * hx - dx * hz) <= halfWidth0 + spread * along;
        }), spared, new Vec3(apex.x + hx * (start + length) * 0.5, apex.y, apex.z + hz * (start + length) * 0.5),
                (length - start) * 0.5 + halfWidth0 + Math.abs(spread) * length);
        carving.ownShape = true;
        double w0 = halfWidth0 + spread * start, w1 = halfWidth0 + spread * length;
        // Corners at start and at length on both sides, in order around the quad, so outside() can
        // walk its edges pairwise.
        double[][] corners = {{apex.x + hx * start - hz * w0, apex.z + hz * start + hx * w0},
                {apex.x + hx * length - hz * w1, apex.z + hz * length + hx * w1},
                {apex.x + hx * length + hz * w1, apex.z + hz * length - hx * w1},
                {apex.x + hx * start + hz * w0, apex.z + hz * start - hx * w0}};
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] c : corners) {
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minZ = Math.min(minZ, c[1]);
            maxZ = Math.max(maxZ, c[1]);
        }
        for (int cx = SectionPos.blockToSectionCoord(minX); cx <= SectionPos.blockToSectionCoord(maxX); ++cx) {
            for (int cz = SectionPos.blockToSectionCoord(minZ); cz <= SectionPos.blockToSectionCoord(maxZ); ++cz) {
                // A quad's nearest point, not a vertex: a chunk whose corners all fall short can still start underneath an edge.
                double px = cx * 16.0 + 8.0, pz = cz * 16.0 + 8.0;
                if (outside(corners, px, pz) <= 11.4) {
                    // Reach is the distance along the heading less the same 11.4 margin, floored
                    // at zero, so chunks are cut from the apex outwards.
                    double along = (px - apex.x) * hx + (pz - apex.z) * hz;
                    carving.add(new ChunkPos(cx, cz), Math.max(0.0, along - 11.4));
                }
            }
        }
        carving.sort();
        return carving;
    }

    /** A cut along a segment from start, halfWidth to each side of it. */
    public static Carving line(ServerLevel level, Vec3 start, Vec3 heading, double length, double halfWidth,
                               Floor floor, Surface surface, BlockPos spared) {
        // The constructor gets the segment's midpoint and half its length plus halfWidth as the
        // reach around it.
        Carving carving = new Carving(level, "Line", floor, spared,
                new Vec3(start.x + heading.x * length * 0.5, start.y, start.z + heading.z * length * 0.5),
                length * 0.5 + halfWidth);
        carving.surface = surface;
        double hx = heading.x, hz = heading.z;
        double ex = start.x + hx * length, ez = start.z + hz * length;
        // The candidate box reaches halfWidth plus 16 blocks beyond the segment on every side.
        int c0x = SectionPos.blockToSectionCoord(Math.min(start.x, ex) - halfWidth - 16.0);
        int c1x = SectionPos.blockToSectionCoord(Math.max(start.x, ex) + halfWidth + 16.0);
        int c0z = SectionPos.blockToSectionCoord(Math.min(start.z, ez) - halfWidth - 16.0);
        int c1z = SectionPos.blockToSectionCoord(Math.max(start.z, ez) + halfWidth + 16.0);
        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                double px = cx * 16.0 + 8.0 - start.x, pz = cz * 16.0 + 8.0 - start.z;
                double along = px * hx + pz * hz;
                double across = Math.abs(pz * hx - px * hz);
                // A chunk centre is kept when it lies within halfWidth + 11.4 across the line and
                // between -11.4 and length + 11.4 along it.
                if (across > halfWidth + 11.4 || along < -11.4 || along > length + 11.4) continue;
                carving.add(new ChunkPos(cx, cz), Math.max(0.0, along - 11.4));
            }
        }
        carving.sort();
        return carving;
    }

    /** A cut whose half-width depends on the distance from the centre along the heading. */
    public static Carving lens(ServerLevel level, Vec3 centre, Vec3 heading, double halfLength, DoubleUnaryOperator halfWidth,
                               Floor floor, Surface surface, BlockPos spared) {
        Carving carving = new Carving(level, "Lens", floor, spared, centre, Math.max(halfLength, halfWidth.applyAsDouble(0.0)));
        carving.surface = surface;
        double hx = heading.x, hz = heading.z;
        double widest = Math.max(halfWidth.applyAsDouble(0.0), 0.0);
        // Projects the half-length and widest half-width onto the x and z axes, plus 16 blocks, to
        // bound the candidate chunks.
        double ex = Math.abs(hx) * halfLength + Math.abs(hz) * widest + 16.0;
        double ez = Math.abs(hz) * halfLength + Math.abs(hx) * widest + 16.0;
        for (int cx = SectionPos.blockToSectionCoord(centre.x - ex); cx <= SectionPos.blockToSectionCoord(centre.x + ex); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(centre.z - ez); cz <= SectionPos.blockToSectionCoord(centre.z + ez); cz++) {
                double px = cx * 16.0 + 8.0 - centre.x, pz = cz * 16.0 + 8.0 - centre.z;
                double along = px * hx + pz * hz;
                // near is how far along the heading the chunk's closest edge lies, and the
                // half-width is tested at that distance.
                double near = Math.max(0.0, Math.abs(along) - 11.4);
                if (near > halfLength) continue;
                double across = Math.abs(pz * hx - px * hz);
                if (across - 11.4 > halfWidth.applyAsDouble(near)) continue;
                carving.add(new ChunkPos(cx, cz), near);
            }
        }
        carving.sort();
        return carving;
    }

    /** Distance from a point to a quad's perimeter, zero if it is inside. */
    private static double outside(double[][] quad, double px, double pz) {
        boolean inside = true;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double[] a = quad[i], b = quad[(i + 1) % 4];
            double ex = b[0] - a[0], ez = b[1] - a[1];
            double side = ex * (pz - a[1]) - ez * (px - a[0]);
            inside &= side <= 0;
            double len2 = ex * ex + ez * ez;
            double t = len2 > 0 ? Math.max(0, Math.min(1, ((px - a[0]) * ex + (pz - a[1]) * ez) / len2)) : 0;
            best = Math.min(best, Math.hypot(px - a[0] - ex * t, pz - a[1] - ez * t));
        }
        if (!inside) {
            boolean insideAll = true;
            for (int i = 0; i < 4; i++) {
                double[] a = quad[i], b = quad[(i + 1) % 4];
                insideAll &= (b[0] - a[0]) * (pz - a[1]) - (b[1] - a[1]) * (px - a[0]) >= 0;
            }
            inside = insideAll;
        }
        return inside ? 0 : best;
    }

    /** Stamps blocks onto their sections in one pass, one chunk loaded, one send, one light run each. */
    public static void paint(ServerLevel level, Map<BlockPos, BlockState> blocks) {
        // Blocks below the minimum Y, above the maximum Y or in a column Bulwark spares are
        // dropped before grouping by packed chunk position.
        Long2ObjectMap<List<Map.Entry<BlockPos, BlockState>>> byChunk = new Long2ObjectOpenHashMap<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos at = e.getKey();
            if (at.getY() < level.getMinY() || at.getY() > level.getMaxY()) continue;
            if (Bulwark.spares(level, at.getX(), at.getZ())) continue;
            byChunk.computeIfAbsent(ChunkPos.pack(at), k -> new ArrayList<>()).add(e);
        }
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        List<LevelChunk> painted = new ArrayList<>(byChunk.size());
        for (Long2ObjectMap.Entry<List<Map.Entry<BlockPos, BlockState>>> group : byChunk.long2ObjectEntrySet()) {
            // Any cut built ahead for this chunk no longer matches it.
            drop(group.getLongKey());
            ChunkEdits.touched(level, group.getLongKey());
            ChunkPos pos = ChunkPos.unpack(group.getLongKey());
            // getChunk loads the chunk if needed, so painting far from players can load chunks.
            LevelChunk chunk = level.getChunk(pos.x(), pos.z());
            LevelChunkSection[] sections = chunk.getSections();
            boolean[] touched = new boolean[sections.length];
            boolean holders = !chunk.getBlockEntities().isEmpty();
            for (Map.Entry<BlockPos, BlockState> e : group.getValue()) {
                BlockPos at = e.getKey();
                int i = chunk.getSectionIndex(at.getY());
                // Only a chunk already holding one needs the look-up: most blocks stamped have none and cost no more.
                if (holders && chunk.getBlockEntity(at) != null) chunk.removeBlockEntity(at);
                BlockState state = e.getValue();
                // A joiner sees neighbours from the painted map when present, as their unjoined
                // states, and from the world otherwise.
                for (Joiner joiner : JOINERS) state = joiner.join(state, at, n ->
                        blocks.containsKey(n) ? blocks.get(n) : level.getBlockState(n));
                // Writes straight into the section without the locking flag, block updates or
                // neighbour notification; light and heightmaps are settled after the loop.
                BlockState was = sections[i].setBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15, state, false);
                // Block states are shared instances, so identity tells whether the block changed;
                // watchers hear only real changes.
                if (was != state && watched()) changed(level, at.getX(), at.getY(), at.getZ(), was);
                touched[i] = true;
            }
            for (int i = 0; i < sections.length; i++) {
                if (!touched[i]) continue;
                // Only sections that still hold blocks are reported as non-empty to the light
                // engine.
                if (!sections[i].hasOnlyAir()) light.updateSectionStatus(SectionPos.of(pos, level.getSectionYFromSectionIndex(i)), false);
            }
            painted.add(chunk);
        }
        // One chunk goes through relight with a full prime; several are primed in parallel by
        // relightAll.
        if (painted.size() == 1) relight(level, painted.get(0), null);
        else relightAll(level, painted);
    }

    public Carving named(String label) {
        this.name = label;
        return this;
    }

    public Carving keepsCores() {
        this.keepsCores = true;
        return this;
    }

    public Carving batched(Batch batch) {
        this.batch = batch;
        return this;
    }

    /** Turns the re-checks of batched floors and built-ahead cuts on or off. */
    public Carving verifying(boolean on) {
        this.verify = on;
        return this;
    }

    /** Counts one checked surface block, and whether it differed. */
    public void checkedSurface(boolean differ) {
        surfaceChecked++;
        surfaceDiffer += differ ? 1 : 0;
    }

    /**
     * Floors at one: 0 or -5 both give a batch of one chunk.
     */
    public Carving perTick(int chunks) {
        this.perTick = Math.max(1, chunks);
        return this;
    }

    /**
     * With atOnce off, chunks are cut as the front reaches them instead of being built ahead and
     * landed together.
     */
    public Carving atOnce(boolean on) {
        this.atOnce = on;
        return this;
    }

    /** Takes only chunks that are already loaded; the rest wait until they are. */
    public Carving lazy() {
        this.lazy = true;
        return this;
    }

    /**
     * Streaming implies lazy: chunks are only taken once loaded, and tick() holds tickets to get
     * the waiting ones loaded.
     */
    public Carving streaming(Tickets tickets) {
        this.tickets = tickets;
        this.lazy = true;
        return this;
    }

    public static void linger(Carving carving) {
        // Null, finished and already lingering carvings are ignored.
        if (carving != null && !carving.done() && !LINGERING.contains(carving)) LINGERING.add(carving);
    }

    /** Whether every chunk has been built ahead. */
    public boolean ready() {
        return allBuilt;
    }

    /** Queues a carving to build its chunks ahead on later ticks before it cuts. */
    public static void prepare(Carving carving) {
        // Only carvings that still land at once and have not landed or finished are queued, each
        // at most once.
        if (carving != null && carving.atOnce && !carving.landed && !carving.done() && !PREPARING.contains(carving))
            PREPARING.add(carving);
    }

    public static void tickLingering(MinecraftServer server) {
        // warm retries on each call until a player is online with a loaded chunk.
        if (!warmed) warm(server);
        PREPARING.removeIf(carving -> {
            // A front of negative infinity takes no new chunks off the frontier, so tick() only
            // builds ahead until the carving lands, is abandoned or is done.
            carving.tick(Double.NEGATIVE_INFINITY);
            return carving.landed || carving.abandoned || carving.done();
        });
        LINGERING.removeIf(carving -> {
            carving.tick(Double.MAX_VALUE);
            return carving.done();
        });
    }

    /** Runs the cutting paths on a loaded chunk and on copies of it, so the first real cut is not the slow one. */
    private static void warm(MinecraftServer server) {
        // The first player's level and chunk serve as the test chunk; with no player or no loaded
        // chunk, warmed stays false and the next tick tries again.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        ServerLevel level = players.get(0).level();
        ChunkPos at = players.get(0).chunkPosition();
        LevelChunk chunk = level.getChunkSource().getChunkNow(at.x(), at.z());
        if (chunk == null) return;
        warmed = true;
        // A no-op parallel run across every helper gets the pool threads going.
        inParallel(BUILDERS + 1, Long.MAX_VALUE, 0L, c -> {});
        CarveApi.flatten(level, new Vec3(2.9E07, 0.0, 2.9E07), -1.0, (x, z) -> Integer.MIN_VALUE, null).tick();
        int top = level.getMaxY();
        int bottom = level.getMinY() - 1;
        // A floor at the world top, set only on the first column of each chunk, removes nothing
        // but runs the whole cut path on up to nine loaded chunks around the player.
        Carving dry = idle(level, (x, z) -> (x & 15) == 0 && (z & 15) == 0 ? top : Integer.MIN_VALUE).named("Warm up");
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.getChunkSource().getChunkNow(at.x() + dx, at.z() + dz) != null)
                    dry.add(new ChunkPos(at.x() + dx, at.z() + dz), 0.0);
            }
        }
        dry.tick();
        Carving[] shapes = {dry, idle(level, (x, z) -> bottom), idle(level, (x, z) -> Integer.MIN_VALUE)};
        LevelChunkSection[] live = chunk.getSections();
        LevelChunkSection[] copies = new LevelChunkSection[live.length];
        // Copies of the player's chunk sections; air sections stay null so scratch keeps its own
        // empty ones.
        for (int i = 0; i < live.length; i++) copies[i] = live[i].hasOnlyAir() ? null
                : new LevelChunkSection(live[i].getStates().copy(), live[i].getBiomes());
        // A detached chunk holding the copies, so settle and the carve run without touching the
        // live world.
        LevelChunk scratch = new LevelChunk(level, at);
        LevelChunkSection[] held = scratch.getSections();
        for (int i = 0; i < held.length; i++) held[i] = copies[i] == null ? held[i] : copies[i];
        primeHeightmaps(level, scratch);
        int height = level.getHeight();
        HELP.execute(() -> {
            long t0 = System.nanoTime();
            try {
                for (int round = 0; round < WARM_ROUNDS; round++) {
                    shapes[round % 3].floors(at, null, 0, false);
                    // Whole, partial and ragged floors in turn, so each carve path runs.
                    int[] floor = new int[256];
                    int count = 0;
                    int highest = Integer.MIN_VALUE;
                    for (int i = 0; i < 256; i++) {
                        // Round 0 cuts every column from the bottom, round 1 leaves the columns
                        // where (i + round) % 3 == 0 untouched (i = 2, 5, 8 and so on), and round
                        // 2 gives column i the floor bottom + (i * 37 + 2) % height.
                        int f = round % 3 == 0 ? bottom
                                : round % 3 == 1 ? (i + round) % 3 == 0 ? Integer.MIN_VALUE : bottom
                                : bottom + (i * 37 + round) % height;
                        floor[i] = f;
                        if (f != Integer.MIN_VALUE) {
                            count++;
                            highest = Math.max(highest, f);
                        }
                    }
                    // The array is cloned each round, so a section the carve replaces does not
                    // replace an entry of copies.
                    LevelChunkSection[] sections = copies.clone();
                    dry.carve(at, sections, new Floors(floor, count, highest), new boolean[sections.length],
                            new boolean[sections.length], new long[3], null, false);
                    for (int i = 0; i < held.length; i++) held[i] = sections[i] == null ? held[i] : sections[i];
                    settle(level, scratch, floor);
                }
                Rimulib.log().info("Cuts warmed up in {} ms", (System.nanoTime() - t0) / 1_000_000);
            } catch (RuntimeException e) {
                Rimulib.log().warn("Warming the cuts up failed, the first cut will just be slower", e);
            }
        });
    }

    /** A carving that only lends its shape: it never lands at once and is not tracked. */
    private static Carving idle(ServerLevel level, Floor shape) {
        // No name, spared block or centre, so no Bulwark cut is made, and removing it from LIVE
        // keeps abandonIn from counting it.
        Carving carving = new Carving(level, null, shape, null, null, 0.0);
        carving.atOnce = false;
        LIVE.remove(carving);
        return carving;
    }

    public static int abandonIn(ServerLevel level) {
        int n = 0;
        // A copy, because abandon removes from LIVE during the loop.
        for (Carving carving : List.copyOf(LIVE)) {
            if (carving.level == level && !carving.done()) {
                carving.abandon();
                n++;
            }
        }
        // Removes every lingering carving of the level, including finished ones; the count covers
        // only those still running.
        LINGERING.removeIf(carving -> carving.level == level);
        if (n > 0) Rimulib.log().info("{} cuts abandoned in {}", n, level.dimension());
        return n;
    }

    public void abandon() {
        abandoned = true;
        dropAll();
        if (tickets != null) for (int i : held) tickets.release(chunks.get(i));
        held.clear();
        waiting.clear();
        carry.clear();
        // Setting next to the end with empty queues makes done() true, so the lists drop the
        // carving.
        next = chunks.size();
        LIVE.remove(this);
    }

    public static int lingering() {
        return LINGERING.size();
    }

    public static void stopAll() {
        // Each lingering carving either finishes or cuts only its loaded chunks; preparing ones
        // are abandoned and left uncut.
        for (Carving carving : LINGERING) carving.stop();
        LINGERING.clear();
        for (Carving carving : PREPARING) if (!carving.done()) carving.abandon();
        PREPARING.clear();
    }

    /** Ends the cut as the world stops: finished if little is left, otherwise only the loaded chunks are cut. */
    public void stop() {
        if (done()) return;
        // Counts unstarted, waiting and carried chunks: with 1000 chunks, next at 300 and 10
        // waiting, 710 remain, so only loaded chunks are cut.
        if (chunks.size() - next + waiting.size() + carry.size() <= FINISH_ON_STOP) {
            finish();
            return;
        }
        dropAll();
        // Carried indexes go first, then every unstarted one, so the order of reach is kept.
        waiting.addAll(0, carry);
        carry.clear();
        while (next < chunks.size()) waiting.add(next++);
        int left = 0;
        for (int i : waiting) {
            ChunkPos pos = chunks.get(i);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null) {
                left++;
                continue;
            }
            // Cut one at a time with no batched floors and no verification, since the world is
            // stopping.
            cut(chunk, null, 0, false);
        }
        waiting.clear();
        for (int i : held) tickets.release(chunks.get(i));
        held.clear();
        Rimulib.log().info("{} stopped with the world: {} of its {} chunks were never loaded and stay as they were",
                name, left, chunks.size());
    }

    public List<ChunkPos> chunks() {
        return Collections.unmodifiableList(chunks);
    }

    /** Cuts everything left now, loading chunks as needed. */
    public void finish() {
        // lazy off makes the cuts load missing chunks, and landed skips the build-ahead phase.
        // Each tick takes at least one chunk even with the shared budget spent, so the loop ends.
        lazy = false;
        landed = true;
        while (!done()) tick(Double.MAX_VALUE);
        for (int i : held) tickets.release(chunks.get(i));
        held.clear();
    }

    private void add(ChunkPos pos, double at) {
        chunks.add(pos);
        reach.add(at);
    }

    /** Orders the chunks by reach, nearest first. */
    private void sort() {
        // Sorting indexes rather than positions keeps chunks and reach paired. The object sort is
        // stable, so equal reaches keep their insertion order.
        Integer[] order = new Integer[chunks.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, java.util.Comparator.comparingDouble(reach::get));
        List<ChunkPos> c = new ArrayList<>(chunks);
        List<Double> r = new ArrayList<>(reach);
        chunks.clear();
        reach.clear();
        for (int i : order) {
            chunks.add(c.get(i));
            reach.add(r.get(i));
        }
    }

    public boolean done() {
        // True only when the frontier is exhausted and nothing is waiting or carried.
        return next >= chunks.size() && waiting.isEmpty() && carry.isEmpty();
    }

    public void tick() {
        tick(Double.MAX_VALUE);
    }

    public void tick(double front) {
        if (abandoned) return;
        long tickStart = System.nanoTime();
        if (started < 0) started = tickStart;
        // all decides whether waiting chunks without a held ticket are scanned. It is always true
        // unless a streaming carving has over 4096 waiting; then it is true every 20th tick. The
        // counter only advances in that case, thanks to short-circuiting.
        boolean all = !lazy || tickets == null || waiting.size() <= 4096 || sweeps++ % 20 == 0;
        int now = level.getServer().getTickCount();
        if (now != budgetTick) {
            budgetTick = now;
            budgetUsedNs = 0;
        }
        // What the shared budget has left: if another carving used 25 ms this server tick, 5 ms
        // remain; never negative.
        long budget = Math.max(0, TICK_BUDGET_NS - budgetUsedNs);
        // Building ahead needs the helpers. If a walker listens or the world is a debug one,
        // pending builds are dropped and the carving lands by cutting as it goes.
        boolean building = atOnce && !landed && helped();
        if (atOnce && !landed && !building) {
            dropAll();
            landed = true;
        }
        // The build phase starts only once the front reaches the farthest chunk, or when there are
        // no chunks. Until every build is done, the tick records its time and returns without
        // cutting.
        if (building && (chunks.isEmpty() || reach.get(chunks.size() - 1) <= front)) {
            allBuilt = prepare(tickStart + budget);
            if (!allBuilt) {
                long tookNs = System.nanoTime() - tickStart;
                budgetUsedNs += tookNs;
                worstTickNs = Math.max(worstTickNs, tookNs);
                return;
            }
            // Everything is built: land it all this tick.
            landed = true;
            building = false;
            front = Double.MAX_VALUE;
            // Once all is built, front and budget are made unlimited so every chunk lands in this
            // tick; the budget is a quarter of Long.MAX_VALUE, leaving room for the additions in
            // the deadline sum.
            budget = Long.MAX_VALUE >> 2;
        }
        int got;
        // The deadline is pushed back by the verifying time so that checking does not eat the
        // budget; the loop ends when a call takes nothing or the budget is spent.
        do got = cutSome(front, all, tickStart + budget + verifyingNs);
        while (got != 0 && System.nanoTime() - tickStart - verifyingNs < budget);
        long verifying = verifyingNs;
        verifyingNs = 0;
        // While still building, later chunks are prepared after cutting when at most 4096 remain,
        // otherwise only every 20th server tick.
        if (building && (chunks.size() - next <= 4096 || now % 20 == 0)) allBuilt = prepare(tickStart + budget);
        if (tickets != null && lazy) {
            // Tickets go to the waiting chunks in list order until the window is full; a chunk
            // already held is not held twice.
            for (int i = 0; i < waiting.size() && held.size() < STREAM_WINDOW; i++) {
                int index = waiting.get(i);
                if (held.add(index)) tickets.hold(chunks.get(index));
            }
        }
        // Time spent verifying is left out of the budget.
        long tookNs = System.nanoTime() - tickStart - verifying;
        budgetUsedNs += tookNs;
        worstTickNs = Math.max(worstTickNs, tookNs);
        if (done()) report();
    }

    /** Recent time per chunk spent after the parallel carve, used to stop it before the deadline. */
    private long afterNsPerChunk = 30_000L;

    /** Cuts a batch of chunks off the frontier and returns how many were cut or swapped in. */
    private int cutSome(double front, boolean all, long deadline) {
        long batchStart = System.nanoTime();
        boolean helped = helped();
        // The batch size: HELPED_BATCH chunks with helpers, perTick without.
        int budget = helped ? HELPED_BATCH : perTick;
        List<LevelChunk> todo = new ArrayList<>(budget);
        List<Integer> todoIndex = new ArrayList<>(budget);
        for (Iterator<Integer> it = carry.iterator(); it.hasNext() && budget > 0; ) {
            int i = it.next();
            it.remove();
            ChunkPos pos = chunks.get(i);
            // A lazy cut looks only at loaded chunks; otherwise getChunk loads the chunk on this
            // thread. A carried chunk that has since unloaded moves to waiting.
            LevelChunk chunk = lazy ? level.getChunkSource().getChunkNow(pos.x(), pos.z()) : level.getChunk(pos.x(), pos.z());
            if (chunk == null) {
                waiting.add(i);
                continue;
            }
            todo.add(chunk);
            todoIndex.add(i);
            budget--;
        }
        for (Iterator<Integer> it = waiting.iterator(); it.hasNext() && budget > 0; ) {
            int i = it.next();
            // Unless all is set, only waiting chunks with a held ticket are scanned.
            if (!all && !held.contains(i)) continue;
            ChunkPos pos = chunks.get(i);
            LevelChunk chunk = lazy ? level.getChunkSource().getChunkNow(pos.x(), pos.z()) : level.getChunk(pos.x(), pos.z());
            if (chunk == null) continue;
            todo.add(chunk);
            todoIndex.add(i);
            it.remove();
            budget--;
        }
        while (budget > 0 && next < chunks.size() && reach.get(next) <= front) {
            // Past the deadline a loading cut stops once the batch holds a chunk.
            if (!lazy && !todo.isEmpty() && System.nanoTime() >= deadline) break;
            ChunkPos pos = chunks.get(next);
            LevelChunk chunk = lazy ? level.getChunkSource().getChunkNow(pos.x(), pos.z()) : level.getChunk(pos.x(), pos.z());
            // An unloaded frontier chunk joins waiting; next advances either way.
            if (chunk == null) waiting.add(next);
            else {
                todo.add(chunk);
                todoIndex.add(next);
                budget--;
            }
            next++;
        }
        long loaded = System.nanoTime();
        loadNs += loaded - batchStart;
        int swappedHere = 0;
        // Cuts built ahead are swapped in here, or kept for the batch when it lands at once.
        Cut[] ready = null;
        if (!built.isEmpty()) {
            boolean first = true;
            for (int c = 0; c < todo.size(); ) {
                LevelChunk chunk = todo.get(c);
                ChunkPos pos = chunk.getPos();
                long key = ChunkPos.pack(pos.x(), pos.z());
                Built b = built.remove(key);
                if (b == null) {
                    c++;
                    continue;
                }
                IN_FLIGHT.remove(key);
                // The edit stamp must be unchanged and the LevelChunk the same object, so a chunk
                // edited or reloaded since the copy was taken is cut afresh.
                boolean unchanged = ChunkEdits.stamp(level, key) == b.stamp();
                ChunkEdits.unwatch(level, key);
                Cut cut = null;
                // A build that is still running is not waited for: it is cancelled below and the
                // chunk is cut now.
                if (b.chunk() == chunk && unchanged && b.job().isDone() && !b.job().isCancelled()) try {
                    cut = b.job().join();
                } catch (RuntimeException e) {
                    // A failed build is logged once and cut on the spot.
                    if (aheadFailed++ == 0) Rimulib.log().warn("{}: a chunk built ahead failed, cutting it on the spot", name, e);
                }
                // A built cut cannot be used when a listener needs every block walked.
                if (cut != null && (!atOnce || !helped) && !keepSections(chunk, cut.f())) cut = null;
                if (cut == null) {
                    b.job().cancel(false);
                    aheadMissed++;
                    c++;
                    continue;
                }
                // When landing at once with helpers, the cut keeps its slot in the batch and
                // cutTogether applies it; only the first usable cut is verified.
                if (atOnce && helped) {
                    if (ready == null) ready = new Cut[todo.size()];
                    if (first && verify && cut.any()) {
                        verifyingNs += verify(chunk, cut);
                        first = false;
                    }
                    ready[c++] = cut;
                    continue;
                }
                // Otherwise the cut is swapped in right away, the chunk leaves the batch, and its
                // ticket is released.
                todo.remove(c);
                letGo(todoIndex.remove(c));
                swappedHere++;
                verifyingNs += swap(chunk, cut, first && verify);
                first = false;
            }
            loaded = System.nanoTime();
        }

        int[] floors = null;
        // Batched floors are only asked for when no built cut is in the batch; a false answer
        // falls back to the shape per chunk.
        if (batch != null && !todo.isEmpty() && ready == null) {
            int[] xz = new int[todo.size() * 2];
            for (int c = 0; c < todo.size(); c++) {
                xz[c * 2] = todo.get(c).getPos().x();
                xz[c * 2 + 1] = todo.get(c).getPos().z();
            }
            floors = new int[todo.size() * 256];
            if (!batch.floors(xz, todo.size(), floors)) floors = null;
            floorNs += System.nanoTime() - loaded;
        }
        // helped() is asked again because keepSections in the swap loop may just have added a
        // walker.
        int taken = helped && helped() ? cutTogether(todo, floors, deadline, ready) : -1;
        if (taken < 0) {
            // Not cut together: one chunk at a time until the deadline.
            for (taken = 0; taken < todo.size() && (taken == 0 || System.nanoTime() < deadline); taken++)
                cut(todo.get(taken), floors, taken * 256, taken == 0);
        }
        // Chunks that were taken release their tickets; the rest are carried into the next call in
        // their batch order.
        for (int c = 0; c < todo.size(); c++) {
            if (c < taken) letGo(todoIndex.get(c));
            else carry.add(todoIndex.get(c));
        }
        return taken + swappedHere;
    }

    /** Whoever is walking the cut must be told each change, so whole-section swaps stand down. */
    private boolean helped() {
        return !walking(level) && !level.isDebug();
    }

    /** A column's floor when the cut leaves it alone. */
    public static final int UNTOUCHED = Integer.MIN_VALUE;

    /** Whether every listening watcher lets the sections above the floors be replaced whole; one that refuses walks from now on. */
    private boolean keepSections(LevelChunk chunk, Floors f) {
        // Nothing to cut, or nobody listening, keeps sections whole.
        if (f.count() == 0 || !listening(level)) return true;
        int lowest = Integer.MAX_VALUE;
        for (int y : f.floor()) if (y != UNTOUCHED && y < lowest) lowest = y;
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            // Sections whose top lies below the lowest floor are not changed, so no watcher is
            // asked about them: with every floor at 64, the section from 48 to 63 is skipped and
            // the one from 64 is asked.
            if (SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(i)) + 15 < lowest) continue;
            for (Watcher w : WATCHERS) if (w.listening(level) && !w.keepSection(level, chunk, i)) {
                WALKERS.add(w);
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts a batch across the helper threads, then relights and sends it.
     *
     * @return the number of chunks it took, or -1 if it would not take any: those are cut one at a time.
     */
    private int cutTogether(List<LevelChunk> todo, int[] fromBatch, long deadline, Cut[] ready) {
        long t0 = System.nanoTime();
        // Built cuts from cutSome fill their slots; the other chunks are carved here.
        Cut[] made = ready != null ? ready : new Cut[todo.size()];
        for (LevelChunk chunk : todo) {
            ChunkPos pos = chunk.getPos();
            // Drops any pending build for these chunks, since they are cut now.
            drop(ChunkPos.pack(pos.x(), pos.z()));
        }
        Floors[] floors = new Floors[todo.size()];
        for (int c = 0; c < todo.size(); c++) floors[c] = made[c] == null ? null : made[c].f();
        // Floors are worked out up front for a floor shape or batched floors; for shapes built by
        // throughout they are left to the parallel workers.
        if (!ownShape || fromBatch != null) {
            for (int c = 0; c < todo.size(); c++) if (floors[c] == null) floors[c] = floors(todo.get(c).getPos(), fromBatch, c * 256, c == 0);
            floorNs += System.nanoTime() - t0;
        }
        // If anyone listens, every floor is needed now so keepSections can be asked before any
        // chunk is written; one refusal returns -1 and cutSome cuts the batch one chunk at a time.
        if (listening(level)) {
            long t = System.nanoTime();
            for (int c = 0; c < todo.size(); c++) {
                if (floors[c] == null) floors[c] = floors(todo.get(c).getPos(), null, 0, false);
                if (!keepSections(todo.get(c), floors[c])) return -1;
            }
            floorNs += System.nanoTime() - t;
        }
        boolean[][] lit = new boolean[todo.size()][];
        long[][] counts = new long[todo.size()][];
        // Listening watchers, having accepted whole sections, are left out; the rest hear changes
        // recorded per chunk on the helpers and replayed here.
        Tell to = telling(level, true);
        Heard[] heard = to != null ? new Heard[todo.size()] : null;
        boolean[] stale = new boolean[todo.size()];
        boolean laying = surface != null;
        // n is the length of the prefix of the batch that was processed; chunks past it are
        // untouched and end up carried.
        int n = inParallel(todo.size(), deadline, afterNsPerChunk, index -> {
            LevelChunk chunk = todo.get(index);
            ChunkPos pos = chunk.getPos();
            Floors f = floors[index] != null ? floors[index] : floors(pos, null, 0, false);
            floors[index] = f;
            if (f.count() == 0) return;
            LevelChunkSection[] sections = chunk.getSections();
            // A cut built ahead is redone if its sections changed since.
            if (made[index] != null && !fresh(sections, made[index])) {
                made[index] = null;
                stale[index] = true;
            }
            if (made[index] != null) {
                // Only sections the built cut changed are replaced; the others stay live.
                for (int i = 0; i < sections.length; i++) if (made[index].dirty()[i]) sections[i] = made[index].sections()[i];
                lit[index] = made[index].lit();
                counts[index] = new long[]{made[index].swapped(), made[index].removed()};
                // The built cut was laid before it was carved in prepare, so its heightmaps and
                // sky sources can be settled at once.
                sources(chunk, f);
                return;
            }
            lit[index] = new boolean[sections.length];
            Heard heard1;
            if (heard == null) heard1 = null;
            else heard1 = heard[index] = new Heard();
            counts[index] = carve(pos, sections, f, lit[index], new boolean[sections.length], new long[3], heard1, false);
            // With a surface to lay, settling waits until the floor blocks are laid on the server
            // thread, since settle reads them.
            if (!laying) sources(chunk, f);
        });
        long t1 = System.nanoTime();
        writeNs += t1 - t0;
        if (heard != null || laying) {
            // Listeners are told and surfaces laid on this thread, in order.
            long[] ns = new long[3];
            // Replays and lays in batch order on this thread, so watchers hear chunks one after
            // another.
            for (int c = 0; c < n; c++) {
                if (floors[c].count() == 0) continue;
                if (made[c] != null) {
                    // A built cut's recorded changes cover both its laying and its carving.
                    if (made[c].heard() != null && to != null) made[c].heard().tellAll(to);
                } else {
                    if (heard != null) heard[c].tellAll(to);
                    if (laying) {
                        LevelChunk chunk = todo.get(c);
                        lay(chunk.getPos(), chunk.getSections(), floors[c], new boolean[chunk.getSections().length], ns, to);
                    }
                }
            }
            surfaceNs += ns[2];
            // The settling that was held back for laid surfaces runs in parallel once every
            // surface is down.
            if (laying) inParallel(n, Long.MAX_VALUE, 0, index -> {
                if (floors[index].count() > 0 && made[index] == null) sources(todo.get(index), floors[index]);
            });
        }
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        @SuppressWarnings("unchecked")
        List<net.minecraft.server.level.ServerPlayer>[] players = new List[n];
        boolean[] byHelpers = new boolean[n];
        // For each processed chunk that had columns to cut: totals, light status, block entities
        // above the floors, light propagation, the unsaved mark and the players who see it.
        for (int c = 0; c < n; c++) {
            if (floors[c].count() == 0) continue;
            LevelChunk chunk = todo.get(c);
            ChunkPos pos = chunk.getPos();
            ChunkEdits.touched(level, ChunkPos.pack(pos.x(), pos.z()));
            swapped += counts[c][0];
            removed += counts[c][1];
            if (made[c] != null) {
                aheadSwapped++;
                buildWriteNs += made[c].ns()[1];
            }
            aheadMissed += stale[c] ? 1 : 0;
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (!lit[c][i] || sections[i].hasOnlyAir()) continue;
                light.updateSectionStatus(SectionPos.of(pos, level.getSectionYFromSectionIndex(i)), false);
            }
            removeBlockEntities(chunk);
            light.propagateLightSources(pos);
            chunk.markUnsaved();
            players[c] = level.getChunkSource().chunkMap.getPlayers(pos, false);
            // Only chunks with viewers and no block entities get their packet built on the
            // helpers.
            byHelpers[c] = !players[c].isEmpty() && chunk.getBlockEntities().isEmpty();
        }
        sendAll(todo, players, byHelpers, n, light);
        long t2 = System.nanoTime();
        relightNs += t2 - t1;
        // Time per chunk after the parallel carve feeds the running estimate used for the next
        // deadline.
        if (n > 0) afterNsPerChunk = (afterNsPerChunk + (t2 - t1) / n) / 2;
        return n;
    }

    /**
     * Sends each chunk to its players, followed by a light update once its pending light is done.
     * Packets for chunks without block entities are built on the helper threads.
     */
    private static void sendAll(List<LevelChunk> chunks,
                               List<net.minecraft.server.level.ServerPlayer>[] players, boolean[] byHelpers,
                               int n, ThreadedLevelLightEngine light) {
        // Packets that were not built on the helpers are built on this thread inside the send
        // loop.
        ClientboundLevelChunkWithLightPacket[] packets = new ClientboundLevelChunkWithLightPacket[n];
        inParallel(n, Long.MAX_VALUE, 0L, index -> {
            if (byHelpers[index]) packets[index] = new ClientboundLevelChunkWithLightPacket(chunks.get(index), light, null, null);
        });
        for (int c = 0; c < n; c++) {
            if (players[c] == null || players[c].isEmpty()) continue;
            ClientboundLevelChunkWithLightPacket packet = packets[c] != null ? packets[c]
                    : new ClientboundLevelChunkWithLightPacket(chunks.get(c), light, null, null);
            // The same packet object goes to every player of the chunk, then the light update is
            // scheduled.
            for (net.minecraft.server.level.ServerPlayer player : players[c]) player.connection.send(packet);
            lightAfter(chunks.get(c), light);
        }
    }

    private static void lightAfter(LevelChunk chunk, ThreadedLevelLightEngine light) {
        ServerLevel level = (ServerLevel) chunk.getLevel();
        ChunkPos pos = chunk.getPos();
        // Once the light engine's pending tasks for the column finish, the send hops back to the
        // server thread and reads the viewers again, so players who left meanwhile are skipped.
        light.waitForPendingTasks(pos.x(), pos.z()).thenRun(() -> level.getServer().execute(() -> {
            List<net.minecraft.server.level.ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(pos, false);
            if (players.isEmpty()) return;
            ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(pos, light, null, null);
            for (net.minecraft.server.level.ServerPlayer player : players) player.connection.send(packet);
        }));
    }

    /** Updates the chunk's heightmaps and sky light sources after a cut. */
    private void sources(LevelChunk chunk, Floors f) {
        // With kept cores the columns are primed whole.
        settle(level, chunk, keepsCores ? null : f.floor());
    }

    /**
     * Updates the primed heightmaps and the sky sources of the cut columns only, scanning each down from its floor.
     * With no floors, or in a debug world, everything is primed afresh.
     */
    private static void settle(ServerLevel level, LevelChunk chunk, int[] above) {
        if (above == null || level.isDebug()) {
            primeHeightmaps(level, chunk);
            chunk.initializeLightSources();
            return;
        }
        int minY = chunk.getMinY();
        // Bits per height entry: a chunk 384 blocks tall needs ceillog2(385) = 9.
        int bits = Mth.ceillog2(chunk.getHeight() + 1);
        SimpleBitStorage[] heights = new SimpleBitStorage[HEIGHTMAPS.length];
        int has = 0;
        // Only heightmaps already primed are updated; has records their ordinals as bits.
        for (var type : HEIGHTMAPS) {
            if (!chunk.hasPrimedHeightmap(type)) continue;
            heights[type.ordinal()] = new SimpleBitStorage(bits, 256, chunk.getOrCreateHeightmapUnprimed(type).getRawData());
            has |= 1 << type.ordinal();
        }
        int minSection = SectionPos.blockToSectionCoord(minY);
        LevelChunkSection[] sections = chunk.getSections();
        int filled = chunk.getHighestFilledSectionIndex();
        // Top block of the highest filled section, or minY - 1 when every section is air.
        int top = filled < 0 ? minY - 1 : SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(filled)) + 15;
        ChunkSkyLightSourcesInvoker sky = (ChunkSkyLightSourcesInvoker) chunk.getSkyLightSources();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int lowest = minY - 1;
        int highest = level.getMaxY();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int f = above[lx * 16 + lz];
                if (f == UNTOUCHED) continue;
                int left = has;
                // Everything above the floor has just gone, so the scan starts at the floor or the
                // top filled block, whichever is lower, and includes the floor block itself.
                int m = Math.min(f, top);
                scan:
                while (m >= minY) {
                    LevelChunkSection section = sections[(m >> 4) - minSection];
                    int bottom = m & ~15;
                    // An all-air section is skipped whole by jumping to the block below its base.
                    if (section.hasOnlyAir()) {
                        m = bottom - 1;
                        continue;
                    }
                    for (; m >= bottom; m--) {
                        BlockState state = section.getBlockState(lx, m & 15, lz);
                        if (state.is(Blocks.AIR)) continue;
                        for (int t = 0; t < heights.length; t++) {
                            int bit = 1 << t;
                            if ((left & bit) != 0 && OPAQUE[t].test(state)) {
                                // Heights are stored relative to the world bottom: with minY -64,
                                // an opaque block at 70 gives 70 + 1 + 64 = 135.
                                heights[t].set(lx + lz * 16, m + 1 - minY);
                                left &= ~bit;
                            }
                        }
                        // The scan stops once every tracked type has found its block.
                        if (left == 0) break scan;
                    }
                }
                // A type that found no block in the column is at the bottom.
                for (int t = 0; t < heights.length; t++) if ((left & 1 << t) != 0) heights[t].set(lx + lz * 16, 0);
                if (sky != null) {
                    int y = lowest;
                    // A floor at or below minY - 1 leaves no block, so the column's source is minY
                    // - 1; otherwise the lookup starts just above the floor, capped at the world
                    // top.
                    if (f > lowest) {
                        at.set(lx, Math.min(f, highest) + 1, lz);
                        y = sky.rimulib$findLowestSourceBelow(chunk, at, AIR);
                    }
                    sky.rimulib$set(lx + lz * 16, y);
                }
            }
        }
    }

    /**
     * Values come in ordinal order, so OPAQUE[t] and heights[t] both belong to the type with
     * ordinal t.
     */
    private static final Heightmap.Types[] HEIGHTMAPS = Heightmap.Types.values();
    private static final Predicate<BlockState>[] OPAQUE = Arrays.stream(HEIGHTMAPS)
            .map(Heightmap.Types::isOpaque).toArray(Predicate[]::new);

    /** Runs work for 0 to n - 1 across this thread and the helpers. */
    static void parallel(int n, java.util.function.IntConsumer work) {
        inParallel(n, Long.MAX_VALUE, 0, work);
    }

    private static int inParallel(int n, long deadline, long after, java.util.function.IntConsumer work) {
        if (n <= 0) return 0;
        AtomicInteger next = new AtomicInteger();
        int priority = Thread.currentThread().getPriority();
        // Helpers run at the caller's priority.
        Runnable worker = () -> {
            Thread me = Thread.currentThread();
            // Pool threads take the caller's priority before working.
            if (me.getPriority() != priority) me.setPriority(priority);
            for (int i = next.getAndIncrement(); i < n; i = next.getAndIncrement()) {
                work.accept(i);
                // Stop once the items still to come would run past the deadline.
                if (System.nanoTime() + after * (next.get() + 1L) > deadline) break;
            }
        };
        // No more helpers than items beyond the caller's own.
        int helpers = Math.min(n - 1, BUILDERS);
        var running = new java.util.concurrent.CompletableFuture<?>[helpers];
        for (int h = 0; h < helpers; h++) running[h] = java.util.concurrent.CompletableFuture.runAsync(worker, HELP);
        // The finally waits for every helper even if the caller's own work throws, and a helper's
        // exception surfaces through the join.
        try { worker.run(); }
        finally { java.util.concurrent.CompletableFuture.allOf(running).join(); }
        // Every index handed out below n was done.
        return Math.min(n, next.get());
    }

    private void report() {
        // Pending builds are dropped first; a carving with no chunks logs nothing.
        dropAll();
        if (chunks.isEmpty()) return;
        long took = (System.nanoTime() - started) / 1_000_000;
        // The log lines are formatted on a helper thread; the duration is taken on this thread.
        HELP.execute(() -> {
            Rimulib.log().info("{} cut {} whole sections and {} rim blocks out of {} chunks in {} ms",
                    name, swapped, removed, chunks.size(), took);
            Rimulib.log().info("[carve-timer] {}: load {} ms, floor {} ms, write {} ms, surface {} ms, relight {} ms, "
                    + "worst tick {} ms{}",
                    name, loadNs / 1_000_000, floorNs / 1_000_000, writeNs / 1_000_000, surfaceNs / 1_000_000,
                    relightNs / 1_000_000, worstTickNs / 1_000_000,
                    batch == null ? "" : verified == 0 ? " (batched)"
                            : " (batched, " + mismatched + " of " + verified + " checked columns differ"
                            + (surfaceChecked == 0 ? ")" : ", " + surfaceDiffer + " of " + surfaceChecked
                            + " checked surface blocks)"));
            if (aheadSwapped + aheadMissed > 0) Rimulib.log().info("[carve-timer] {} built ahead: {} chunks swapped in, "
                            + "{} cut on the spot; server thread copies {} ms, swaps {} ms; builders floor {} ms, write {} ms, "
                            + "surface {} ms (wall){}",
                    name, aheadSwapped, aheadMissed, snapNs / 1_000_000, swapNs / 1_000_000,
                    buildFloorNs / 1_000_000, buildWriteNs / 1_000_000, buildSurfaceNs / 1_000_000,
                    aheadChecked == 0 ? "" : ", verify " + aheadDiffer + " of " + aheadChecked + " blocks differ ("
                            + verifyNs / 1_000_000 + " ms, left out)");
        });
    }

    /**
     * Builds loaded chunks up to the front ahead on the builder threads, at most twice perTick at a time.
     * Skipped for cuts landing at once and while a listener walks.
     */
    public void buildAhead(double front) {
        if (walking(level) || atOnce) return;
        // Room is twice perTick less the builds still held: with perTick 12 and 5 held, up to 19
        // more start.
        int room = perTick * 2 - built.size();
        for (int i = next; room > 0 && i < chunks.size() && reach.get(i) <= front; i++) {
            ChunkPos pos = chunks.get(i);
            long key = ChunkPos.pack(pos.x(), pos.z());
            // Chunks already built, or with a build pending for any carving, are skipped, as are
            // unloaded ones.
            if (built.containsKey(key) || IN_FLIGHT.containsKey(key)) continue;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk == null) continue;
            long t0 = System.nanoTime();
            LevelChunkSection[] live = chunk.getSections();
            List<Object> states = new ArrayList<>(live.length);
            List<PalettedContainerRO<Holder<Biome>>> biomes = new ArrayList<>(live.length);
            for (LevelChunkSection section : live) {
                // Block containers are copied on the server thread so the builder never reads live
                // sections; biome containers are passed as they are.
                states.add(section.hasOnlyAir() ? null : section.getStates().copy());
                biomes.add(section.getBiomes());
            }
            // The edit stamp is taken together with the build, so the landing can tell whether the
            // chunk changed in between.
            built.put(key, new Built(chunk, java.util.concurrent.CompletableFuture.supplyAsync(
                    () -> build(pos, states, biomes), BUILD), ChunkEdits.watch(level, key)));
            IN_FLIGHT.put(key, this);
            snapNs += System.nanoTime() - t0;
            room--;
        }
    }

    /**
     * Builds the remaining chunks ahead, as far as the deadline allows.
     *
     * @return true once every build is done.
     */
    private boolean prepare(long deadline) {
        boolean ready = true;
        boolean took = false;
        for (int i = next; i < chunks.size(); i++) {
            ChunkPos pos = chunks.get(i);
            long key = ChunkPos.pack(pos.x(), pos.z());
            Built b = built.get(key);
            // A chunk built earlier counts as ready only once its job has finished; a build
            // pending for another carving does not affect the result.
            if (b != null) { ready &= b.job().isDone(); continue; }
            if (IN_FLIGHT.containsKey(key)) continue;
            // At least one chunk is taken per call.
            if (took && System.nanoTime() >= deadline) return false;
            // An unloaded chunk of a lazy cut is skipped and does not make the result false.
            LevelChunk chunk = lazy ? level.getChunkSource().getChunkNow(pos.x(), pos.z()) : level.getChunk(pos.x(), pos.z());
            if (chunk == null) continue;
            took = true;
            long t0 = System.nanoTime();
            int[] fromBatch = null;
            if (batch != null) {
                fromBatch = new int[256];
                if (!batch.floors(new int[]{pos.x(), pos.z()}, 1, fromBatch)) fromBatch = null;
            }
            Floors f = floors(pos, fromBatch, 0, false);
            long t1 = System.nanoTime();
            floorNs += t1 - t0;
            CompletableFuture<Cut> job;
            // A chunk with no columns to cut gets an already finished, empty cut.
            if (f.count() == 0) {
                job = CompletableFuture.completedFuture(new Cut(false, null, null, null, 0, 0, new long[3], f, null, null));
            } else {
                int lowest = Integer.MAX_VALUE;
                for (int y : f.floor()) if (y != UNTOUCHED && y < lowest) lowest = y;
                LevelChunkSection[] live = chunk.getSections();
                LevelChunkSection[] copies = new LevelChunkSection[live.length];
                long[] prints = new long[live.length];
                // With all 256 columns cut and no cores, sections wholly above the highest floor
                // are emptied without being read, so they are printed WHOLE and fresh() does not
                // check them.
                boolean whole = f.count() == 256 && !keepsCores;
                for (int s = 0; s < live.length; s++) {
                    int base = SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(s));
                    // Sections wholly below the lowest floor are neither copied nor printed; their
                    // print stays zero.
                    if (base + 15 < lowest) continue;
                    if (live[s].hasOnlyAir()) { prints[s] = EMPTY; continue; }
                    copies[s] = new LevelChunkSection(live[s].getStates().copy(), live[s].getBiomes());
                    prints[s] = whole && base > f.highest() ? WHOLE : print(live[s]);
                }
                boolean[] lit = new boolean[live.length];
                boolean[] dirty = new boolean[live.length];
                long[] ns = new long[3];
                Heard heard = telling(level, true) != null ? new Heard() : null;
                // Laying runs here, on the copies, before the carve is scheduled; it only touches
                // the floor block, which the carve keeps, so the order does not change the result.
                lay(pos, copies, f, dirty, ns, heard);
                surfaceNs += ns[2];
                job = CompletableFuture.supplyAsync(() -> {
                    long[] n = carve(pos, copies, f, lit, dirty, ns, heard, false);
                    // Unchanged copies are dropped, so the cut holds replacements only for the
                    // sections it changed.
                    for (int s = 0; s < copies.length; s++) copies[s] = dirty[s] ? copies[s] : null;
                    return new Cut(true, copies, lit, dirty, (int) n[0], n[1], ns, f, heard, prints);
                }, BUILD);
                ready = false;
            }
            built.put(key, new Built(chunk, job, ChunkEdits.watch(level, key)));
            IN_FLIGHT.put(key, this);
            snapNs += System.nanoTime() - t1;
        }
        return ready;
    }

    /**
     * Rebuilds sections from the copied containers on a builder thread, then works out floors,
     * carves and lays there. With no prints, fresh() accepts the result, and no one is told of the
     * changes.
     */
    private Cut build(ChunkPos pos, List<Object> states, List<PalettedContainerRO<Holder<Biome>>> biomes) {
        long t0 = System.nanoTime();
        LevelChunkSection[] sections = new LevelChunkSection[states.size()];
        for (int i = 0; i < sections.length; i++) {
            Object s = states.get(i);
            if (s != null) sections[i] = new LevelChunkSection((PalettedContainer<BlockState>) s, biomes.get(i));
        }
        int[] fromBatch = null;
        if (batch != null) {
            fromBatch = new int[256];
            if (!batch.floors(new int[]{pos.x(), pos.z()}, 1, fromBatch)) fromBatch = null;
        }
        Floors f = floors(pos, fromBatch, 0, false);
        long[] ns = new long[3];
        ns[0] = System.nanoTime() - t0;
        boolean[] lit = new boolean[sections.length];
        boolean[] dirty = new boolean[sections.length];
        long[] n = new long[2];
        if (f.count() > 0) {
            n = carve(pos, sections, f, lit, dirty, ns, null, false);
            lay(pos, sections, f, dirty, ns, null);
        }
        return new Cut(f.count() > 0, sections, lit, dirty, (int) n[0], n[1], ns, f, null, null);
    }

    /** @return server-thread nanoseconds spent checking, for the callers that count the tick's own time against the budget. */
    private long swap(LevelChunk chunk, Cut cut, boolean check) {
        ChunkPos pos = chunk.getPos();
        long checking = 0;
        // Checked before the swap, against the blocks as they are now.
        if (check) checking = verify(chunk, cut);
        long t1 = System.nanoTime();
        aheadSwapped++;
        buildFloorNs += cut.ns()[0];
        buildWriteNs += cut.ns()[1];
        buildSurfaceNs += cut.ns()[2];
        swapped += cut.swapped();
        removed += cut.removed();
        // A cut with no changes still counts as swapped in, but the chunk is left as it is.
        if (!cut.any()) { swapNs += System.nanoTime() - t1; return checking; }
        ChunkEdits.touched(level, ChunkPos.pack(pos.x(), pos.z()));
        LevelChunkSection[] live = chunk.getSections();
        for (int i = 0; i < live.length; i++) if (cut.dirty()[i]) live[i] = cut.sections()[i];
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        for (int i = 0; i < live.length; i++) {
            if (!cut.lit()[i] || live[i].hasOnlyAir()) continue;
            light.updateSectionStatus(SectionPos.of(pos, level.getSectionYFromSectionIndex(i)), false);
        }
        removeBlockEntities(chunk);
        long t2 = System.nanoTime();
        swapNs += t2 - t1;
        // Relights with a full prime, since the built cut carries no partial settle.
        relight(level, chunk, null);
        relightNs += System.nanoTime() - t2;
        return checking;
    }

    /**
     * Re-carves copies of the live sections with the shape's floors on this thread and compares,
     * block by block, every section either cut changed; returns the nanoseconds spent.
     */
    private long verify(LevelChunk chunk, Cut cut) {
        long t0 = System.nanoTime();
        ChunkPos pos = chunk.getPos();
        LevelChunkSection[] live = chunk.getSections();
        LevelChunkSection[] here = new LevelChunkSection[live.length];
        for (int i = 0; i < live.length; i++) here[i] = live[i].hasOnlyAir() ? null
                : new LevelChunkSection(live[i].getStates().copy(), live[i].getBiomes());
        boolean[] lit = new boolean[live.length];
        boolean[] dirty = new boolean[live.length];
        Floors f = floors(pos, null, 0, false);
        if (f.count() > 0) {
            long[] ns = new long[3];
            carve(pos, here, f, lit, dirty, ns, null, false);
            lay(pos, here, f, dirty, ns, null);
        }
        for (int i = 0; i < live.length; i++) {
            if (!dirty[i] && !cut.dirty()[i]) continue;
            LevelChunkSection a = cut.dirty()[i] ? cut.sections()[i] : live[i];
            LevelChunkSection b = dirty[i] ? here[i] : live[i];
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                aheadChecked++;
                aheadDiffer += a.getBlockState(x, y, z) != b.getBlockState(x, y, z) ? 1 : 0;
            }
        }
        long spent = System.nanoTime() - t0;
        verifyNs += spent;
        return spent;
    }

    private static void drop(long key) {
        Carving owner = IN_FLIGHT.remove(key);
        if (owner == null) return;
        // Cancelling does not interrupt a running build; its result is never used, and the owner
        // counts the chunk as missed.
        Built b = owner.built.remove(key);
        if (b == null) return;
        b.job().cancel(false);
        ChunkEdits.unwatch(owner.level, key);
        owner.aheadMissed++;
    }

    private void dropAll() {
        // Unlike drop, cancelling all of a carving's builds does not count them as missed.
        for (Long2ObjectMap.Entry<Built> e : built.long2ObjectEntrySet()) {
            e.getValue().job().cancel(false);
            IN_FLIGHT.remove(e.getLongKey());
            ChunkEdits.unwatch(level, e.getLongKey());
        }
        built.clear();
    }

    private void letGo(int index) {
        // Only indexes with a held ticket release one, so a chunk cut without a ticket releases
        // nothing.
        if (!held.remove(index)) return;
        tickets.release(chunks.get(index));
    }

    private int floorAt(int x, int z) {
        return spared(x, z) ? Integer.MIN_VALUE : shape.floor(x, z);
    }

    private boolean spared(int x, int z) {
        // The spared block protects the 5 by 5 columns within two blocks of it in x and z; the
        // ward snapshot and the live Bulwark state are checked as well.
        return spared != null && Math.abs(x - spared.getX()) <= 2 && Math.abs(z - spared.getZ()) <= 2
                || wardSpared.spares(x, z) || Bulwark.spares(level, x, z);
    }

    private void cut(LevelChunk chunk, int[] floors, int from, boolean check) {
        long t0 = System.nanoTime();
        ChunkPos pos = chunk.getPos();
        // Whatever was built ahead of this chunk is dropped: it is cut here.
        drop(ChunkPos.pack(pos.x(), pos.z()));
        Floors f = floors(pos, floors, from, check);
        if (f.count() > 0) ChunkEdits.touched(level, ChunkPos.pack(pos.x(), pos.z()));
        long t1 = System.nanoTime();
        floorNs += t1 - t0;
        if (f.count() == 0) return;

        LevelChunkSection[] sections = chunk.getSections();
        boolean[] lit = new boolean[sections.length];
        long[] ns = new long[3];

        // A listener that will not keep sections whole makes the cut walk and tell every block.
        boolean walk = listening(level) && (walking(level) || !keepSections(chunk, f));
        Tell tell = telling(level, !walk);
        boolean[] dirty = new boolean[sections.length];
        long[] n = carve(pos, sections, f, lit, dirty, ns, tell, walk);
        lay(pos, sections, f, dirty, ns, tell);
        swapped += n[0];
        removed += n[1];

        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        for (int i = 0; i < sections.length; i++) {
            if (!lit[i] || sections[i].hasOnlyAir()) continue;
            light.updateSectionStatus(SectionPos.of(pos, level.getSectionYFromSectionIndex(i)), false);
        }
        writeNs += ns[1];
        long t2 = System.nanoTime();

        removeBlockEntities(chunk);
        long t3 = System.nanoTime();
        surfaceNs += ns[2] + (t3 - t2);
        // Passing the floors settles only the cut columns; with kept cores the whole chunk is
        // primed.
        relight(level, chunk, keepsCores ? null : f.floor());
        relightNs += System.nanoTime() - t3;
    }

    /** Primes every heightmap by one walk down each column. */
    static void primeHeightmaps(ServerLevel level, ChunkAccess chunk) {
        // A debug world uses the game's own priming.
        if (level.isDebug()) {
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            return;
        }
        int types = HEIGHTMAPS.length;
        int minY = chunk.getMinY();
        int bits = Mth.ceillog2(chunk.getHeight() + 1);
        SimpleBitStorage[] heights = new SimpleBitStorage[types];
        for (Heightmap.Types type : HEIGHTMAPS)
            heights[type.ordinal()] = new SimpleBitStorage(bits, 256, chunk.getOrCreateHeightmapUnprimed(type).getRawData());
        // The scan starts at the top of the highest section and fills every heightmap type in one
        // walk down each column.
        int top = chunk.getHighestSectionPosition() + 16;
        int minSection = SectionPos.blockToSectionCoord(minY);
        LevelChunkSection[] sections = chunk.getSections();
        int all = (1 << types) - 1;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int left = all;
                int m = top - 1;
                scan:
                while (m >= minY) {
                    LevelChunkSection section = sections[(m >> 4) - minSection];
                    int bottom = m & ~15;
                    if (section.hasOnlyAir()) {
                        m = bottom - 1;
                        continue;
                    }
                    for (; m >= bottom; m--) {
                        BlockState state = section.getBlockState(lx, m & 15, lz);
                        if (state.is(Blocks.AIR)) continue;
                        for (int t = 0; t < types; t++) {
                            int bit = 1 << t;
                            if ((left & bit) != 0 && OPAQUE[t].test(state)) {
                                heights[t].set(lx + lz * 16, m + 1 - minY);
                                left &= ~bit;
                            }
                        }
                        if (left == 0) break scan;
                    }
                }
                // A type that found no block in the column is at the bottom.
                for (int t = 0; t < types; t++) if ((left & 1 << t) != 0) heights[t].set(lx + lz * 16, 0);
            }
        }
    }

    private static void relight(ServerLevel level, LevelChunk chunk, int[] above) {
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        settle(level, chunk, above);
        light.propagateLightSources(chunk.getPos());
        chunk.markUnsaved();
        send(level, chunk, light);
    }

    /** Removes block entities standing above their column's floor. */
    private void removeBlockEntities(LevelChunk chunk) {
        // Iterates a copy because removal changes the chunk's set; spared columns count as
        // untouched, so their block entities stay.
        for (BlockPos at : new ArrayList<>(chunk.getBlockEntitiesPos())) {
            int f = floorAt(at.getX(), at.getZ());
            if (f != UNTOUCHED && at.getY() > f) chunk.removeBlockEntity(at);
        }
    }

    /** Each column's floor in a chunk, from the batch or the shape, with spared columns left untouched. */
    private Floors floors(ChunkPos pos, int[] floors, int from, boolean check) {
        int[] floor = new int[256];
        int count = 0, highest = Integer.MIN_VALUE;
        // Computed once, so the per-column spared() test is skipped when nothing at all is spared.
        boolean sparing = spared != null || wardSpared.any() || Bulwark.spared(level).any();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                int f;
                if (floors == null) f = sparing && spared(x, z) ? UNTOUCHED : shape.floor(x, z);
                else {
                    // Batched floors for chunk c start at c * 256 in the array and are read in the
                    // same lx * 16 + lz order.
                    f = sparing && spared(x, z) ? UNTOUCHED : floors[from + lx * 16 + lz];
                    if (check && verify) {
                        // A spared column is handled the same here and there, so only the shapes are compared.
                        verified++;
                        if (f != floorAt(x, z)) mismatched++;
                    }
                }
                floor[lx * 16 + lz] = f;
                if (f == UNTOUCHED) continue;
                count++;
                highest = Math.max(highest, f);
            }
        }
        return new Floors(floor, count, highest);
    }

    /**
     * Empties, per section, the blocks above each column's floor and returns {sections swapped
     * whole, blocks removed}; lit and dirty mark the sections it changed and ns[1] gets the time.
     */
    private long[] carve(ChunkPos pos, LevelChunkSection[] sections, Floors floors, boolean[] lit, boolean[] dirty, long[] ns, Tell tell, boolean walk) {
        long t1 = System.nanoTime();
        int[] floor = floors.floor();
        int count = floors.count(), highest = floors.highest();
        int swapped = 0;
        long removed = 0;
        net.minecraft.world.level.chunk.PalettedContainerFactory factory = level.palettedContainerFactory();
        SectionCut bulk = null;

        int lowest = Integer.MAX_VALUE;
        for (int f : floor) if (f != UNTOUCHED && f < lowest) lowest = f;

        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            int base = SectionPos.sectionToBlockCoord(level.getSectionYFromSectionIndex(i));
            // Sections entirely below the lowest floor are left alone.
            if (base + 15 <= lowest) continue;
            // maybeHas only reports that a kept block may be present, so such sections go block by
            // block.
            boolean keeps = keepsCores && section.maybeHas(Carving::kept);

            // A section above every floor is replaced by an empty one; a walking cut tells each block first.
            if (count == 256 && base > highest && !keeps) {
                swapped++;
                if (walk && tell != null) {
                    for (int ly = 0; ly < 16; ly++) {
                        for (int lx = 0; lx < 16; lx++) {
                            for (int lz = 0; lz < 16; lz++) {
                                BlockState was = section.getBlockState(lx, ly, lz);
                                if (!was.isAir()) tell.changed(pos.getMinBlockX() + lx, base + ly, pos.getMinBlockZ() + lz, was);
                            }
                        }
                    }
                }
                sections[i] = new LevelChunkSection(factory.createForBlockStates(), section.getBiomes());
            } else {
                int gone = -1;
                if (tell == null && !keeps) {
                    if (bulk == null) bulk = new SectionCut(floor);
                    // Without listeners or cores the section may be cut in bulk; a negative result
                    // sends it through the block-by-block loop.
                    gone = bulk.cut(sections, i, base, base > highest, factory);
                }
                if (gone < 0) {
                    gone = 0;
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            int f = floor[lx * 16 + lz];
                            if (f == UNTOUCHED || f >= base + 15) continue;
                            // Starts one above the floor: with floor 70 in the section based at
                            // 64, ly starts at 7 (y 71); a floor below the base starts at 0.
                            for (int ly = Math.max(0, f - base + 1); ly < 16; ly++) {
                                // Kept cores stay.
                                if (keeps && kept(section.getBlockState(lx, ly, lz))) continue;
                                BlockState was = section.setBlockState(lx, ly, lz, AIR, false);
                                if (was.isAir()) continue;
                                gone++;
                                if (tell != null) tell.changed(pos.getMinBlockX() + lx, base + ly, pos.getMinBlockZ() + lz, was);
                            }
                        }
                    }
                }
                // A section with nothing removed is not marked lit or dirty.
                if (gone == 0) continue;
                removed += gone;
            }
            lit[i] = true;
            dirty[i] = true;
        }
        ns[1] += System.nanoTime() - t1;
        return new long[]{swapped, removed};
    }

    /** Replaces the block at each column's floor with what the surface gives for it. */
    private void lay(ChunkPos pos, LevelChunkSection[] sections, Floors floors, boolean[] dirty, long[] ns, Tell tell) {
        long t2 = System.nanoTime();
        int[] floor = floors.floor();
        if (surface != null) for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int f = floor[lx * 16 + lz];
                // Columns left alone or whose floor lies outside the world are skipped, as are
                // floors in missing or all-air sections.
                if (f == UNTOUCHED || f < level.getMinY() || f > level.getMaxY()) continue;
                int si = level.getSectionIndex(f);
                LevelChunkSection section = sections[si];
                if (section == null || section.hasOnlyAir()) continue;
                BlockState was = section.getBlockState(lx, f & 15, lz);
                // An air floor or a kept core is not replaced; a null or identical surface state
                // leaves the block as it is.
                BlockState now = was.isAir() || keepsCores && kept(was) ? null
                        : surface.at(pos.getMinBlockX() + lx, f, pos.getMinBlockZ() + lz, was);
                if (now == null || now == was) continue;
                section.setBlockState(lx, f & 15, lz, now, false);
                dirty[si] = true;
                if (tell != null) tell.changed(pos.getMinBlockX() + lx, f, pos.getMinBlockZ() + lz, was);
            }
        }
        ns[2] += System.nanoTime() - t2;
    }

    /** Puts sections built elsewhere into a chunk, dropping block entities that no longer fit their block. */
    public static void swap(ServerLevel level, LevelChunk chunk, LevelChunkSection[] sections) {
        ChunkPos pos = chunk.getPos();
        long key = ChunkPos.pack(pos.x(), pos.z());
        // A pending build for the chunk is cancelled, since the chunk is about to change.
        drop(key);
        ChunkEdits.touched(level, key);
        LevelChunkSection[] live = chunk.getSections();
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        for (int i = 0; i < live.length && i < sections.length; i++) {
            // Null entries keep their live sections; extra entries beyond the chunk's height are
            // ignored.
            if (sections[i] == null) continue;
            live[i] = sections[i];
            if (!live[i].hasOnlyAir()) light.updateSectionStatus(SectionPos.of(pos, level.getSectionYFromSectionIndex(i)), false);
        }
        for (BlockPos at : new ArrayList<>(chunk.getBlockEntitiesPos())) {
            BlockEntity be = chunk.getBlockEntities().get(at);
            BlockState now = chunk.getBlockState(at);
            // A block entity stays only if its block still has one and is the same block; this
            // method does not relight or resend.
            if (be == null || now.hasBlockEntity() && now.getBlock() == be.getBlockState().getBlock()) continue;
            chunk.removeBlockEntity(at);
        }
        chunk.markUnsaved();
    }

    /** Heightmaps and light after a shape changed, and the chunk sent again to the players who see it. */
    public static void relight(ServerLevel level, LevelChunk chunk) {
        relight(level, chunk, null);
    }

    /** Primes heightmaps and light sources of many chunks on the helpers, then relights and sends them. */
    public static void relightAll(ServerLevel level, List<LevelChunk> chunks) {
        int n = chunks.size();
        // Priming and light sources run in parallel across chunks; light propagation and sending
        // follow on this thread.
        parallel(n, c -> {
            LevelChunk chunk = chunks.get(c);
            primeHeightmaps(level, chunk);
            chunk.initializeLightSources();
        });
        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        @SuppressWarnings("unchecked")
        List<net.minecraft.server.level.ServerPlayer>[] players = new List[n];
        boolean[] byHelpers = new boolean[n];
        for (int c = 0; c < n; c++) {
            LevelChunk chunk = chunks.get(c);
            light.propagateLightSources(chunk.getPos());
            chunk.markUnsaved();
            players[c] = level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false);
            byHelpers[c] = !players[c].isEmpty() && chunk.getBlockEntities().isEmpty();
        }
        sendAll(chunks, players, byHelpers, n, light);
    }

    private static void send(ServerLevel level, LevelChunk chunk, ThreadedLevelLightEngine light) {
        List<net.minecraft.server.level.ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false);
        // Nothing is built or sent when no player sees the chunk.
        if (players.isEmpty()) return;
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(chunk, light, null, null);
        for (net.minecraft.server.level.ServerPlayer player : players) player.connection.send(packet);
        lightAfter(chunk, light);
    }

    /** Sends a chunk again to the players who see it. */
    public static void resend(ServerLevel level, LevelChunk chunk) {
        // Unlike send, nothing is primed or propagated and no light update follows; the packet
        // takes the light as it stands.
        chunk.markUnsaved();
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.getChunkSource().getLightEngine(), null, null);
        for (net.minecraft.server.level.ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false))
            player.connection.send(packet);
    }

    private static double sqr(double x) {
        return x * x;
    }
}
