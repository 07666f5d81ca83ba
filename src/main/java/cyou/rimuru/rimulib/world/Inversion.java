package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.mixin.ProtoChunkTicksAccessor;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ProtoChunkTicks;

/**
 * Turns a chunk upside down while it is still a proto-chunk, before it reaches the {@code LIGHT}
 * status.
 *
 * <p>The column between a dimension's configured floor and ceiling becomes its own mirror image:
 * blocks, biomes, block entities and creatures are all moved about the band's midline, and the
 * heightmaps, light sources and queued ticks are rebuilt or dropped to match.
 */
public final class Inversion {

    /**
     * These counters only grow and are shared by every call; meanMillis divides NANOS by CHUNKS.
     */
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    private static final AtomicLong CREATURES = new AtomicLong();

    /** The farthest out to look for somewhere to stand. */
    private static final int SEARCH = 48;

    private Inversion() {}

    /** Whether this chunk should be turned upside down now. */
    public static boolean due(ServerLevel level, ChunkAccess chunk) {
        // An ImposterProtoChunk wraps a chunk that is already full, so only a plain proto-chunk
        // qualifies.
        if (!WorldShapes.inverted(level) || !(chunk instanceof ProtoChunk plain) || plain instanceof ImposterProtoChunk) {
            return false;
        }
        // Once a chunk has reached LIGHT, its light was worked out for the unflipped terrain, so
        // it is left alone.
        if (!chunk.getPersistedStatus().isBefore(ChunkStatus.LIGHT) || !WorldShapes.live(level)) {
            return false;
        }
        return true;
    }

    /** Turns the chunk upside down. Returns it, so this can sit in the pipeline. */
    public static ChunkAccess apply(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light) {
        long start = System.nanoTime();
        try {
            WorldShapes.Entry entry = WorldShapes.get(level.dimension());
            // A dimension with no entry passes through unchanged and is not counted.
            if (entry != null && entry.inverted()) {
                flip(level, chunk, light, entry.lo(), entry.hi());
                CHUNKS.incrementAndGet();
            }
        } catch (RuntimeException failure) {
            // The chunk still has to come out of the pipeline, so a failure is logged rather than thrown.
            Rimulib.log()
                    .error(
                            "Could not turn chunk {} in {} upside down",
                            chunk.getPos(),
                            level.dimension().identifier(),
                            failure);
        }
        NANOS.addAndGet(System.nanoTime() - start);
        return chunk;
    }

    // --- the flip --------------------------------------------------------------------------------

    private static void flip(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light, int lo, int hi) {
        LevelChunkSection[] sections = chunk.getSections();
        // A shallow clone: sections outside the band keep their original objects, and only slots
        // in the band are replaced.
        LevelChunkSection[] next = sections.clone();

        // Which sections are empty-only, before anything is rewritten. Light needs these below.
        boolean[] wasEmpty = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) {
            // This has to be read before the arraycopy below overwrites these slots with the
            // mirrored sections.
            wasEmpty[i] = sections[i].hasOnlyAir();
        }

        PalettedContainerFactory factory = level.palettedContainerFactory();

        // Both ends must fall on section boundaries. With a min y of -64, a band of -64..319 gives
        // 0 and 384, both multiples of 16; a lo of -60 gives 4, so blocks are turned one by one.
        if (((lo - chunk.getMinY()) & 15) == 0 && ((hi + 1 - chunk.getMinY()) & 15) == 0) {
            // The band is whole sections, so whole sections are mirrored and swapped.
            int first = chunk.getSectionIndex(lo);
            int last = chunk.getSectionIndex(hi);
            for (int i = first; i <= last; i++) {
                // Section order is reversed here and mirrorSection reverses y within each section,
                // so together they map y to lo+hi-y. For sections 0..23, section 0 lands in slot
                // 23.
                next[first + last - i] = mirrorSection(sections[i], factory);
            }
        } else {
            // A band that does not line up with sections turns individual blocks instead.
            mirrorBlocks(chunk, sections, next, lo, hi);
            mirrorBiomes(chunk, sections, next, lo, hi, factory);
        }

