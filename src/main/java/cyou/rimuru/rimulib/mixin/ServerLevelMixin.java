/*
 * Changes two server-level behaviours. Closing a level that Regen marks as being discarded closes
 * only its entity storage. Custom spawners are not ticked in levels where WorldShapes reports
 * spawning off.
 */
package cyou.rimuru.rimulib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import cyou.rimuru.rimulib.world.Regen;
import cyou.rimuru.rimulib.world.WorldShapes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    /** While a level is being discarded, only its entity storage is closed instead of the whole manager. */
    @WrapOperation(method = "close", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/entity/PersistentEntitySectionManager;close()V"))
    private void rimulib$discard(PersistentEntitySectionManager<?> manager, Operation<Void> original) {
        // (ServerLevel) (Object) this is the mixin cast that reaches the level this class is
        // applied to.
        if (Regen.discarding((ServerLevel) (Object) this)) {
            try {
                ((PersistentEntitySectionManagerAccessor) manager).rimulib$storage().close();
            } catch (Exception e) {
                // The storage's close throws a checked exception, which this void wrapper cannot
                // declare. It is rethrown unchecked and leaves the level's close.
                throw new RuntimeException(e);
            }
            // Returning without calling original skips the manager's own close entirely.
            return;
        }
        // A level that is not being discarded closes its manager as usual.
        original.call(manager);
    }

    @Inject(method = "tickCustomSpawners", at = @At("HEAD"), cancellable = true)
    private void rimulib$quiet(boolean spawnEnemies, CallbackInfo ci) {
        // Cancelling at the head skips every custom spawner for this tick.
        if (!WorldShapes.spawning((ServerLevel) (Object) this)) ci.cancel();
    }
}
