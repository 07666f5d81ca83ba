package cyou.rimuru.rimulib.mc1201.api;

import cyou.rimuru.rimulib.mc1201.terrain.Carving;
import cyou.rimuru.rimulib.mc1201.terrain.TimeTurn;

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
 * Public entry point for terrain carving. Every call here delegates to {@link Carving} or
 * {@link TimeTurn}.
 */
public final class CarveApi {

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private CarveApi() {}

    /** The floor value for a column the cut leaves alone. */
    public static final int UNTOUCHED = Integer.MIN_VALUE;

    /** The floor height per column, or {@link #UNTOUCHED}. */
    @FunctionalInterface
    public interface Floor {
        /**
         * Return a floor height for the column, or UNTOUCHED to leave it alone. Integer.MIN_VALUE
         * lies below any block height a level can have, so it cannot be mistaken for a real floor.
         */
        int at(int x, int z);
    }

    /** The block laid onto the carved ground at a position. */
    @FunctionalInterface
    public interface Surface {
        BlockState at(int x, int y, int z, BlockState ground);
    }

    /** Merges a block with the world around it, reading neighbours through {@code neighbours}. */
    @FunctionalInterface
    public interface Joiner {
        BlockState join(BlockState ground, BlockPos at, Function<BlockPos, BlockState> neighbours);
    }

    /** Observes carves: which levels it listens on, which sections to keep, and changed blocks. */
    public interface Watcher {

        void changed(ServerLevel level, int x, int y, int z, BlockState was);

        default boolean listening() { return true; }

        /**
         * Falls back to listening(), so overriding only the no-argument form applies to every
         * level. The adapter in watch forwards only this overload, so listening() reaches Carving
         * through this default.
         */
        default boolean listening(ServerLevel level) { return listening(); }

        default boolean keepSection(ServerLevel level, LevelChunk chunk, int sectionIndex) {
            // No section is kept unless an implementation overrides this.
            return false;
        }
    }

    /** A column cut of {@code radius} around {@code centre}. */
    public static Cut column(ServerLevel level, Vec3 centre, double radius) {
        // No block is spared.
        return column(level, centre, radius, null);
    }

    /** {@code spare} is handed to the carving as the block to spare; may be {@code null}. */
    public static Cut column(ServerLevel level, Vec3 centre, double radius, BlockPos spare) {
        return new Cut(new Carving(level, centre, radius, spare));
    }

    /**
     * Flattens every column whose centre lies within {@code radius} of {@code centre} to
     * {@code height}; columns outside the disc are {@link #UNTOUCHED}.
     */
    public static Cut flatten(ServerLevel level, Vec3 centre, double radius, int height) {
        // Squares the radius once so each column compares squared distances without a square root.
        double r2 = radius * radius;
        // A null surface lays nothing on the flattened ground, and the next overload passes no
        // spared block.
        return flatten(level, centre, radius, (x, z) -> {
            // The +0.5 measures from the middle of the block column, not its corner. With centre
            // (0, 0) and radius 3, column (2, 1) gives dx 2.5, dz 1.5 and d2 8.5, which is within
            // 9, so it is flattened.
            double dx = x + 0.5 - centre.f_82479_, dz = z + 0.5 - centre.f_82481_;
            double d2 = dx * dx + dz * dz;
            // A column exactly on the rim (d2 == r2) is included.
            return d2 <= r2 ? height : UNTOUCHED;
        }, null);
    }

    /** {@code surface} may be {@code null} for none. */
    public static Cut flatten(ServerLevel level, Vec3 centre, double radius,
                              Floor floor, Surface surface) {
        return flatten(level, centre, radius, floor, surface, null);
    }

    public static Cut flatten(ServerLevel level, Vec3 centre, double radius,
                              Floor floor, Surface surface, BlockPos spare) {
        // The floor must not be null. Taking a method reference on null throws here, unlike a null
        // surface, which is let through.
        return new Cut(Carving.flatten(level, centre, radius, floor(floor), surface(surface), spare));
    }

    /** {@code halfWidth} gives the half width along the slit's length. */
    public static Cut slit(ServerLevel level, Vec3 centre, double halfLength,
                          DoubleUnaryOperator halfWidth) {
        // These shapes take no spared block.
        return new Cut(Carving.slit(level, centre, halfLength, halfWidth, null));
    }

    public static Cut wedge(ServerLevel level, Vec3 apex, Vec3 heading, double start, double length,
                            double halfWidth, double spread) {
        return new Cut(Carving.wedge(level, apex, heading, start, length, halfWidth, spread, null));
    }

    /** {@code surface} may be {@code null} for none. */
    public static Cut line(ServerLevel level, Vec3 start, Vec3 heading, double length,
                           double halfWidth, Floor floor, Surface surface) {
        return new Cut(Carving.line(level, start, heading, length, halfWidth, floor(floor),
                surface(surface), null));
    }

