/*
 * Mirrors a proto chunk top to bottom within its dimension's inclusive lo..hi band before the
 * chunk is lit, and finds or builds a spot where players can stand in such a dimension. due
 * decides whether a chunk qualifies, and apply marks it, runs flip, and adds to shared atomic
 * counters. flip builds replacement sections, by swapping whole sections when the band lines up
 * with section edges or by copying rows otherwise, then rewrites block entities, entity tags,
 * ticks, heightmaps and light section status. standable, landing, first and ledge search columns
 * upward from lo, then rings around a point, and place stone as a last resort.
 */
package cyou.rimuru.rimulib.mc1211.world;

import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.mixin.ProtoChunkTicksAccessor;
import cyou.rimuru.rimulib.mc1211.terrain.SectionCopy;

import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ProtoChunkTicks;

/** Turns chunks upside down before they are lit. */
public final class Inversion {

    /**
     * Counts only calls where flip returned without throwing; NANOS sums the time of every apply
     * call, including ones that failed or did nothing.
     */
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    /**
     * Adds the number of entity tags written back into each flipped chunk, in range or not.
     */
    private static final AtomicLong CREATURES = new AtomicLong();
    /**
     * Weak keys let chunks that are no longer referenced drop out, and the synchronized map lets
     * concurrent callers add and test; due uses this set so apply never runs twice on one chunk.
     */
    private static final Set<ChunkAccess> HANDLED =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * Largest ring radius in blocks that landing tries, so rings run 4, 8 and so on up to 48.
     */
    private static final int SEARCH = 48;

    private Inversion() {}

    /**
     * True only for a plain ProtoChunk, not an ImposterProtoChunk wrapper, whose persisted status
     * is before LIGHT, in an inverted, live dimension, and not yet passed to apply.
     */
    public static boolean due(ServerLevel level, ChunkAccess chunk) {
        return WorldShapes.inverted(level)
                && chunk instanceof ProtoChunk && !(chunk instanceof ImposterProtoChunk)
                && chunk.getPersistedStatus().isBefore(ChunkStatus.LIGHT)
                && WorldShapes.live(level) && !HANDLED.contains(chunk);
    }

