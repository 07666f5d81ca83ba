/*
 * Rewrites the height argument of two structure lookups so that an inverted level is searched at
 * the height WorldShapes.mirror gives. Other levels, and level accessors that are not server
 * levels, pass through unchanged.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Structure lookups by position are asked at the mirrored height in inverted
 * levels.
 */
@Mixin(StructureManager.class)
public abstract class StructureManagerMixin {

    /**
     * The manager's level. Only a ServerLevel can be checked for inversion.
     */
    @Shadow
    @Final
    private LevelAccessor level;

    /**
     * Replaces the pos argument of getStructureAt before its body runs.
     */
    @ModifyVariable(method = "getStructureAt", at = @At("HEAD"), argsOnly = true)
    private BlockPos rimulib$mirrored(BlockPos pos) {
        if (!(level instanceof ServerLevel server) || !WorldShapes.inverted(server)) return pos;
        int y = WorldShapes.mirror(server, pos.getY());
        // A new BlockPos is built only when the height changes. Otherwise the same instance is
        // returned.
        return y == pos.getY() ? pos : new BlockPos(pos.getX(), y, pos.getZ());
    }

    /**
     * ordinal = 1 picks the second int parameter, which is y in the x, y, z triple.
     */
    @ModifyVariable(method = "structureHasPieceAt(IIILnet/minecraft/world/level/levelgen/structure/StructureStart;)Z",
            at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int rimulib$mirroredY(int y) {
        if (!(level instanceof ServerLevel server) || !WorldShapes.inverted(server)) return y;
        // Only y is mirrored; x and z stay as passed.
        return WorldShapes.mirror(server, y);
    }
}
