package cyou.rimuru.rimulib.api;

import cyou.rimuru.rimulib.terrain.Carving;
import cyou.rimuru.rimulib.terrain.TimeTurn;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * Cuts carved into the ground. Each factory returns a {@link Cut} that is
 * configured, optionally prepared, and then started.
 */
public final class CarveApi {

    /** "Leave this column alone" from the column floor callback. */
    public static final int UNTOUCHED = Integer.MIN_VALUE;

    private CarveApi() {
        // no instances; static facade only
    }

    /** The cut bed: the surface Y to leave at column (x, z), or {@link #UNTOUCHED}. */
    public interface Floor {
        int at(int x, int z);
    }

    /** The block for one position of a cut, given the state it held. */
    public interface Surface {
        BlockState at(int x, int y, int z, BlockState was);
    }

    /**
     * Chooses the state for a block joined onto a cut: the state the cut
     * wants, its position, and a lookup for the blocks around it.
     */
    public interface Joiner {
        BlockState join(BlockState want, BlockPos pos, Function<BlockPos, BlockState> world);
    }

    /**
     * Passive awareness of carving: whether anyone listens in a level,
     * whether a chunk section must be kept, and every block a cut changed
     * together with the state it held before.
     */
    public interface Watcher {
        void changed(ServerLevel level, int x, int y, int z, BlockState was);

        default boolean listening() {
            return true;
        }

        /**
         * By default this defers to listening(). Overriding this form makes listening()
         * irrelevant, because the adapter in watch() only calls this one.
         */
        default boolean listening(ServerLevel level) {
            return listening();
        }

        /**
         * By default no section is kept.
         */
        default boolean keepSection(ServerLevel level, LevelChunk chunk, int index) {
            return false;
        }
    }

    // ---- Shapes ----

    /** A column cut of the given radius around {@code centre}. */
    public static Cut column(ServerLevel level, Vec3 centre, double radius) {
        // No spared position is passed.
        return column(level, centre, radius, null);
    }

    public static Cut column(ServerLevel level, Vec3 centre, double radius, BlockPos spared) {
        return new Cut(new Carving(level, centre, radius, spared));
    }

    /** Flatten the disc of {@code radius} around {@code centre} to floor height {@code y}. */
    public static Cut flatten(ServerLevel level, Vec3 centre, double radius, int y) {
        // The squared radius is computed once, so each column check compares squared distances and
        // needs no square root.
        double rsq = radius * radius;
        return flatten(level, centre, radius, (x, z) -> {
            // Distances are measured from block centres. With centre (0.5, _, 0.5) and radius 2,
            // column (2, 0) gives 4 ≤ 4 and is cut, while (2, 1) gives 5 > 4 and is left.
            double dx = x + 0.5 - centre.x;
            double dz = z + 0.5 - centre.z;
            return dx * dx + dz * dz <= rsq ? y : UNTOUCHED;
        }, null);
    }

    /** A flatten with a varying floor and an optional surface callback. */
    public static Cut flatten(ServerLevel level, Vec3 centre, double radius,
            Floor floor, Surface surface) {
        return flatten(level, centre, radius, floor, surface, null);
    }

    public static Cut flatten(ServerLevel level, Vec3 centre, double radius,
            Floor floor, Surface surface, BlockPos spared) {
        // floor must not be null, because binding f::at on a null reference throws
        // NullPointerException in floor(). surface may be null.
        return new Cut(Carving.flatten(level, centre, radius, floor(floor), surface(surface), spared));
    }

    /** A slit around {@code centre} whose half width varies along its length. */
    public static Cut slit(ServerLevel level, Vec3 centre, double halfLength,
            DoubleUnaryOperator halfWidth) {
        // A slit takes no floor, surface or spared position, and passes null for the spared one.
        return new Cut(Carving.slit(level, centre, halfLength, halfWidth, null));
    }

    /** A wedge fanning out from {@code apex} along {@code heading}. */
    public static Cut wedge(ServerLevel level, Vec3 apex, Vec3 heading,
            double start, double length, double halfWidth, double spread) {
        return new Cut(Carving.wedge(level, apex, heading, start, length, halfWidth, spread, null));
    }

    /** A straight cut from {@code start} along {@code heading}. */
    public static Cut line(ServerLevel level, Vec3 start, Vec3 heading,
            double length, double halfWidth, Floor floor, Surface surface) {
        return new Cut(Carving.line(level, start, heading, length, halfWidth, floor(floor), surface(surface), null));
    }

    /** A lens-shaped cut around {@code centre} along {@code heading}. */
    public static Cut lens(ServerLevel level, Vec3 centre, Vec3 heading,
            double halfLength, DoubleUnaryOperator halfWidth, Floor floor, Surface surface) {
        return new Cut(Carving.lens(level, centre, heading, halfLength, halfWidth, floor(floor), surface(surface), null));
    }

    // ---- Writing into the level ----

    /** Write the given blocks into the level. */
    public static void paint(ServerLevel level, Map<BlockPos, BlockState> blocks) {
        Carving.paint(level, blocks);
    }