        // Block entities in the band move to their mirrored y. They are collected first and the map
        // is only touched once the blocks are settled, so the iteration never sees its own edits.
        // An entity is only carried over if the block at its new position actually has one.
        int band = hi + lo;
        List<BlockPos> displaced = new ArrayList<>();
        List<CompoundTag> moved = new ArrayList<>();
        for (BlockPos pos : Set.copyOf(chunk.getBlockEntitiesPos())) {
            if (pos.getY() >= lo && pos.getY() <= hi) {
                // A position is cleared even when it has no saved data, so nothing stays behind at
                // the old y.
                displaced.add(pos);
                CompoundTag data = chunk.getBlockEntityNbtForSaving(pos, level.registryAccess());
                if (data == null) {
                    continue;
                }
                data = data.copy();
                int flippedY = band - pos.getY();
                data.putInt("y", flippedY);
                // The chunk still holds the old sections here, so the mirrored block is read from
                // next.
                BlockState there = next[chunk.getSectionIndex(flippedY)]
                        .getBlockState(pos.getX() & 15, flippedY & 15, pos.getZ() & 15);
                if (there.hasBlockEntity()) {
                    moved.add(data);
                }
            }
        }

        // Creatures are flipped on copies of their tags.
        List<CompoundTag> creatures = new ArrayList<>();
        for (CompoundTag raw : chunk.getEntities()) {
            CompoundTag creature = raw.copy();
            ListTag at = creature.getListOrEmpty("Pos");
            // Like blocks and block entities, only creatures inside the band are turned.
            if (at.size() != 3 || (at.getDoubleOr(1, 0) >= lo && at.getDoubleOr(1, 0) < hi + 1)) {
                flipCreature(creature, lo, hi);
            }
            creatures.add(creature);
        }

        // One copy replaces every section at once.
        System.arraycopy(next, 0, sections, 0, sections.length);

        // Removal comes before re-adding, because an entity may land on a position that was itself
        // displaced and would otherwise be deleted.
        for (BlockPos pos : displaced) {
            chunk.removeBlockEntity(pos);
        }
        for (CompoundTag data : moved) {
            chunk.setBlockEntityNbt(data);
        }

        // Whatever generation queued was written against the other orientation, so it is dropped.
        chunk.getEntities().clear();
        chunk.getEntities().addAll(creatures);
        CREATURES.addAndGet(creatures.size());
        clearTicks(chunk.getBlockTicks());
        clearTicks(chunk.getFluidTicks());
        for (ShortList sectionMarks : chunk.getPostProcessing()) {
            if (sectionMarks != null) {
                sectionMarks.clear();
            }
        }

