package cyou.rimuru.rimulib.mc1201.client.mixin;

import com.mojang.blaze3d.audio.Listener;

import cyou.rimuru.rimulib.mc1201.client.sound.SoundChannel;
import cyou.rimuru.rimulib.mc1201.client.sound.SoundRouting;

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

/**
 * Sound backend hooks. The listener gain is pinned at 1 and the MASTER volume is applied per sound
 * instead, so sounds routed to a {@link SoundChannel} get their full volume from
 * {@link SoundRouting#volume}. Sounds without a channel keep the vanilla volume path.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {

    @Shadow @Final private Options f_120218_;
    @Shadow private boolean f_120219_;

    @Shadow private float m_120258_(SoundSource category) { throw new AssertionError(); }

    @Shadow private float m_235257_(float gain, SoundSource category) { throw new AssertionError(); }

    @Shadow public abstract void m_120260_(SoundSource category, float volume);

    /** Pin the listener gain at 1; master is applied per sound instead. */
    @Redirect(
            method = {"m_120323_", "m_120260_"},
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Listener;m_83737_(F)V"))
    private void rimulib$fullListener(Listener listener, float gain) {
        // The gain argument is dropped, so the listener stays at 1 on both redirected call sites.
        // Otherwise MASTER would count twice once it is folded into each sound's volume.
        listener.m_83737_(1.0F);
    }

    /** Fold MASTER into the per-category volume, since the listener no longer carries it. */
    @Inject(method = "m_120258_", at = @At("RETURN"), cancellable = true)
    private void rimulib$masterPerSound(SoundSource category,
                                        CallbackInfoReturnable<Float> cir) {
        // This product is the baseline that rimulib$duck divides by. Each category's volume is
        // scaled by MASTER here, never at the listener.
        cir.setReturnValue(cir.getReturnValue() * f_120218_.m_92147_(SoundSource.MASTER));
    }

    /** A MASTER change no longer reaches the listener, so refresh the playing sounds through a non-master update. */
    @Inject(method = "m_120260_", at = @At("TAIL"))
    private void rimulib$masterRefresh(SoundSource category, float volume, CallbackInfo ci) {
        if (!f_120219_) return;
        // A MASTER change is replayed as a RECORDS update. The nested call re-enters this hook
        // with RECORDS, so it stops after one level.
        if (category == SoundSource.MASTER) {
            // RECORDS gets its own current value back, so its setting is unchanged. The call only
            // serves to push new volumes to playing sounds.
            m_120260_(SoundSource.RECORDS, f_120218_.m_92147_(SoundSource.RECORDS));
        }
    }

    /** Volume of a playing routed sound, taken from its channel. */
    @Inject(method = "m_120327_(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("HEAD"), cancellable = true)
    private void rimulib$channelVolume(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        SoundChannel ch = SoundRouting.channel(sound);
        if (ch == null) return;
        // The duck factor carries any reduction below the plain slider product into the channel
        // volume, so routed sounds follow it too.
        cir.setReturnValue(SoundRouting.volume(sound.m_7769_(), ch, rimulib$duck(sound.m_8070_())));
    }

    /** Start volume of a routed sound, taken from its channel; other sounds keep the vanilla value. */
    @Redirect(method = "m_120312_", at =
    @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundEngine;m_235257_(FLnet/minecraft/sounds/SoundSource;)F"))
    private float rimulib$startVolume(SoundEngine engine, float startVolume, SoundSource liveCategory, SoundInstance sound) {
        SoundChannel ch = SoundRouting.channel(sound);
        if (ch == null) {
            // This is the same call the redirect replaced, so unrouted sounds start at exactly the
            // vanilla volume.
            return m_235257_(startVolume, liveCategory);
        }
        return SoundRouting.volume(startVolume, ch, rimulib$duck(liveCategory));
    }

    /**
     * How far the engine's current volume for {@code category} lies below the plain
     * {@code category × master} slider value, clamped to [0, 1]; 1 when that value is (almost) 0.
     */
    private float rimulib$duck(SoundSource category) {
        float master = f_120218_.m_92147_(SoundSource.MASTER);
        float expected = (category != null && category != SoundSource.MASTER
                ? f_120218_.m_92147_(category) : 1.0F) * master;
        // A slider at or near 0 would make the ratio divide by (almost) zero. Returning 1 means no
        // ducking is applied.
        if (expected <= 0.0001F) {
            return 1.0F;
        }
        // Example: category 0.5 and master 0.8 give expected 0.4. An engine volume of 0.2 gives a
        // duck of 0.5. The clamp caps the ratio at 1 if the engine volume exceeds expected.
        return Mth.m_14036_(m_120258_(category) / expected, 0.0F, 1.0F);
    }

}
