// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

/** A chunk's sections, block entities, heightmaps and sky light sources. */
public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {

    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final int minY;
    private final int height;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final ChunkSkyLightSources skyLightSources;

    /** {@code sections} null makes empty ones. */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory factory, LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.minY = heights.getMinY();
        this.height = heights.getHeight();
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && i < sections.length && sections[i] != null ? sections[i] : new LevelChunkSection(factory);
        }
        this.skyLightSources = new ChunkSkyLightSources(minY);
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    /** -1 when every section is air. */
    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) if (!sections[i].hasOnlyAir()) return i;
        return -1;
    }

    /** The bottom y of the highest section with blocks, or the bottom of the chunk. */
    public int getHighestSectionPosition() {
        int i = getHighestFilledSectionIndex();
        return i < 0 ? minY : getSectionYFromSectionIndex(i) << 4;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockState getBlockState(int x, int y, int z) {
        if (y < minY || y > getMaxY()) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(x & 15, y & 15, z & 15);
    }

    /**
     * Sets a block: its primed heightmap columns are rescanned, and a block entity is made for a
     * block that has one (and dropped for one that does not). @return the state that was there.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY();
        if (y < minY || y > getMaxY()) return null;
        BlockState was = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (was == state) return null;
        // Every heightmap the chunk holds is rescanned for this column, and the sky light sources
        // are left alone; Minecraft's LevelChunk updates its heightmaps from the placed block and
        // also updates the sky light sources.
        for (Heightmap map : heightmaps.values()) map.recompute(pos.getX() & 15, pos.getZ() & 15);
        BlockPos at = pos.immutable();
        // Any change to a block that has a block entity makes a new one here, even a change of
        // state within the same block; Minecraft keeps the existing entity while the block stays
        // the same.
        if (state.hasBlockEntity()) blockEntities.put(at, new BlockEntity(at, state));
        else blockEntities.remove(at);
        return was;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        // This is the live key view of the map; Minecraft returns a new set that also holds
        // pending block entity positions.
        return blockEntities.keySet();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public void setHeightmap(Heightmap.Types type, long[] raw) {
        getOrCreateHeightmapUnprimed(type).setRawData(raw);
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.get(type) != null;
    }

    /** The highest block the type counts in the column, or one below the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) {
            Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
            map = heightmaps.get(type);
        }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    public void initializeLightSources() {
        skyLightSources.fillFrom(this);
    }

    /** Nothing is saved by the stand-in. */
    public void markUnsaved() {
    }

    public abstract ChunkStatus getPersistedStatus();
}
