/*
 * Skips natural mob spawning per chunk in levels where WorldShapes reports spawning off, notifying
 * WorldShapes once for each skipped pass.
 */
package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {

    @Inject(method = "spawnForChunk", at = @At("HEAD"), cancellable = true)
    private static void rimulib$quiet(ServerLevel level, LevelChunk chunk,
        NaturalSpawner.SpawnState state, boolean friendlies, boolean enemies,
        boolean persistent, CallbackInfo ci) {
        if (!WorldShapes.spawning(level)) {
            WorldShapes.heldSpawn();
            // Cancelling at HEAD drops this chunk's whole pass, whatever the friendly, enemy and
            // persistent flags request.
            ci.cancel();
        }
    }
}
