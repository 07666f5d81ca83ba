package cyou.rimuru.rimulib.mixin;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor {
    // Read and write access to the section's ticking block and fluid counts.
    @Accessor("tickingBlockCount")
    short rimulib$tickingBlocks();

    /**
     * The setters write the short counts directly and do not recount. Callers must keep them
     * matching the section's contents.
     */
    @Accessor("tickingBlockCount")
    void rimulib$setTickingBlocks(short v);

    @Accessor("tickingFluidCount")
    short rimulib$tickingFluids();

    @Accessor("tickingFluidCount")
    void rimulib$setTickingFluids(short v);
}
