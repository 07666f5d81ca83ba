// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Makes the block and biome containers of a level's sections. */
public record PalettedContainerFactory(Strategy<BlockState> blockStatesStrategy, BlockState defaultBlockState,
                                       Strategy<Holder<Biome>> biomeStrategy, Holder<Biome> defaultBiome) {

    private static final Holder<Biome> PLAINS = Holder.direct(new Biome());
    private static final PalettedContainerFactory SHARED = new PalettedContainerFactory(Strategy.forBlockStates(),
            Blocks.AIR.defaultBlockState(), Strategy.forBiomes(PLAINS), PLAINS);

    /** The one factory every stand-in level uses: air and a plains biome by default. */
    public static PalettedContainerFactory create() {
        return SHARED;
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(blockStatesStrategy, defaultBlockState);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(biomeStrategy, defaultBiome);
    }
}
