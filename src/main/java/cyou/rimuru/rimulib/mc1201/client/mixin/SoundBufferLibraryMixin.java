/*
 * Keeps a reference to the newest SoundBufferLibrary in TimeStretch and diverts its buffer
 * requests for paths TimeStretch marks as stretched to TimeStretch.load, leaving other paths to
 * vanilla.
 */
package cyou.rimuru.rimulib.mc1201.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.mc1201.client.sound.TimeStretch;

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

/** Loads sound buffers that TimeStretch marks as stretched through TimeStretch instead. */
@Mixin(SoundBufferLibrary.class)
abstract class SoundBufferLibraryMixin {

    /**
     * Shadowed so stretched loads read from the same resources and share the vanilla cache.
     */
    @Shadow @Final private ResourceProvider f_120189_;
    @Shadow @Final private Map<ResourceLocation, CompletableFuture<SoundBuffer>> f_120190_;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void rimulib$remember(ResourceProvider resources, CallbackInfo ci) {
        // Each constructed library replaces the previous one in this static field.
        TimeStretch.library = (SoundBufferLibrary) (Object) this;
    }

    @Inject(method = "m_120202_", at = @At("HEAD"), cancellable = true)
    private void rimulib$stretched(ResourceLocation path,
                                   CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        if (!TimeStretch.stretched(path)) return;
        // computeIfAbsent on the library's own cache means repeated requests for one path share
        // one future, and a future already cached for that path is returned as is; the load runs
        // asynchronously on the Util.m_183991_ executor.
        cir.setReturnValue(f_120190_.computeIfAbsent(path,
            id -> CompletableFuture.supplyAsync(() -> TimeStretch.load(f_120189_, id), Util.m_183991_())));
    }
}