    public static ChunkAccess apply(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light) {
        // Marked before flipping, so a chunk whose flip throws is still not offered again by due.
        HANDLED.add(chunk);
        long start = System.nanoTime();
        try {
            WorldShapes.Entry entry = WorldShapes.get(level.dimension());
            // The entry is read again here; a missing or non-inverted entry leaves the chunk
            // untouched but still counts its time.
            if (entry != null && entry.inverted()) {
                flip(level, chunk, light, entry.lo(), entry.hi());
                CHUNKS.incrementAndGet();
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged rather than thrown, and the same chunk object is
            // returned either way.
            Rimulib.log().error("Could not turn chunk {} in {} upside down",
                    chunk.getPos(), level.dimension().location(), e);
        }
        NANOS.addAndGet(System.nanoTime() - start);
        return chunk;
    }

    /**
     * A block at y inside lo..hi moves to lo + hi - y; with lo = -64 and hi = 319, y = 100 goes to
     * 155. Everything is built in next first, and the chunk's own section array is overwritten
     * only once block entities have been checked against the new states.
     */
    private static void flip(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light, int lo, int hi) {
        LevelChunkSection[] sections = chunk.getSections();
        // A shallow clone, so sections outside the band stay the same objects.
        LevelChunkSection[] next = sections.clone();
        // Recorded before anything changes, so the light engine can later be told which sections
        // gained blocks.
        boolean[] wasEmpty = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) {
            wasEmpty[i] = sections[i].hasOnlyAir();
        }

        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        int minY = chunk.getMinBuildHeight();
        // Whole sections can be swapped only if lo and hi + 1 sit on section edges. With minY =
        // -64, lo = -64 and hi = 319 give 0 and 384, both multiples of 16; with lo = 0 and hi =
        // 100, 165 fails and the row copy is used.
        if (((lo - minY) & 15) == 0 && ((hi + 1 - minY) & 15) == 0) {
            int first = chunk.getSectionIndex(lo);
            int last = chunk.getSectionIndex(hi);
            for (int i = first; i <= last; i++) {
                // Section indices mirror around the band: with first 0 and last 23, section 5
                // lands at 18, and each section is flipped inside too.
                next[first + last - i] = mirrorSection(sections[i], biomes);
            }
        } else {
            mirrorBlocks(chunk, sections, next, lo, hi);
            mirrorBiomes(chunk, sections, next, lo, hi, biomes);
        }

        List<BlockPos> moved = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        // Iterates a snapshot of positions; block entities outside the band stay where they are.
        for (BlockPos pos : Set.copyOf(chunk.getBlockEntitiesPos())) {
            if (pos.getY() < lo || pos.getY() > hi) continue;
            // Every in-range position is kept, even when its tag is null or dropped, so each old
            // entry is removed below.
            moved.add(pos);
            CompoundTag tag = chunk.getBlockEntityNbtForSaving(pos, level.registryAccess());
            if (tag == null) continue;
            tag = tag.copy();
            int y = lo + hi - pos.getY();
            tag.putInt("y", y);
            // keep the block entity only if the flipped state still carries one
            BlockState at = next[chunk.getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
            if (at.hasBlockEntity()) tags.add(tag);
        }

        List<CompoundTag> creatures = new ArrayList<>();
        for (CompoundTag tag : chunk.getEntities()) {
            CompoundTag copy = tag.copy();
            ListTag at = copy.getList("Pos", Tag.TAG_DOUBLE);
            // Entities in the half-open range [lo, hi + 1) are flipped, as are tags without a
            // three-element Pos, where flipCreature skips the position but still turns motion and
            // facing.
            if (at.size() != 3 || (at.getDouble(1) >= lo && at.getDouble(1) < hi + 1)) {
                flipCreature(copy, lo, hi);
            }
            creatures.add(copy);
        }

        // Copied into the chunk's own array, so the chunk itself now holds the new sections.
        System.arraycopy(next, 0, sections, 0, sections.length);
        // All removals happen before any set, so a block entity moved onto a position that also
        // had one is not removed afterwards.
        for (BlockPos pos : moved) chunk.removeBlockEntity(pos);
        for (CompoundTag tag : tags) chunk.setBlockEntityNbt(tag);

        chunk.getEntities().clear();
        chunk.getEntities().addAll(creatures);
        CREATURES.addAndGet(creatures.size());

        // drop pending ticks and post-processing marks
        clearTicks(chunk.getBlockTicks());
        // Ticks and post-processing marks hold positions from before the flip, so they are
        // emptied; null mark lists are skipped.
        clearTicks(chunk.getFluidTicks());
        for (ShortList marks : chunk.getPostProcessing()) {
            if (marks != null) marks.clear();
        }

        // rebuild every heightmap from the flipped blocks
        EnumSet<Heightmap.Types> types = EnumSet.noneOf(Heightmap.Types.class);
        // Types are collected into a separate set before any heightmap is replaced.
        for (Map.Entry<Heightmap.Types, Heightmap> e : chunk.getHeightmaps()) types.add(e.getKey());
        for (Heightmap.Types type : types) {
            // Each heightmap is reset to fresh data, and primeHeightmaps then scans the flipped
            // columns to fill them all.
            chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
        }
        Heightmap.primeHeightmaps(chunk, types);
        chunk.initializeLightSources();

        // Only sections that were air-only and now hold blocks are reported; sections that became
        // empty are not.
        for (int i = 0; i < sections.length; i++) {
            if (wasEmpty[i] && !sections[i].hasOnlyAir()) {
                light.updateSectionStatus(SectionPos.of(chunk.getPos(),
                        chunk.getSectionYFromSectionIndex(i)), false);
            }
        }
        chunk.setUnsaved(true);
    }

    /**
     * Turns one section: block y goes to 15 - y through VerticalFlip.flip, and biome cell y goes
     * to 3 - y. The block container starts as all air, so air results are never written.
     */
    private static LevelChunkSection mirrorSection(LevelChunkSection from, Registry<Biome> registry) {
        PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
        if (!from.hasOnlyAir()) {
            PalettedContainer<BlockState> source = from.getStates();
            BlockState last = null;
            BlockState turned = null;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = source.get(x, y, z);
                        // Neighbouring cells often share a state, so flip is called once per run
                        // of equal states.
                        if (state != last) {
                            last = state;
                            turned = VerticalFlip.flip(state);
                        }
                        if (!turned.isAir()) {
                            states.getAndSetUnchecked(x, 15 - y, z, turned);
                        }
                    }
                }
            }
        }

        PalettedContainerRO<Holder<Biome>> biomes = from.getBiomes();
        PalettedContainer<Holder<Biome>> turnedBiomes = new PalettedContainer<>(
                registry.asHolderIdMap(), registry.getHolderOrThrow(Biomes.PLAINS),
                PalettedContainer.Strategy.SECTION_BIOMES);
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    turnedBiomes.getAndSetUnchecked(x, 3 - y, z, biomes.get(x, y, z));
                }
            }
        }
        return new LevelChunkSection(states, turnedBiomes);
    }

    /**
     * Used when the band does not line up with sections. Sections in range are copied first, so
     * rows written into next never change the source rows read from sections. With lo = 0 and hi =
     * 100, row 37 lands at 63 and row 50 stays at 50.
     */
    private static void mirrorBlocks(ProtoChunk chunk, LevelChunkSection[] sections,
                                     LevelChunkSection[] next, int lo, int hi) {
        int first = chunk.getSectionIndex(lo);
        int last = chunk.getSectionIndex(hi);
        for (int i = first; i <= last; i++) {
            // Whole sections in range are copied first. Blocks of a boundary section outside
            // lo..hi keep their states, and biomes are copied unflipped for mirrorBiomes to turn.
            next[i] = new LevelChunkSection(SectionCopy.states(sections[i].getStates()), sections[i].getBiomes());
        }
        for (int y = lo; y <= hi; y++) {
            LevelChunkSection from = sections[chunk.getSectionIndex(y)];
            int to = lo + hi - y;
            LevelChunkSection into = next[chunk.getSectionIndex(to)];
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    into.setBlockState(x, to & 15, z, VerticalFlip.flip(from.getBlockState(x, y & 15, z)), false);
                }
            }
        }
    }

    /**
     * Used with mirrorBlocks: each biome cell of a section in range takes the biome at the
     * mirrored height of its middle block. Cells whose middle block lies outside lo..hi keep
     * their biome.
     */
    private static void mirrorBiomes(ProtoChunk chunk, LevelChunkSection[] sections,
                                     LevelChunkSection[] next, int lo, int hi, Registry<Biome> registry) {
        // Example with minY = -64, lo = 0, hi = 100: section 4, cell 1 has middle -64 + 64 + 4 + 2
        // = 6, mirrored to 94, which is read from section (94 + 64) >> 4 = 9, cell (94 & 15) >> 2
        // = 3.
        int minY = chunk.getMinBuildHeight();
        for (int i = chunk.getSectionIndex(lo); i <= chunk.getSectionIndex(hi); i++) {
            PalettedContainer<Holder<Biome>> turnedBiomes = new PalettedContainer<>(
                    registry.asHolderIdMap(), registry.getHolderOrThrow(Biomes.PLAINS),
                    PalettedContainer.Strategy.SECTION_BIOMES);
            for (int y = 0; y < 4; y++) {
                // Biome cells are four blocks high, so cell y of section i is read at its middle.
                int middle = minY + (i << 4) + (y << 2) + 2;
                int from = middle >= lo && middle <= hi ? lo + hi - middle : middle;
                PalettedContainerRO<Holder<Biome>> biomes = sections[chunk.getSectionIndex(from)].getBiomes();
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        turnedBiomes.getAndSetUnchecked(x, y, z, biomes.get(x, (from & 15) >> 2, z));
                    }
                }
            }
            // Keeps the block states already written by mirrorBlocks.
            next[i] = new LevelChunkSection(next[i].getStates(), turnedBiomes);
        }
    }

    /**
     * The new Y is lo + hi + 1 - y - height, so the entity's top becomes its bottom. With lo = 0,
     * hi = 100, y = 10 and height 1.8, the span 10..11.8 becomes 89.2..91; an unknown id uses
     * height 0.
     */
    private static void flipCreature(CompoundTag tag, int lo, int hi) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            float height = EntityType.byString(tag.getString("id"))
                    .map(type -> type.getDimensions().height()).orElse(0f);
            pos.set(1, DoubleTag.valueOf(lo + hi + 1 - pos.getDouble(1) - height));
        }
        // Vertical motion and pitch are negated, and both fall-distance keys are removed.
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        if (motion.size() == 3) {
            motion.set(1, DoubleTag.valueOf(-motion.getDouble(1)));
        }
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            rotation.set(1, FloatTag.valueOf(-rotation.getFloat(1)));
        }
        tag.remove("fall_distance");
        tag.remove("FallDistance");
        // a hanging thing records the block it was fixed to
        if (tag.contains("TileY", Tag.TAG_ANY_NUMERIC)) {
            // TileY is a block coordinate, so it mirrors without the + 1 used for Pos.
            tag.putInt("TileY", lo + hi - tag.getInt("TileY"));
        }
        // Only down and up values swap; horizontal faces are kept.
        for (String key : new String[]{"Facing", "AttachFace"}) {
            if (tag.contains(key, Tag.TAG_ANY_NUMERIC)) {
                byte face = tag.getByte(key);
                if (face == Direction.DOWN.get3DDataValue() || face == Direction.UP.get3DDataValue()) {
                    tag.putByte(key, (byte) (face == Direction.DOWN.get3DDataValue()
                            ? Direction.UP.get3DDataValue() : Direction.DOWN.get3DDataValue()));
                }
            }
        }
        // Riders are flipped recursively, each with its own type's height.
        ListTag riders = tag.getList("Passengers", Tag.TAG_COMPOUND);
        for (int i = 0; i < riders.size(); i++) {
            flipCreature(riders.getCompound(i), lo, hi);
        }
    }

    /**
     * Only ProtoChunkTicks is emptied, through the mixin accessor, clearing both the tick list and
     * the per-position record; any other container is left as it is.
     */
    private static void clearTicks(Object ticks) {
        if (ticks instanceof ProtoChunkTicks<?> proto) {
            ProtoChunkTicksAccessor access = (ProtoChunkTicksAccessor) proto;
            access.rimulib$ticks().clear();
            access.rimulib$ticksPerPosition().clear();
        }
    }

    /** The lowest spot in this column where a player can stand, or null. */
    public static BlockPos standable(ServerLevel level, int x, int z) {
        WorldShapes.Entry entry = WorldShapes.get(level.dimension());
        if (entry == null || !entry.inverted()) return null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans upward from lo and stops at hi - 2 so both cells above the ground stay in the
        // band; the result is the feet position, one above the ground.
        for (int y = entry.lo(); y <= entry.hi() - 2; y++) {
            pos.set(x, y, z);
            BlockState ground = level.getBlockState(pos);
            if (ground.isAir() || !ground.getFluidState().isEmpty()) continue;
            if (!Block.isFaceFull(ground.getCollisionShape(level, pos), Direction.UP)) continue;
            if (!open(level, pos.set(x, y + 1, z)) || !open(level, pos.set(x, y + 2, z))) continue;
            return new BlockPos(x, y + 1, z);
        }
        return null;
    }

    /**
     * Same test as standable for one given feet position: solid, fluid-free ground with a full top
     * face and two open cells above.
     */
    public static boolean standsAt(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState ground = level.getBlockState(below);
        return !ground.isAir() && ground.getFluidState().isEmpty()
                && Block.isFaceFull(ground.getCollisionShape(level, below), Direction.UP)
                && open(level, feet) && open(level, feet.above());
    }

    /**
     * Open means no collision shape and no fluid, so blocks without collision count as open.
     */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * Tries the column itself, then rings of radius 4 to SEARCH, sampling every fourth block along
     * each edge; at r = 4, i takes -4, 0 and 4, which checks 12 columns, corners twice. ledge
     * always returns a position.
     */
    public static Vec3 landing(ServerLevel level, BlockPos near) {
        BlockPos feet = standable(level, near.getX(), near.getZ());
        for (int r = 4; feet == null && r <= SEARCH; r += 4) {
            for (int i = -r; feet == null && i <= r; i += 4) {
                feet = first(level, near.getX() + i, near.getZ() - r,
                        near.getX() + i, near.getZ() + r,
                        near.getX() - r, near.getZ() + i,
                        near.getX() + r, near.getZ() + i);
            }
        }
        if (feet == null) feet = ledge(level, near.getX(), near.getZ());
        return Vec3.atBottomCenterOf(feet);
    }

    /**
     * Columns come as x, z pairs, and the first standable result wins.
     */
    private static BlockPos first(ServerLevel level, int... columns) {
        for (int i = 0; i < columns.length; i += 2) {
            BlockPos feet = standable(level, columns[i], columns[i + 1]);
            if (feet != null) return feet;
        }
        return null;
    }

    /** Builds a small stone ledge when no place to stand was found nearby. */
    private static BlockPos ledge(ServerLevel level, int x, int z) {
        WorldShapes.Entry entry = WorldShapes.get(level.dimension());
        // Defaults to sea level mirrored in the band, e.g. -64 + 319 - 63 = 192, then takes the
        // lowest non-air block found in the column instead.
        int under = entry.lo() + entry.hi() - level.getSeaLevel();
        for (int y = entry.lo(); y <= entry.hi(); y++) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir()) {
                under = y;
                break;
            }
        }
        // The 3 by 3 stone floor sits four blocks below that block but never below lo, e.g. 146
        // for a block at 150, and replaces whatever was there.
        int floor = Math.max(entry.lo(), under - 4);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlockAndUpdate(new BlockPos(x + dx, floor, z + dz), Blocks.STONE.defaultBlockState());
            }
        }
        Rimulib.log().info("No place to stand near {} {} in {} so a ledge was made at {}",
                x, z, level.dimension().location(), floor);
        return new BlockPos(x, floor + 1, z);
    }

    public static long chunks() {
        return CHUNKS.get();
    }

    public static long creatures() {
        return CREATURES.get();
    }

    /**
     * Total time over flipped chunks only, e.g. 50,000,000 ns over 10 chunks gives 5.0; zero when
     * nothing was flipped.
     */
    public static double meanMillis() {
        long n = CHUNKS.get();
        return n == 0 ? 0 : NANOS.get() / 1e6 / n;
    }
}
