package cyou.rimuru.rimulib.mc1201.world;

import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.mixin.ProtoChunkTicksAccessor;
import cyou.rimuru.rimulib.mc1201.terrain.SectionCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * Turns a chunk of an inverted dimension upside down between the dimension's lower and upper bound: blocks, biomes,
 * block entities and creatures are mirrored, scheduled ticks and post-processing marks are dropped, and heightmaps and
 * light sources are rebuilt.
 */
public final class Inversion {

    /** Chunks this has turned over, what that has cost, and the creatures moved with them. */
    private static final AtomicLong CHUNKS = new AtomicLong();
    /**
     * Time is added for every call to apply, including chunks that were skipped or failed, but
     * CHUNKS counts only chunks that were flipped.
     */
    private static final AtomicLong NANOS = new AtomicLong();
    private static final AtomicLong CREATURES = new AtomicLong();

    /**
     * Chunks already turned over, so that none is mirrored twice. Weak so a chunk is forgotten once nothing else holds
     * it.
     */
    private static final Set<ChunkAccess> HANDLED = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /** How far, in blocks, {@link #landing} searches around the requested column. */
    private static final int SEARCH = 48;

    private Inversion() {}

    /**
     * Whether {@code chunk} is a proto chunk of a live inverted dimension that has not been turned over yet.
     */
    public static boolean due(ServerLevel level, ChunkAccess chunk) {
        return WorldShapes.inverted(level) && chunk instanceof ProtoChunk
                && !(chunk instanceof ImposterProtoChunk) // a wrapper around an already finished chunk
                && !chunk.m_6415_().m_62427_(ChunkStatus.f_62323_)
                && WorldShapes.live(level)
                && !HANDLED.contains(chunk);
    }

    public static ChunkAccess apply(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light) {
        // Marked before the try so that a chunk whose flip throws is also remembered, and due()
        // will not offer it again.
        HANDLED.add(chunk);
        var started = System.nanoTime();
        try {
            var dim = WorldShapes.get(level.m_46472_());
            // With no shape, or a shape that is not inverted, the chunk is left untouched and
            // uncounted.
            if (dim != null && dim.inverted()) {
                flip(level, chunk, light, dim.lo(), dim.hi());
                CHUNKS.incrementAndGet();
            }
        } catch (RuntimeException e) {
            // If this chunk cannot be turned over, it is logged and returned as it is.
            Rimulib.log().error("Could not turn chunk {} in {} upside down", chunk.m_7697_(), level.m_46472_().m_135782_(), e);
        }
        NANOS.addAndGet(System.nanoTime() - started);
        return chunk;
    }

    private static void flip(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light, int lo, int hi) {
        var sections = chunk.m_7103_();
        // Sections outside the bounds keep the same objects in this clone. Only indices inside the
        // bounds are replaced with new sections.
        var mirrored = sections.clone();
        // Captured before the swap, because afterwards the array holds the mirrored sections and
        // the old emptiness is lost.
        var wereEmpty = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) {
            wereEmpty[i] = sections[i].m_188008_();
        }
        var biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        int minY = chunk.m_141937_();

        // When both bounds fall on section boundaries, whole sections are mirrored and swapped.
        // Otherwise the blocks are mirrored one by one.
        if ((lo - minY & 15) == 0 && (hi + 1 - minY & 15) == 0) {
            var a = chunk.m_151564_(lo);
            var b = chunk.m_151564_(hi);
            for (int i = a; i <= b; i++) {
                // Section i lands at a+b-i. With a 4 and b 19, section 4 goes to 19 and section 19
                // goes to 4.
                mirrored[a + b - i] = mirrorSection(sections[i], biomes);
            }
        } else {
            mirrorBlocks(chunk, sections, mirrored, lo, hi);
            mirrorBiomes(chunk, sections, mirrored, lo, hi, biomes);
        }
        // Block entities inside the bounds are removed and re-added as copies at their mirrored height.
        var movedTiles = new ArrayList<BlockPos>();
        var flippedTiles = new ArrayList<CompoundTag>();
        // This is a snapshot of the positions. The chunk's block entities are removed and added
        // only after this loop.
        for (var pos : Set.copyOf(chunk.m_5928_())) {
            if (pos.m_123342_() < lo || pos.m_123342_() > hi)
                continue;
            // Recorded before the null check, so a position without a readable block entity is
            // still removed and not re-added.
            movedTiles.add(pos);
            var tile = chunk.m_8051_(pos);
            if (tile == null)
                continue;
            tile = tile.m_6426_();
            // With lo 0 and hi 255, a block entity at y 10 moves to 245.
            int mirroredY = lo + hi - pos.m_123342_();
            tile.m_128405_("y", mirroredY);
            // This is read from the new layout. Masking with 15 also gives the local layer for
            // negative y, so -1 gives 15.
            var sitsAt = mirrored[chunk.m_151564_(mirroredY)]
                    .m_62982_(pos.m_123341_() & 15, mirroredY & 15, pos.m_123343_() & 15);
            if (!sitsAt.m_155947_())
                continue; // the mirrored block no longer carries a block entity
            flippedTiles.add(tile);
        }

