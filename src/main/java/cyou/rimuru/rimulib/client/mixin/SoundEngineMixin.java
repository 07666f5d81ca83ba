package cyou.rimuru.rimulib.client.mixin;

import com.mojang.blaze3d.audio.Listener;

import cyou.rimuru.rimulib.client.sound.SoundChannel;
import cyou.rimuru.rimulib.client.sound.SoundRouting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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

// Moves the master volume from the listener onto each sound and routes
// sounds of the library's channels through their own volumes.
@Environment(EnvType.CLIENT)
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin
{
	@Shadow
	@Final
	private Options options;

	@Shadow
	private boolean loaded;

	@Shadow
	private float getVolume(final SoundSource category)
	{
		throw new AssertionError();
	}

	@Shadow
	private float calculateVolume(final float volume, final SoundSource category)
	{
		throw new AssertionError();
	}

	@Shadow
	public abstract void updateCategoryVolume(final SoundSource category, final float volume);

	// The listener stays at full gain; the master volume is applied per
	// sound instead.
	@Redirect(method = { "loadLibrary", "updateCategoryVolume" }, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Listener;setGain(F)V"))
	private void rimulib$fullListener(final Listener listener, final float globalVolume)
	{
		// The passed global volume is ignored; otherwise master would be applied both here and in
		// each sound's own volume.
		listener.setGain(1F);
	}

	// Scales every category's volume by the master volume.
	@Inject(method = "getVolume", at = @At("RETURN"), cancellable = true)
	private void rimulib$masterPerSound(final SoundSource source, final CallbackInfoReturnable<Float> cir)
	{
		// Every category, the master one included, is multiplied: a result of 0.5 with master at
		// 0.8 becomes 0.4.
		cir.setReturnValue(cir.getReturnValue() * this.options.getSoundSourceVolume(SoundSource.MASTER));
	}

	// A change of the master volume also refreshes this category, so its
	// running sounds pick up the new master volume.
	@Inject(method = "updateCategoryVolume", at = @At("TAIL"))
	private void rimulib$masterRefresh(final SoundSource category, final float volume, final CallbackInfo ci)
	{
		// Only while loaded holds. The nested call passes RECORDS, not MASTER, so it
		// does not re-enter this branch.
		if (this.loaded && category == SoundSource.MASTER)
			this.updateCategoryVolume(SoundSource.RECORDS, this.options.getSoundSourceVolume(SoundSource.RECORDS));
	}

	// Sounds on a channel take their volume from the channel, ducked like
	// the rest of their category.
	@Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("HEAD"), cancellable = true)
	private void rimulib$channelVolume(final SoundInstance sound, final CallbackInfoReturnable<Float> cir)
	{
		final SoundChannel channel = SoundRouting.channel(sound);

		// Sounds with no channel keep the engine's own volume.
		if (channel != null)
			cir.setReturnValue(SoundRouting.volume(sound.getVolume(), channel, this.rimulib$duck(sound.getSource())));
	}

	// The same routing for the volume a sound starts with.
	@Redirect(method = "play", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundEngine;calculateVolume(FLnet/minecraft/sounds/SoundSource;)F"))
	private float rimulib$startVolume(final SoundEngine engine, final float volume, final SoundSource category, final SoundInstance sound)
	{
		final SoundChannel channel = SoundRouting.channel(sound);

		// Without a channel the vanilla computation runs unchanged.
		if (channel == null)
			return this.calculateVolume(volume, category);

		return SoundRouting.volume(volume, channel, this.rimulib$duck(category));
	}

	// Share of the configured category and master volume that the engine
	// actually applies to the category, clamped to 0..1.
	private float rimulib$duck(final SoundSource category)
	{
		final float master = this.options.getSoundSourceVolume(SoundSource.MASTER);
		// A null or master category counts as 1, so then only master scales it.
		final float ownLevel = (category == null || category == SoundSource.MASTER ? 1F : this.options.getSoundSourceVolume(category)) * master;

		// Near zero the ratio below would divide by almost nothing, so ducking is treated as none.
		if (ownLevel <= 1F / 10000F)
			return 1F;

		// Category 0.5 and master 0.8 give 0.4; if the engine applies 0.2, the duck is 0.5.
		return Mth.clamp(this.getVolume(category) / ownLevel, 0F, 1F);
	}
}
