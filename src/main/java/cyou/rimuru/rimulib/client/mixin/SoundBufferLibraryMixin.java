package cyou.rimuru.rimulib.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.client.sound.TimeStretch;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Util;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Sounds configured for time stretching are loaded through TimeStretch instead of the library's
// own loader; the result is cached in the library's map like any other sound.
@Environment(EnvType.CLIENT)
@Mixin(SoundBufferLibrary.class)
abstract class SoundBufferLibraryMixin {

    /**
     * The resource source handed to TimeStretch.load for decoding.
     */
    @Shadow @Final private ResourceProvider resourceManager;
    /**
     * The library's cache from sound id to its pending buffer; stretched sounds are stored here
     * too.
     */
    @Shadow @Final private Map<Identifier, CompletableFuture<SoundBuffer>> cache;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void rimulib$remember(ResourceProvider resources, CallbackInfo ci) {
        // Only the most recently constructed library is kept, so a rebuilt library replaces the
        // old one.
        TimeStretch.library = (SoundBufferLibrary) (Object) this;
    }

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void rimulib$stretched(Identifier id,
            CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cb) {
        // Sounds that are not stretched fall through to the library's own loader unchanged.
        if (TimeStretch.stretched(id)) {
            // computeIfAbsent, like the library's own path, so later plays of the sound reuse
            // one decode instead of repeating it.
            cb.setReturnValue(cache.computeIfAbsent(id,
                    key -> CompletableFuture.supplyAsync(
                            () -> TimeStretch.load(resourceManager, key), Util.nonCriticalIoPool())));
        }
    }
}