    /** {@code surface} may be {@code null} for none. */
    public static Cut lens(ServerLevel level, Vec3 centre, Vec3 heading, double halfLength,
                           DoubleUnaryOperator halfWidth, Floor floor, Surface surface) {
        return new Cut(Carving.lens(level, centre, heading, halfLength, halfWidth, floor(floor),
                surface(surface), null));
    }

    /** Sets the given blocks in {@code level}. */
    public static void paint(ServerLevel level, Map<BlockPos, BlockState> blocks) {
        Carving.paint(level, blocks);
    }

    /** Swaps {@code fresh} into {@code chunk}'s sections. */
    public static void swap(ServerLevel level, LevelChunk chunk, LevelChunkSection[] fresh) {
        Carving.swap(level, chunk, fresh);
    }

    /** Relights {@code chunk}. */
    public static void relight(ServerLevel level, LevelChunk chunk) {
        Carving.relight(level, chunk);
    }

    /** Re-sends {@code chunk} to players. */
    public static void resend(ServerLevel level, LevelChunk chunk) {
        Carving.resend(level, chunk);
    }

    /** Registers which block states carves keep. */
    public static void keepBlocks(Predicate<BlockState> falls) {
        // Registers a static rule on Carving that is not tied to any one Cut. Cut.keepBlocks
        // switches keeping on for a single carving.
        Carving.keepCores(falls);
    }

    /** Registers the joiner carves use to merge blocks with their neighbours. */
    public static void joinWith(Joiner joiner) {
        // The method reference captures joiner, so a null joiner throws here rather than at carve
        // time.
        Carving.joinWith(joiner::join);
    }

    /** Registers a watcher for carves. */
    public static void watch(Watcher watcher) {
        // Carving only ever sees this adapter, which forwards each call unchanged to watcher.
        Carving.watch(new Carving.Watcher() {
            @Override
            public boolean listening(ServerLevel level) { return watcher.listening(level); }

            @Override
            public boolean keepSection(ServerLevel level, LevelChunk chunk, int sectionIndex) {
                return watcher.keepSection(level, chunk, sectionIndex);
            }

            @Override
            public void changed(ServerLevel level, int x, int y, int z, BlockState was) {
                watcher.changed(level, x, y, z, was);
            }
        });
    }

    /** Registers a server-side listener for time turns. */
    public static void onTimeTurn(Consumer<ServerLevel> onPeak) {
        TimeTurn.onServer(onPeak);
    }

    /** Turns time in {@code level}. */
    public static void turnTime(ServerLevel level) {
        TimeTurn.turn(level);
    }

    /** Adapts the public interfaces to the ones {@link Carving} takes. */
    private static Carving.Floor floor(Floor floor) { return floor::at; }

    private static Carving.Surface surface(Surface surface) {
        // A null surface stays null instead of being wrapped, because a method reference on null
        // would throw.
        return surface == null ? null : surface::at;
    }

    /** A chainable handle on one carving. */
    public static final class Cut {
        /**
         * Each Cut wraps exactly one Carving. The builder methods change that carving and return
         * this, so calls can be chained.
         */
        private final Carving carving;

        private Cut(Carving carving) {
            this.carving = carving;
        }

        public Cut named(String name) {
            carving.named(name);
            return this;
        }

        public Cut keepBlocks() {
            carving.keepsCores();
            return this;
        }

        public Cut perTick(int sections) {
            carving.perTick(sections);
            return this;
        }

        public Cut lazy() {
            carving.lazy();
            return this;
        }

        /** Holds and releases chunk tickets through the given callbacks. */
        public Cut streaming(Consumer<ChunkPos> hold, Consumer<ChunkPos> release) {
            // Carving decides when to call hold and release. Both are forwarded unchanged to the
            // given callbacks.
            carving.streaming(new Carving.Tickets() {
                @Override
                public void hold(ChunkPos chunk) { hold.accept(chunk); }

                @Override
                public void release(ChunkPos chunk) { release.accept(chunk); }
            });
            return this;
        }

        public Cut atOnce(boolean on) {
            carving.atOnce(on);
            return this;
        }

        public Cut prepare() {
            // Goes through the static Carving.prepare, which takes the carving, not an instance
            // method.
            Carving.prepare(carving);
            return this;
        }

        public boolean ready() {
            return carving.ready();
        }

        public void cancel() {
            // Calls abandon, which is a different Carving method from the ones stop and finish
            // call.
            carving.abandon();
        }

        public Cut start() {
            // Starting goes through the static Carving.linger rather than an instance call.
            Carving.linger(carving);
            return this;
        }

        public void tick() {
            carving.tick();
        }

        public void tick(double latitude) {
            carving.tick(latitude);
        }

        public boolean done() {
            return carving.done();
        }

        public void stop() {
            carving.stop();
        }

        public void finish() {
            carving.finish();
        }

        public List<ChunkPos> chunks() {
            return carving.chunks();
        }
    }
}
