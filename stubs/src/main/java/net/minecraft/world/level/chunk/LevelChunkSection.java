// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * 16x16x16 blocks and 4x4x4 biomes with their counts. Written as: non-empty block count (short),
 * fluid count (short), the block states, the biomes. The ticking counts are not written.
 */
public class LevelChunkSection {

    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private short tickingFluidCount;
    private short fluidCount;
    private PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this.states = factory.createForBlockStates();
        this.biomes = factory.createForBiomes();
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** @return the state that was there; the counts follow the change. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        BlockState was = states.getAndSet(x, y, z, state);
        count(was, -1);
        count(state, 1);
        return was;
    }

    private void count(BlockState state, int by) {
        FluidState fluid = state.getFluidState();
        if (!state.isAir()) {
            nonEmptyBlockCount += by;
            if (state.isRandomlyTicking()) tickingBlockCount += by;
        }
        if (!fluid.isEmpty()) {
            fluidCount += by;
            if (fluid.isRandomlyTicking()) tickingFluidCount += by;
        }
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = tickingBlockCount = tickingFluidCount = fluidCount = 0;
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) count(states.get(x, y, z), 1);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeShort(nonEmptyBlockCount);
        buf.writeShort(fluidCount);
        states.write(buf);
        biomes.write(buf);
    }

    /** Reads the counts and containers written by {@link #write}; the ticking counts stay as they were. */
    public void read(FriendlyByteBuf buf) {
        nonEmptyBlockCount = buf.readShort();
        fluidCount = buf.readShort();
        states.read(buf);
        PalettedContainer<Holder<Biome>> read = biomes.recreate();
        read.read(buf);
        biomes = read;
    }

    public int getSerializedSize() {
        return 4 + states.getSerializedSize() + biomes.getSerializedSize();
    }

    public LevelChunkSection copy() {
        LevelChunkSection out = new LevelChunkSection(states.copy(), biomes.copy());
        return out;
    }
}
