package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.Rimulib;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Replaces a chunk's terrain with what its level's {@link ChunkShaper} lays, before the chunk is
 * lit.
 */
public final class Shaping {

    /**
     * Shared by every thread that shapes chunks.
     */
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();

    private Shaping() {
    }

    /**
     * Whether {@code chunk} is to be shaped: a proto chunk not yet lit, in a live level that has a
     * shaper.
     */
    public static boolean due(ServerLevel level, ChunkAccess chunk) {
        // An ImposterProtoChunk is a ProtoChunk too, so it is ruled out by name. Only chunks not
        // yet at the LIGHT status are shaped.
        return chunk instanceof ProtoChunk && !(chunk instanceof ImposterProtoChunk)
                && WorldShapes.shaper(level) != null
                && chunk.getPersistedStatus().isBefore(ChunkStatus.LIGHT)
                && WorldShapes.live(level);
    }

    /** Whether {@code level} has a shaper and is live. */
    public static boolean bare(ServerLevel level) {
        return WorldShapes.shaper(level) != null && WorldShapes.live(level);
    }

    /**
     * Shape {@code chunk} with its level's shaper. Failures are logged, not thrown, and the time
     * spent is counted.
     */
    public static ChunkAccess apply(ServerLevel level, ProtoChunk chunk,
            ThreadedLevelLightEngine light) {
        // Time is counted for every call, including failed calls and calls that shape nothing.
        long start = System.nanoTime();
        try {
            WorldShapes.Entry entry = WorldShapes.get(level.dimension());
            ChunkShaper shaper = WorldShapes.shaper(level);
            // The entry or shaper may be gone since due() ran. The chunk is then returned
            // unchanged and not counted.
            if (entry != null && shaper != null) {
                lay(level, chunk, light, shaper, entry.lo(), entry.hi());
                CHUNKS.incrementAndGet();
            }
        } catch (RuntimeException e) {
            Rimulib.log().error("Could not shape chunk {} in {}", chunk.getPos(),
                    level.dimension().identifier(), e);
        }
        NANOS.addAndGet(System.nanoTime() - start);
        return chunk;
    }

    private static void lay(ServerLevel level, ProtoChunk chunk, ThreadedLevelLightEngine light,
            ChunkShaper shaper, int lo, int hi) {
        // Every section starts empty; it keeps its biomes unless the shaper names one biome for
        // the whole chunk.
        LevelChunkSection[] sections = chunk.getSections();
        // Recorded before the sections are replaced, for the light update at the end.
        boolean[] wasEmpty = new boolean[sections.length];
        var factory = level.palettedContainerFactory();
        net.minecraft.resources.ResourceKey<Biome> key = shaper.biome(level);
        Holder<Biome> biome = key == null ? null
                : level.registryAccess().lookupOrThrow(Registries.BIOME)
                        .get(key).orElse(null);
        for (int i = 0; i < sections.length; i++) {
            wasEmpty[i] = sections[i].hasOnlyAir();
            PalettedContainer<BlockState> states = factory.createForBlockStates();
            if (biome == null) {
                sections[i] = new LevelChunkSection(states, sections[i].getBiomes());
            } else {
                PalettedContainer<Holder<Biome>> biomes = factory.createForBiomes();
                // A section holds biomes at 4-block resolution, so 4 × 4 × 4 = 64 cells cover it.
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        for (int x = 0; x < 4; x++) {
                            biomes.getAndSetUnchecked(x, y, z, biome);
                        }
                    }
                }
                sections[i] = new LevelChunkSection(states, biomes);
            }
        }

        // Drop what the old terrain left: block entities, entities, scheduled ticks and
        // post-processing marks.
        Set.copyOf(chunk.getBlockEntitiesPos()).forEach(chunk::removeBlockEntity);
        // The list is emptied directly.
        chunk.getEntities().clear();
        clearTicks(chunk.getBlockTicks());
        clearTicks(chunk.getFluidTicks());
        for (var marks : chunk.getPostProcessing()) {
            if (marks != null) {
                marks.clear();
            }
        }

        // No structures start in or reach into a shaped chunk.
        chunk.setAllStarts(Map.of());
        chunk.setAllReferences(Map.of());

        // The shaper sees an all-air chunk with no leftovers from the old terrain.
        shaper.shape(level, chunk, chunk.getPos().x(), chunk.getPos().z());

        // Rebuild the heightmaps from the shaped blocks.
        var types = java.util.EnumSet.of(Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.WORLD_SURFACE);
        // Every heightmap the chunk already holds is rebuilt as well, not only the four above.
        for (var e : chunk.getHeightmaps()) {
            types.add(e.getKey());
        }
        for (var type : types) {
            chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
        }
        Heightmap.primeHeightmaps(chunk, types);
        chunk.initializeLightSources();

        // Tell the light engine about sections that were empty and now hold blocks.
        for (int i = 0; i < sections.length; i++) {
            // Only sections that went from empty to filled are reported. false marks them as no
            // longer empty.
            if (wasEmpty[i] && !sections[i].hasOnlyAir()) {
                light.updateSectionStatus(SectionPos.of(chunk.getPos(),
                        chunk.getSectionYFromSectionIndex(i)), false);
            }
        }

        chunk.markUnsaved();
    }

    /** Empties the scheduled ticks when they are proto chunk ticks. */
    private static void clearTicks(Object ticks) {
        if (ticks instanceof net.minecraft.world.ticks.ProtoChunkTicks<?> proto) {
            var access = (cyou.rimuru.rimulib.mixin.ProtoChunkTicksAccessor) proto;
            access.rimulib$ticks().clear();
            access.rimulib$ticksPerPosition().clear();
        }
    }

    /** The number of chunks shaped since start-up. */
    public static long chunks() {
        return CHUNKS.get();
    }

    /** The time spent in {@link #apply}, averaged over the shaped chunks, in milliseconds. */
    public static double meanMillis() {
        long n = CHUNKS.get();
        // No shaped chunk yields 0 instead of a division by zero. For example, 20,000,000 ns over
        // 4 chunks gives 5.0 ms. Calls that shaped nothing add time but no count.
        return n == 0 ? 0 : NANOS.get() / 1_000_000.0 / n;
    }
}
