/*
 * Mixin invoker interface that lets other code call two non-public methods of a chunk's sky-light
 * source tracker by casting the tracker to this interface.
 */
package cyou.rimuru.rimulib.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes ChunkSkyLightSources' set and findLowestSourceBelow. */
@Mixin(ChunkSkyLightSources.class)
public interface ChunkSkyLightSourcesInvoker {

    /**
     * Calls the target's set with chunk-local column coordinates.
     */
    @Invoker("set")
    void rimulib$set(int localX, int localZ);

    /**
     * Calls findLowestSourceBelow and returns its int unchanged.
     */
    @Invoker("findLowestSourceBelow")
    int rimulib$findLowestSourceBelow(BlockGetter level, BlockPos pos, BlockState state);
}
