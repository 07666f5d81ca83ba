// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.ProtoChunkTicks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A chunk still being generated. */
public class ProtoChunk extends ChunkAccess {

    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final List<CompoundTag> entities = new ArrayList<>();
    private final ProtoChunkTicks<Object> blockTicks = new ProtoChunkTicks<>();
    private final ProtoChunkTicks<Object> fluidTicks = new ProtoChunkTicks<>();
    private final ShortList[] postProcessing = new ShortList[getSectionsCount()];
    private Map<?, ?> structureStarts = Map.of();
    private Map<?, ?> structureReferences = Map.of();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory factory) {
        super(pos, heights, factory, null);
    }

    protected ProtoChunk(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory factory, LevelChunkSection[] sections) {
        super(pos, heights, factory, sections);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    /** Creatures made with the chunk, as tags; they join the level when the chunk does. */
    public List<CompoundTag> getEntities() {
        return entities;
    }

    public void addEntity(CompoundTag tag) {
        entities.add(tag);
    }

    public ProtoChunkTicks<Object> getBlockTicks() {
        return blockTicks;
    }

    public ProtoChunkTicks<Object> getFluidTicks() {
        return fluidTicks;
    }

    /** Per section, the packed positions to settle once the chunk is full (null where none). */
    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void setAllStarts(Map<?, ?> starts) {
        this.structureStarts = starts;
    }

    public Map<?, ?> getAllStarts() {
        return structureStarts;
    }

    public void setAllReferences(Map<?, ?> references) {
        this.structureReferences = references;
    }

    public Map<?, ?> getAllReferences() {
        return structureReferences;
    }

    /** The block entity at {@code pos} as a tag (id and position), or null. */
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, RegistryAccess registries) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(entity.getBlockState().getBlock()));
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    /** Makes the block entity a tag describes, at its position, for the block there. */
    public void setBlockEntityNbt(CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.getInt("x").orElse(0), tag.getInt("y").orElse(0), tag.getInt("z").orElse(0));
        blockEntities.put(pos, new BlockEntity(pos, getBlockState(pos)));
    }
}
