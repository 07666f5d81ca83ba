/*
 * Rewrites, at the head of the two targeted StructureManager methods, their BlockPos argument: in
 * a ServerLevel where WorldShapes.inverted holds, the position gets its middle coordinate passed
 * through WorldShapes.mirror.
 */
package cyou.rimuru.rimulib.mc1201.mixin;

import cyou.rimuru.rimulib.mc1201.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(StructureManager.class)
public abstract class StructureManagerMixin {

    @Shadow
    @Final
    private LevelAccessor f_220460_;

    @ModifyVariable(method = {"m_220494_", "m_220497_"}, at = @At("HEAD"), argsOnly = true)
    private BlockPos rimulib$mirrored(BlockPos pos) {
        // Only a ServerLevel can be checked, so any other accessor leaves the position as it is.
        if (!(f_220460_ instanceof ServerLevel server) || !WorldShapes.inverted(server)) {
            return pos;
        }
        int y = WorldShapes.mirror(server, pos.m_123342_());
        // Returning the same instance when mirroring changes nothing avoids building a new
        // BlockPos.
        return y == pos.m_123342_() ? pos : new BlockPos(pos.m_123341_(), y, pos.m_123343_());
    }
}