        // Creatures are flipped as copies, never in the chunk's own tags. Like blocks and block
        // entities, only creatures inside the bounds are turned.
        var flippedCreatures = new java.util.ArrayList<CompoundTag>();
        for (var borrowed : chunk.m_63293_()) {
            var creature = borrowed.m_6426_();
            var at = creature.m_128437_("Pos", 6);
            if (at.size() != 3 || (at.m_128772_(1) >= lo && at.m_128772_(1) < hi + 1))
                flipCreature(creature, lo, hi);
            flippedCreatures.add(creature);
        }

        // Write the mirrored result directly into the section array instead of reconstructing the chunk.
        System.arraycopy(mirrored, 0, sections, 0, sections.length);
        // Removals run before additions, so a copy placed where another block entity used to be is
        // not wiped by that removal.
        for (var pos : movedTiles)
            chunk.m_8114_(pos);
        for (var tile : flippedTiles)
            chunk.m_5604_(tile);

        // The list is cleared and refilled in place, so the chunk keeps the same list object.
        chunk.m_63293_().clear();
        chunk.m_63293_().addAll(flippedCreatures);
        CREATURES.addAndGet(flippedCreatures.size());

        // Scheduled ticks and post-processing marks point at the old positions, so they are dropped.
        clearTicks(chunk.m_183531_());
        clearTicks(chunk.m_183526_());
        for (var marks : chunk.m_6720_())
            if (marks != null)
                marks.clear();

        // Only heightmap types the chunk already has are rebuilt. They are collected before any
        // heightmap is replaced.
        var toRebuild = EnumSet.noneOf(Heightmap.Types.class);
        for (var entry : chunk.m_6890_())
            toRebuild.add(entry.getKey());
        for (var type : toRebuild)
            chunk.m_6511_(type, new Heightmap(chunk, type).m_64239_());
        Heightmap.m_64256_(chunk, toRebuild);

        chunk.m_284190_();

        // Tell the light engine about sections that were empty and now hold blocks.
        for (int i = 0; i < sections.length; i++)
            if (wereEmpty[i] && !sections[i].m_188008_())
                light.m_6191_(SectionPos.m_123196_(chunk.m_7697_(), chunk.m_151568_(i)), false);

