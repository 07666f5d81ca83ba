// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Makes a dimension's terrain: here solid ground from the bottom up to {@code surface} (exclusive). */
public class ChunkGenerator {

    private final int minY;
    private final int genDepth;
    private final int surface;

    public ChunkGenerator(int minY, int genDepth, int surface) {
        this.minY = minY;
        this.genDepth = genDepth;
        this.surface = surface;
    }

    public int getMinY() {
        return minY;
    }

    public int getGenDepth() {
        return genDepth;
    }

    public int surface() {
        return surface;
    }

    /** Biomes stay as the sections were made. */
    public void createBiomes(ServerLevel level, ChunkAccess chunk) {
    }

    /** Stone from the bottom of the chunk up to the surface. */
    public void fillFromNoise(ChunkAccess chunk) {
        int top = Math.min(surface, chunk.getMaxY() + 1);
        for (int y = Math.max(minY, chunk.getMinY()); y < top; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.getSections()[chunk.getSectionIndex(y)].setBlockState(x, y & 15, z, Blocks.STONE.defaultBlockState());
                }
            }
        }
    }

    /** No features are placed. */
    public void applyBiomeDecoration(ChunkAccess chunk) {
    }

    /** One creature on the surface in the middle of a new chunk. */
    public void spawnOriginalMobs(ChunkAccess chunk) {
        if (chunk instanceof ProtoChunk proto) {
            CompoundTag mob = new CompoundTag();
            mob.putString("id", "minecraft:pig");
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(chunk.getPos().getMinBlockX() + 8.5));
            pos.add(DoubleTag.valueOf(surface));
            pos.add(DoubleTag.valueOf(chunk.getPos().getMinBlockZ() + 8.5));
            mob.put("Pos", pos);
            proto.addEntity(mob);
        }
    }

    /** The nearest of the structures to {@code pos}: every structure is taken to stand at the search origin. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos pos, int radius, boolean skipKnown) {
        for (Holder<Structure> structure : structures) return Pair.of(pos, structure);
        return null;
    }
}
