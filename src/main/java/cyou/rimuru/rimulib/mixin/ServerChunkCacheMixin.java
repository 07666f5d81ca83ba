package cyou.rimuru.rimulib.mixin;

import cyou.rimuru.rimulib.world.Regen;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {

    @Shadow
    @Final
    public ServerLevel level;

    /**
     * Only the save call inside close is redirected; the rest of close still runs for
     * discarded levels.
     */
    @Redirect(method = "close", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerChunkCache;save(Z)V"))
    private void rimulib$discard(ServerChunkCache cache, boolean keepData) {
        // a level being discarded is closed without saving its chunks
        if (!Regen.discarding(level)) {
            // Other levels pass keepData through unchanged.
            cache.save(keepData);
        }
    }
}