        chunk.m_8092_(true);
    }

    /**
     * A new section holding {@code from} turned upside down, with each block state flipped and the biomes mirrored as
     * well.
     */
    private static LevelChunkSection mirrorSection(LevelChunkSection from, Registry<Biome> biomes) {
        // The container starts as all air. Air is never written, so only non-air flipped states
        // are set.
        var states = new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_);
        if (!from.m_188008_()) {
            var source = from.m_63019_();
            // The last flipped state is remembered, since neighbouring blocks are often the same.
            BlockState mirror = null, mirrored = null;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        var block = source.m_63087_(x, y, z);
                        // States are compared by reference. Each block state is a single shared
                        // instance.
                        if (block != mirror) {
                            mirror = block;
                            mirrored = VerticalFlip.flip(block);
                        }
                        if (!mirrored.m_60795_())
                            states.m_63127_(x, 15 - y, z, mirrored);
                    }
        }

        // Biomes are stored every four blocks, so a section holds 4 layers of them.
        var biomesRead = from.m_187996_();
        var flippedBiomes = new PalettedContainer<>(
                biomes.m_206115_(),
                biomes.m_246971_(Biomes.f_48202_), PalettedContainer.Strategy.f_188138_);
        // Every cell is written, so the default biome is never what ends up stored. Biome layer 0
        // becomes 3.
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    flippedBiomes.m_63127_(x, 3 - y, z, biomesRead.m_63087_(x, y, z));

        return new LevelChunkSection(states, flippedBiomes);
    }

    /**
     * Used when the dimension bounds do not fall on section boundaries: every section inside the bounds is copied, then
     * each block layer is written, flipped, into its mirrored layer.
     */
    private static void mirrorBlocks(ProtoChunk chunk, LevelChunkSection[] storage, LevelChunkSection[] mirrored, int lo, int hi) {
        int first = chunk.m_151564_(lo);
        int last = chunk.m_151564_(hi);
        // Each section in range starts as a full copy. This lets blocks of edge sections that lie
        // outside lo..hi keep their place, and only layers inside the bounds are overwritten.
        for (int i = first; i <= last; i++)
            mirrored[i] = new LevelChunkSection(
                    SectionCopy.states(storage[i].m_63019_()),
                    storage[i].m_187996_());
        // Layers are read from the old sections and written into the copies, so an overwritten
        // layer is never read back. With lo 10 and hi 200, layer 10 goes to 200.
        for (int y = lo; y <= hi; y++) {
            var source = storage[chunk.m_151564_(y)];
            int target = lo + hi - y;
            var destination = mirrored[chunk.m_151564_(target)];
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    destination.m_62991_(x, target & 15, z, VerticalFlip.flip(source.m_62982_(x, y & 15, z)), false);
        }
    }

    /**
     * Used with {@link #mirrorBlocks}: each biome cell of a section inside the bounds takes the biome found at the
     * mirrored height of its middle block. Cells whose middle block lies outside lo..hi keep their biome.
     */
    private static void mirrorBiomes(ProtoChunk chunk, LevelChunkSection[] storage, LevelChunkSection[] mirrored, int lo, int hi, Registry<Biome> biomes) {
        int minY = chunk.m_141937_();
        for (int i = chunk.m_151564_(lo); i <= chunk.m_151564_(hi); i++) {
            var flipped = new PalettedContainer<>(
                    biomes.m_206115_(),
                    biomes.m_246971_(Biomes.f_48202_), PalettedContainer.Strategy.f_188138_);
            for (int qy = 0; qy < 4; qy++) {
                int y = minY + (i << 4) + (qy << 2) + 2;
                int from = y >= lo && y <= hi ? lo + hi - y : y;
                var read = storage[chunk.m_151564_(from)].m_187996_();
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++)
                        flipped.m_63127_(x, qy, z, read.m_63087_(x, (from & 15) >> 2, z));
            }
            mirrored[i] = new LevelChunkSection(mirrored[i].m_63019_(), flipped);
        }
    }

    /**
     * Turns a saved creature, and its passengers, upside down: position, motion, pitch, hanging position and facing are
     * mirrored and the fall distance is dropped.
     */
    private static CompoundTag flipCreature(CompoundTag tag, int lo, int hi) {
        var pos = tag.m_128437_("Pos", 6); // double
        if (pos.size() == 3) {
            float height = EntityType.m_20632_(tag.m_128461_("id"))
                    .map(t -> t.m_20680_().f_20378_)
                    .orElse(0.0F);
            // A body spanning y to y+height is mirrored to span lo+hi+1-y-height to lo+hi+1-y.
            // With lo 0, hi 255, feet at 64 and height 1.8, the new feet are at 190.2. An unknown
            // id counts as height 0.
            pos.set(1, DoubleTag.m_128500_(lo + hi + 1 - pos.m_128772_(1) - height));
        }
        var motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3)
            motion.set(1, DoubleTag.m_128500_(-motion.m_128772_(1)));
        // Only index 1 of Rotation is negated. Index 0 keeps its value.
        var yaw = tag.m_128437_("Rotation", 5); // float
        if (yaw.size() == 2)
            yaw.set(1, FloatTag.m_128566_(-yaw.m_128775_(1)));
        tag.m_128473_("fall_distance"); // a fall measured in the old orientation is meaningless now
        tag.m_128473_("FallDistance");
        // Mirror the block position of hanging entities.
        if (tag.m_128425_("TileY", 99))
            tag.m_128405_("TileY", lo + hi - tag.m_128451_("TileY"));
        for (var key : new String[] { "Facing", "AttachFace" }) {
            // Type 99 accepts any numeric tag.
            if (tag.m_128425_(key, 99)) {
                byte face = tag.m_128445_(key);
                // Only the two vertical faces swap. Horizontal facings are kept as they are.
                if (face == Direction.DOWN.m_122411_() || face == Direction.UP.m_122411_()) {
                    tag.m_128344_(key, (byte) (face == Direction.DOWN.m_122411_() ? Direction.UP.m_122411_() : Direction.DOWN.m_122411_()));
                }
            }
        }
        // Passengers are flipped in place inside this tag. Only the outer tag is a copy, made by
        // the caller.
        var riders = tag.m_128437_("Passengers", 10);
        for (int i = 0; i < riders.size(); i++)
            flipCreature(riders.m_128728_(i), lo, hi);
        return tag;
    }

    /**
     * Anything that is not a ProtoChunkTicks is left as it is.
     */
    private static void clearTicks(Object ticks) {
        // Both the scheduled ticks and their per-position index are cleared.
        if (ticks instanceof ProtoChunkTicks<?> proto) {
            var access = (ProtoChunkTicksAccessor) proto;
            access.rimulib$ticks().clear();
            access.rimulib$ticksPerPosition().clear();
        }
    }

    /**
     * The feet position of the lowest place to stand in column {@code (x, z)} of an inverted dimension, or null when
     * there is none or the dimension is not inverted. The two blocks above the floor must be open.
     */
    public static BlockPos standable(ServerLevel level, int x, int z) {
        var dim = WorldShapes.get(level.m_46472_());
        if (dim == null || !dim.inverted())
            return null;
        var at = new BlockPos.MutableBlockPos();
        // The scan runs upward, so the lowest spot wins. It stops at hi-2 so the head block stays
        // within hi: with hi 255 the last floor is 253 and the head is at 255.
        for (int y = dim.lo(); y <= dim.hi() - 2; y++) {
            at.m_122178_(x, y, z);
            var floor = level.m_8055_(at);
            if (floor.m_60795_() || !floor.m_60819_().m_76178_())
                continue;
            if (!Block.m_49918_(floor.m_60812_(level, at), Direction.UP))
                continue;
            // The 2 blocks above the floor need to fit a player.
            if (open(level, at.m_122178_(x, y + 1, z)) && open(level, at.m_122178_(x, y + 2, z)))
                return new BlockPos(x, y + 1, z);
        }
        return null;
    }

    /**
     * Whether {@code feet} has a solid floor below it and room for a player above it.
     */
    public static boolean standsAt(ServerLevel level, BlockPos feet) {
        var floor = feet.m_7495_();
        var ground = level.m_8055_(floor);
        return !ground.m_60795_() && ground.m_60819_().m_76178_()
                && Block.m_49918_(ground.m_60812_(level, floor), Direction.UP)
                && open(level, feet) && open(level, feet.m_7494_());
    }

    private static boolean open(ServerLevel level, BlockPos at) {
        var state = level.m_8055_(at);
        return state.m_60812_(level, at).m_83281_() && state.m_60819_().m_76178_();
    }

    /**
     * A landing point near {@code near}: the column itself first, then square rings growing by 4 blocks, sampled every
     * 4 blocks, up to {@link #SEARCH}. When nothing is found a ledge is built.
     */
    public static Vec3 landing(ServerLevel level, BlockPos near) {
        var ground = standable(level, near.m_123341_(), near.m_123343_());
        // Rings use r = 4, 8 and so on up to 48. For each d, four columns are tried, on the north,
        // south, west and east sides. With r 4 and d in -4, 0, 4, that is twelve columns, and
        // corners are tried twice.
        for (int r = 4; ground == null && r <= SEARCH; r += 4) {
            // Stop as soon as a ring finds anything.
            for (int d = -r; ground == null && d <= r; d += 4)
                ground = first(level,
                        near.m_123341_() + d, near.m_123343_() - r,
                        near.m_123341_() + d, near.m_123343_() + r,
                        near.m_123341_() - r, near.m_123343_() + d,
                        near.m_123341_() + r, near.m_123343_() + d);
        }
        // A ledge is built only when the column itself and every ring found nothing.
        if (ground == null)
            ground = ledge(level, near.m_123341_(), near.m_123343_());
        return Vec3.m_82539_(ground);
    }

    /**
     * Columns are taken as x,z pairs, and the first standable one in argument order wins.
     */
    private static BlockPos first(ServerLevel level, int... columns) {
        for (int i = 0; i < columns.length; i += 2) {
            var at = standable(level, columns[i], columns[i + 1]);
            if (at != null)
                return at;
        }
        return null;
    }

    /**
     * Builds a 3x3 stone ledge to stand on when no place was found, and returns the feet position on it.
     */
    private static BlockPos ledge(ServerLevel level, int x, int z) {
        var dim = WorldShapes.get(level.m_46472_());
        // Start from the mirrored sea level.
        int from = dim.lo() + dim.hi() - level.m_5736_();
        // Or from the lowest non-air block in the column, if there is one.
        for (int y = dim.lo(); y <= dim.hi(); y++)
            if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                // The lowest non-air block replaces the mirrored sea level. With lo 0, hi 255 and
                // sea level 63, the default start is 192.
                from = y;
                break;
            }
        // The ledge sits four blocks below the start and never below lo. A start of 12 with lo 0
        // gives 8.
        int y = Math.max(dim.lo(), from - 4);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                level.m_46597_(new BlockPos(x + dx, y, z + dz), Blocks.f_50069_.m_49966_());
        Rimulib.log().info("No place to stand near {} {} in {} so a ledge was made at {}", x, z, level.m_46472_().m_135782_(), y);
        // The feet go one block above the centre stone.
        return new BlockPos(x, y + 1, z);
    }

    /** Chunks turned upside down so far. */
    public static long chunks() {
        return CHUNKS.get();
    }

    /** Creatures moved along with turned chunks so far. */
    public static long creatures() {
        return CREATURES.get();
    }

    /** Mirroring cost, per chunk, in milliseconds. */
    public static double meanMillis() {
        long n = CHUNKS.get();
        // When nothing has been flipped this returns 0 rather than dividing by zero.
        return n == 0 ? 0 : NANOS.get() / 1e6 / n;
    }
}
