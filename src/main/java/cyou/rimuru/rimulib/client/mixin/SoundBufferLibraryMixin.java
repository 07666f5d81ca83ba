package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.sound.TimeStretch;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4237;
import net.minecraft.class_5912;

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
@Mixin(class_4237.class)
abstract class SoundBufferLibraryMixin {

    /**
     * The resource source handed to TimeStretch.load for decoding.
     */
    @Shadow @Final private class_5912 field_18943;
    /**
     * The library's cache from sound id to its pending buffer; stretched sounds are stored here
     * too.
     */
    @Shadow @Final private Map<class_2960, CompletableFuture<class_4231>> field_18944;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void rimulib$remember(class_5912 resources, CallbackInfo ci) {
        // Only the most recently constructed library is kept, so a rebuilt library replaces the
        // old one.
        TimeStretch.library = (class_4237) (Object) this;
    }

    @Inject(method = "method_19743", at = @At("HEAD"), cancellable = true)
    private void rimulib$stretched(class_2960 id,
            CallbackInfoReturnable<CompletableFuture<class_4231>> cb) {
        // Sounds that are not stretched fall through to the library's own loader unchanged.
        if (TimeStretch.stretched(id)) {
            // computeIfAbsent, like the library's own path, so later plays of the sound reuse
            // one decode instead of repeating it.
            cb.setReturnValue(field_18944.computeIfAbsent(id,
                    key -> CompletableFuture.supplyAsync(
                            () -> TimeStretch.load(field_18943, key), class_156.method_18349())));
        }
    }
}
