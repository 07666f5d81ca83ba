/*
 * Intercepts sound buffer loading so that locations TimeStretch reports as stretched are built by
 * TimeStretch.load instead of the normal decoder. The constructor hook publishes each new library
 * to TimeStretch.library. getCompleteBuffer then short-circuits for stretched ids, reusing the
 * library's shadowed resource provider and cache.
 */
package cyou.rimuru.rimulib.mc1211.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.mc1211.client.sound.TimeStretch;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Loads sounds marked by {@link TimeStretch} as time-stretched buffers. */
@Mixin(SoundBufferLibrary.class)
abstract class SoundBufferLibraryMixin {

    @Shadow
    @Final
    private ResourceProvider resourceManager;
    @Shadow
    @Final
    private Map<ResourceLocation, CompletableFuture<SoundBuffer>> cache;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void rimulib$remember(ResourceProvider resourceManager, CallbackInfo ci) {
        // Each constructed library overwrites this static reference, so TimeStretch sees the most
        // recently created one.
        TimeStretch.library = (SoundBufferLibrary) (Object) this;
    }

    /**
     * A stretched sound joins the library's own cache, so it is built once and loaded off the
     * render thread.
     */
    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void rimulib$stretched(ResourceLocation location,
                                   CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        // Other locations fall through to the vanilla load.
        if (TimeStretch.stretched(location)) {
            // computeIfAbsent hands back the existing future on repeat requests. A load that
            // throws stays cached as an exceptionally completed future.
            cir.setReturnValue(cache.computeIfAbsent(location,
                    id -> CompletableFuture.supplyAsync(() -> TimeStretch.load(resourceManager, id), Util.nonCriticalIoPool())));
        }
    }
}