    /** Swap sections into a live chunk. */
    public static void swap(ServerLevel level, LevelChunk chunk, LevelChunkSection[] sections) {
        Carving.swap(level, chunk, sections);
    }

    /** Relight a chunk. */
    public static void relight(ServerLevel level, LevelChunk chunk) {
        Carving.relight(level, chunk);
    }

    /** Send a chunk again to the clients watching it. */
    public static void resend(ServerLevel level, LevelChunk chunk) {
        Carving.resend(level, chunk);
    }

    // ---- Registration ----

    /** Blocks matching {@code blocks} are kept by cuts that keep blocks. */
    public static void keepBlocks(Predicate<BlockState> blocks) {
        Carving.keepCores(blocks);
    }

    /** Register a joiner; it returns a state to place. */
    public static void joinWith(Joiner joiner) {
        // The method reference is bound immediately, so a null joiner throws NullPointerException
        // here rather than when the joiner is used.
        Carving.joinWith(joiner::join);
    }

    /** Register passive awareness of carving (see {@link Watcher}). */
    public static void watch(Watcher watcher) {
        // The adapter forwards only the level-aware listening. A watcher's no-argument listening()
        // is reached only through its default listening(level).
        Carving.watch(new Carving.Watcher() {
            @Override public boolean listening(ServerLevel level) { return watcher.listening(level); }
            @Override public boolean keepSection(ServerLevel level, LevelChunk chunk, int index) {
                return watcher.keepSection(level, chunk, index);
            }
            @Override public void changed(ServerLevel level, int x, int y, int z, BlockState was) {
                watcher.changed(level, x, y, z, was);
            }
        });
    }

    // ---- Time turn ----

    /** Run {@code listener} on each time turn of a level. */
    public static void onTimeTurn(Consumer<ServerLevel> listener) {
        TimeTurn.onServer(listener);
    }

    /** Trigger a time turn in {@code level}. */
    public static void turnTime(ServerLevel level) {
        TimeTurn.turn(level);
    }

    /**
     * Binding f::at dereferences f straight away, so a null floor fails here. surface() below
     * passes null through unchanged.
     */
    private static cyou.rimuru.rimulib.terrain.Carving.Floor floor(Floor f) {
        return f::at;
    }

    private static cyou.rimuru.rimulib.terrain.Carving.Surface surface(Surface s) {
        return s == null ? null : s::at;
    }

    /** One cut, from configuration through running to finished. */
    public static final class Cut {
        /**
         * Each Cut wraps exactly one Carving. The constructor is private, so cuts come only from
         * the factories above.
         */
        private final Carving carving;

        private Cut(Carving carving) {
            this.carving = carving;
        }

        /** Name the cut. */
        public Cut named(String label) {
            // Every setter changes the shared carving and returns this, so calls can be chained
            // before prepare() or start().
            carving.named(label);
            return this;
        }

        /** Keep the registered blocks in this cut. */
        public Cut keepBlocks() {
            carving.keepsCores();
            return this;
        }

        /** Chunks handled per tick. */
        public Cut perTick(int chunks) {
            carving.perTick(chunks);
            return this;
        }

        public Cut lazy() {
            carving.lazy();
            return this;
        }

        /** Hold and release the cut's chunks through the given callbacks. */
        public Cut streaming(Consumer<ChunkPos> hold, Consumer<ChunkPos> release) {
            // Each hold or release call from the carving is forwarded to the matching consumer.
            carving.streaming(new Carving.Tickets() {
                @Override public void hold(ChunkPos pos) { hold.accept(pos); }
                @Override public void release(ChunkPos pos) { release.accept(pos); }
            });
            return this;
        }

        /** Whether to carve the whole cut at once. */
        public Cut atOnce(boolean on) {
            carving.atOnce(on);
            return this;
        }

        /** Prepare the cut before it starts. */
        public Cut prepare() {
            // Check ready() before start() to know whether the preparation has finished.
            cyou.rimuru.rimulib.terrain.Carving.prepare(carving);
            return this;
        }

        /** True once the prepared cut is ready to start. */
        public boolean ready() {
            return carving.ready();
        }

        /** Abandon the cut. */
        public void cancel() {
            carving.abandon();
        }

        /** Start the cut. */
        public Cut start() {
            cyou.rimuru.rimulib.terrain.Carving.linger(carving);
            return this;
        }

        /** One step of the cut. */
        public void tick() {
            // tick() and tick(double) go straight to the carving. The Cut keeps no progress of its
            // own.
            carving.tick();
        }

        /** One step of the cut up to {@code front}. */
        public void tick(double front) {
            carving.tick(front);
        }

        /** Whether the cut has finished. */
        public boolean done() {
            return carving.done();
        }

        /** Stop the cut where it stands. */
        public void stop() {
            carving.stop();
        }

        /** Finish the cut now. */
        public void finish() {
            carving.finish();
        }

        /** Chunks of the cut. */
        public List<ChunkPos> chunks() {
            return carving.chunks();
        }
    }
}
