/*
 * Makes the generator's nearest-structure search return nothing for any level with a shaper in
 * WorldShapes; other levels search as usual.
 */
package cyou.rimuru.rimulib.mixin;

import com.mojang.datafixers.util.Pair;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    // shaped worlds report no structure to locate
    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void rimulib$none(ServerLevel level, HolderSet<Structure> structures, BlockPos pos,
        int radius, boolean skipKnown, CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir) {
        // A non-null shaper marks the level as shaped.
        if (WorldShapes.shaper(level) != null) {
            // Setting a return value on this cancellable HEAD injection cancels the original
            // method, so the search never runs.
            cir.setReturnValue(null);
        }
    }
}