        // Every heightmap the chunk already has is rebuilt for the mirrored terrain.
        EnumSet<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> existing : chunk.getHeightmaps()) {
            types.add(existing.getKey());
        }
        for (Heightmap.Types type : types) {
            chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
        }
        Heightmap.primeHeightmaps(chunk, types);

        // This runs only once the blocks are final, so light sources sit at their mirrored
        // positions.
        chunk.initializeLightSources();

        // Sections that were empty and now hold blocks have to be announced to the light engine.
        for (int i = 0; i < sections.length; i++) {
            if (wasEmpty[i] && !sections[i].hasOnlyAir()) {
                light.updateSectionStatus(
                        SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(i)), false);
            }
        }

        chunk.markUnsaved();
    }

    /** Turns one section upside down, biomes included. */
    private static LevelChunkSection mirrorSection(LevelChunkSection from, PalettedContainerFactory factory) {
        PalettedContainer<BlockState> blocks = factory.createForBlockStates();
        if (!from.hasOnlyAir()) {
            PalettedContainer<BlockState> source = from.getStates();
            // Runs of the same block are common, so the last flip is remembered.
            BlockState cachedFrom = null;
            BlockState cachedTo = null;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = source.get(x, y, z);
                        if (state != cachedFrom) {
                            cachedFrom = state;
                            // Block states are shared instances, so an identity check is enough to
                            // reuse the last result.
                            cachedTo = VerticalFlip.flip(state);
                        }
                        // A new block container starts as all air, so air needs no write.
                        if (!cachedTo.isAir()) {
                            blocks.getAndSetUnchecked(x, 15 - y, z, cachedTo);
                        }
                    }
                }
            }
        }

        PalettedContainerRO<Holder<Biome>> biomeData = from.getBiomes();
        PalettedContainer<Holder<Biome>> biomes = factory.createForBiomes();
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    // Biomes are stored four to a side per section, so 3 - y mirrors them the same
                    // way 15 - y mirrors blocks.
                    biomes.getAndSetUnchecked(x, 3 - y, z, biomeData.get(x, y, z));
                }
            }
        }

        return new LevelChunkSection(blocks, biomes);
    }

    /** Turns a band that does not line up with sections, one block at a time. */
    private static void mirrorBlocks(ProtoChunk chunk, LevelChunkSection[] sections, LevelChunkSection[] next, int lo, int hi) {
        int first = chunk.getSectionIndex(lo);
        int last = chunk.getSectionIndex(hi);
        // Writes go to copies while reads come from the originals. A block and its mirror can
        // share a section, and reading after writing would flip it twice.
        for (int i = first; i <= last; i++) {
            next[i] = sections[i].copy();
        }
        for (int y = lo; y <= hi; y++) {
            LevelChunkSection from = sections[chunk.getSectionIndex(y)];
            // For a band of 10..100, y 10 goes to 100 and 55 stays at 55.
            int flippedY = lo + hi - y;
            LevelChunkSection into = next[chunk.getSectionIndex(flippedY)];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    into.setBlockState(x, flippedY & 15, z, VerticalFlip.flip(from.getBlockState(x, y & 15, z)), false);
                }
            }
        }
    }

    /**
     * Used with {@link #mirrorBlocks}: each biome cell of a section in the band takes the biome at
     * the mirrored height of its middle block. Cells whose middle block lies outside the band keep
     * their biome.
     */
    private static void mirrorBiomes(ProtoChunk chunk, LevelChunkSection[] sections, LevelChunkSection[] next, int lo, int hi, PalettedContainerFactory factory) {
        for (int i = chunk.getSectionIndex(lo); i <= chunk.getSectionIndex(hi); i++) {
            PalettedContainer<Holder<Biome>> biomes = factory.createForBiomes();
            for (int y = 0; y < 4; y++) {
                // Biome cells are four blocks high, so cell y of section i is read at its middle.
                int middle = chunk.getMinY() + (i << 4) + (y << 2) + 2;
                int from = middle >= lo && middle <= hi ? lo + hi - middle : middle;
                PalettedContainerRO<Holder<Biome>> read = sections[chunk.getSectionIndex(from)].getBiomes();
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        biomes.getAndSetUnchecked(x, y, z, read.get(x, (from & 15) >> 2, z));
                    }
                }
            }
            next[i] = new LevelChunkSection(next[i].getStates(), biomes);
        }
    }

    /**
     * Turns a creature whole, about the band's midline: position, motion, pitch, attached block
     * position and up/down facing, and its passengers too.
     */
    private static void flipCreature(CompoundTag tag, int lo, int hi) {
        ListTag pos = tag.getListOrEmpty("Pos");
        if (pos.size() == 3) {
            Identifier type = Identifier.tryParse(tag.getStringOr("id", ""));
            float height = type == null
                    ? 0f
                    : BuiltInRegistries.ENTITY_TYPE
                            .getOptional(type)
                            .map(t -> t.getDimensions().height())
                            .orElse(0f);
            // Pos is the feet, so the creature's height is taken off to keep it inside the mirrored space.
            pos.set(1, DoubleTag.valueOf(lo + hi + 1 - pos.getDoubleOr(1, 0) - height));
        }

        ListTag motion = tag.getListOrEmpty("Motion");
        if (motion.size() == 3) {
            motion.set(1, DoubleTag.valueOf(-motion.getDoubleOr(1, 0)));
        }

        ListTag rotation = tag.getListOrEmpty("Rotation");
        if (rotation.size() == 2) {
            rotation.set(1, FloatTag.valueOf(-rotation.getFloatOr(1, 0f)));
        }

        // A fall built up in the old orientation means nothing afterwards, so both key names are
        // dropped.
        tag.remove("fall_distance");
        tag.remove("FallDistance");

        tag.getIntArray("block_pos").ifPresent(block -> {
            if (block.length == 3) {
                // A block position is a whole block, so it mirrors like block rows, about lo+hi.
                tag.putIntArray("block_pos", new int[] {block[0], lo + hi - block[1], block[2]});
            }
        });

        for (String key : new String[] {"Facing", "AttachFace"}) {
            tag.getByte(key).ifPresent(face -> {
                // Only up and down are swapped; horizontal facings keep their value.
                if (face == Direction.DOWN.get3DDataValue() || face == Direction.UP.get3DDataValue()) {
                    tag.putByte(
                            key,
                            face == Direction.DOWN.get3DDataValue()
                                    ? (byte) Direction.UP.get3DDataValue()
                                    : (byte) Direction.DOWN.get3DDataValue());
                }
            });
        }

        // Riders are flipped with the same band, recursively.
        tag.getList("Passengers").ifPresent(riders -> riders.compoundStream().forEach(rider -> flipCreature(rider, lo, hi)));
    }

    /** Drops the ticks queued in a proto-chunk. */
    private static void clearTicks(Object ticks) {
        if (ticks instanceof ProtoChunkTicks<?> proto) {
            ProtoChunkTicksAccessor access = (ProtoChunkTicksAccessor) proto;
            // Both collections are cleared together so the per-position index never points at
            // ticks that are gone.
            access.rimulib$ticks().clear();
            access.rimulib$ticksPerPosition().clear();
        }
    }

    // --- where a player can stand ----------------------------------------------------------------

    /**
     * A foot position with solid ground under it and two open blocks above, or {@code null}.
     */
    public static BlockPos standable(ServerLevel level, int x, int z) {
        WorldShapes.Entry entry = WorldShapes.get(level.dimension());
        if (entry == null || !entry.inverted()) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan runs from the bottom up and returns the lowest fit. It stops at hi - 2 so that
        // both head checks stay inside the band.
        for (int y = entry.lo(); y <= entry.hi() - 2; y++) {
            cursor.set(x, y, z);
            BlockState ground = level.getBlockState(cursor);
            if (ground.isAir() || !ground.getFluidState().isEmpty()) {
                continue;
            }
            // The ground needs a full top face, so partial shapes are rejected.
            if (!Block.isFaceFull(ground.getCollisionShape(level, cursor), Direction.UP)) {
                continue;
            }
            if (open(level, cursor.set(x, y + 1, z)) && open(level, cursor.set(x, y + 2, z))) {
                return new BlockPos(x, y + 1, z);
            }
        }
        return null;
    }

    /** Whether a player can stand with its feet at {@code feet}: solid ground below, two open blocks. */
    public static boolean standsAt(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState ground = level.getBlockState(below);
        return !ground.isAir() && ground.getFluidState().isEmpty()
                && Block.isFaceFull(ground.getCollisionShape(level, below), Direction.UP)
                && open(level, feet) && open(level, feet.above());
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * Where to put a player near this position, in whatever was actually generated.
     *
     * <p>It looks outwards in widening rings until it finds a standable column, and builds a ledge
     * only when nothing within reach is usable.
     */
    public static Vec3 landing(ServerLevel level, BlockPos near) {
        BlockPos feet = standable(level, near.getX(), near.getZ());
        // Rings run at radius 4, 8 and so on up to 48, each sampled every 4 blocks along its four
        // edges. The centre column has already been tried.
        for (int r = 4; feet == null && r <= SEARCH; r += 4) {
            for (int i = -r; feet == null && i <= r; i += 4) {
                feet = first(
                        level,
                        near.getX() + i,
                        near.getZ() - r,
                        near.getX() + i,
                        near.getZ() + r,
                        near.getX() - r,
                        near.getZ() + i,
                        near.getX() + r,
                        near.getZ() + i);
            }
        }
        if (feet == null) {
            // Only here is the world changed.
            feet = ledge(level, near.getX(), near.getZ());
        }
        // The result is the middle of the block column, at the bottom of the feet block.
        return Vec3.atBottomCenterOf(feet);
    }

    /** Tries columns given as x, z pairs and returns the first standable position. */
    private static BlockPos first(ServerLevel level, int... candidates) {
        for (int i = 0; i < candidates.length; i += 2) {
            BlockPos feet = standable(level, candidates[i], candidates[i + 1]);
            if (feet != null) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Makes a three by three stone ledge for something to stand on, a few blocks below the lowest
     * solid block in the column.
     */
    private static BlockPos ledge(ServerLevel level, int x, int z) {
        WorldShapes.Entry entry = WorldShapes.get(level.dimension());
        // Below the lowest solid block in the column, or a default height when the column is empty.
        int under = entry.lo() + entry.hi() - level.getSeaLevel();
        for (int y = entry.lo(); y <= entry.hi(); y++) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                under = y;
                break;
            }
        }
        // Clamped so the ledge never goes below the band.
        int floor = Math.max(entry.lo(), under - 4);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Whatever is at these nine positions is overwritten.
                level.setBlockAndUpdate(new BlockPos(x + dx, floor, z + dz), Blocks.STONE.defaultBlockState());
            }
        }
        Rimulib.log()
                .info(
                        "No place to stand near {} {} in {} so a ledge was made at {}",
                        x,
                        z,
                        level.dimension().identifier(),
                        floor);
        return new BlockPos(x, floor + 1, z);
    }

    public static long chunks() {
        return CHUNKS.get();
    }

    public static long creatures() {
        return CREATURES.get();
    }

    public static double meanMillis() {
        long n = CHUNKS.get();
        // With no chunks turned yet, this avoids dividing by zero.
        return n == 0 ? 0.0 : NANOS.get() / 1e6 / n;
    }
}
