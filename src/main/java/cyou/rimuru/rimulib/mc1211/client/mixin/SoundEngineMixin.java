package cyou.rimuru.rimulib.mc1211.client.mixin;

import com.mojang.blaze3d.audio.Listener;

import cyou.rimuru.rimulib.mc1211.client.sound.SoundChannel;
import cyou.rimuru.rimulib.mc1211.client.sound.SoundRouting;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Moves the MASTER slider from the OpenAL listener gain into each sound's volume, and routes managed sounds through {@link SoundRouting}. */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    @Shadow private boolean loaded;
    @Shadow @Final private Options options;

    @Shadow private float getVolume(SoundSource source) { throw new AssertionError(); }
    @Shadow private float calculateVolume(float volume, SoundSource source) { throw new AssertionError(); }
    @Shadow public abstract void updateCategoryVolume(SoundSource source, float volume);

    /** The listener gain is pinned to 1; MASTER is applied per sound instead. */
    @Redirect(method = {"loadLibrary", "updateCategoryVolume"},
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Listener;setGain(F)V"))
    private void rimulib$fullListener(Listener listener, float gain) {
        // The gain vanilla passes here carries the MASTER slider and is dropped; the listener
        // stays at 1 so master is never applied twice once getVolume folds it in.
        listener.setGain(1F);
    }

    /** Applies the MASTER slider to every category's volume, since the listener no longer carries it. */
    @Inject(method = "getVolume", at = @At("RETURN"), cancellable = true)
    private void rimulib$masterPerSound(SoundSource source, CallbackInfoReturnable<Float> cir) {
        // Category slider times MASTER, e.g. 0.5 × 0.8 = 0.4; rimulib$duck divides by this same
        // product.
        cir.setReturnValue(cir.getReturnValue() * options.getSoundSourceVolume(SoundSource.MASTER));
    }

    /** A MASTER change re-runs the update for a non-master category so playing sounds pick up the new master level. */
    @Inject(method = "updateCategoryVolume", at = @At("TAIL"))
    private void rimulib$masterRefresh(SoundSource source, float volume, CallbackInfo ci) {
        // Skipped until the sound library has loaded. Only RECORDS is re-run, and that call
        // reaches this injector with a non-master source, so it cannot recurse.
        if (loaded && source == SoundSource.MASTER) {
            updateCategoryVolume(SoundSource.RECORDS, options.getSoundSourceVolume(SoundSource.RECORDS));
        }
    }

    /**
     * For sounds on a managed channel this replaces vanilla's per-sound volume outright; all other
     * sounds fall through to the vanilla body.
     */
    @Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("HEAD"), cancellable = true)
    private void rimulib$channelVolume(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        SoundChannel channel = SoundRouting.channel(sound);
        if (channel != null) {
            // The sound's own volume, its channel level and its category's duck ratio are combined
            // by SoundRouting.
            cir.setReturnValue(SoundRouting.volume(sound.getVolume(), channel, rimulib$duck(sound.getSource())));
        }
    }

    /** Sounds on a managed channel start at the routed volume; others keep vanilla's calculation. */
    @Redirect(method = "play", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundEngine;calculateVolume(FLnet/minecraft/sounds/SoundSource;)F"))
    private float rimulib$startVolume(SoundEngine engine, float original, SoundSource source, SoundInstance sound) {
        SoundChannel channel = SoundRouting.channel(sound);
        if (channel == null) {
            // Unmanaged sounds get exactly the call this redirect replaced.
            return calculateVolume(original, source);
        }
        return SoundRouting.volume(original, channel, rimulib$duck(source));
    }

    /** How far the category's actual volume sits below its slider level, clamped to 0..1. */
    private float rimulib$duck(SoundSource source) {
        float master = options.getSoundSourceVolume(SoundSource.MASTER);
        // A null or MASTER source counts its own slider as 1, so expected is just the master
        // level.
        float expected = (source == null || source == SoundSource.MASTER ? 1F : options.getSoundSourceVolume(source)) * master;
        // Guards the division below against a zero or near-zero denominator.
        if (expected <= 1.0E-4F) {
            return 1F; // sliders at zero: no meaningful ratio
        }
        // Example: slider 0.5, master 0.8, actual 0.2 gives 0.2 / 0.4 = 0.5. The clamp keeps
        // routing from raising a sound above its sliders.
        return Mth.clamp(getVolume(source) / expected, 0F, 1F);
    }
}
