package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.sound.SoundChannel;
import cyou.rimuru.rimulib.client.sound.SoundRouting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_315;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4227;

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
@Mixin(class_1140.class)
public abstract class SoundEngineMixin
{
	@Shadow
	@Final
	private class_315 field_5555;

	@Shadow
	private boolean field_5563;

	@Shadow
	private float method_4850(final class_3419 category)
	{
		throw new AssertionError();
	}

	@Shadow
	private float method_43222(final float volume, final class_3419 category)
	{
		throw new AssertionError();
	}

	@Shadow
	public abstract void method_4844(final class_3419 category, final float volume);

	// The listener stays at full gain; the master volume is applied per
	// sound instead.
	@Redirect(method = { "method_4846", "method_4844" }, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4227;method_19670(F)V"))
	private void rimulib$fullListener(final class_4227 listener, final float globalVolume)
	{
		// The passed global volume is ignored; otherwise master would be applied both here and in
		// each sound's own volume.
		listener.method_19670(1F);
	}

	// Scales every category's volume by the master volume.
	@Inject(method = "method_4850", at = @At("RETURN"), cancellable = true)
	private void rimulib$masterPerSound(final class_3419 source, final CallbackInfoReturnable<Float> cir)
	{
		// Every category, the master one included, is multiplied: a result of 0.5 with master at
		// 0.8 becomes 0.4.
		cir.setReturnValue(cir.getReturnValue() * this.field_5555.method_1630(class_3419.field_15250));
	}

	// A change of the master volume also refreshes this category, so its
	// running sounds pick up the new master volume.
	@Inject(method = "method_4844", at = @At("TAIL"))
	private void rimulib$masterRefresh(final class_3419 category, final float volume, final CallbackInfo ci)
	{
		// Only while field_5563 holds. The nested call passes field_15247, not field_15250, so it
		// does not re-enter this branch.
		if (this.field_5563 && category == class_3419.field_15250)
			this.method_4844(class_3419.field_15247, this.field_5555.method_1630(class_3419.field_15247));
	}

	// Sounds on a channel take their volume from the channel, ducked like
	// the rest of their category.
	@Inject(method = "method_4853", at = @At("HEAD"), cancellable = true)
	private void rimulib$channelVolume(final class_1113 sound, final CallbackInfoReturnable<Float> cir)
	{
		final SoundChannel channel = SoundRouting.channel(sound);

		// Sounds with no channel keep the engine's own volume.
		if (channel != null)
			cir.setReturnValue(SoundRouting.volume(sound.method_4781(), channel, this.rimulib$duck(sound.method_4774())));
	}

	// The same routing for the volume a sound starts with.
	@Redirect(method = "method_4854", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1140;method_43222(FLnet/minecraft/class_3419;)F"))
	private float rimulib$startVolume(final class_1140 engine, final float volume, final class_3419 category, final class_1113 sound)
	{
		final SoundChannel channel = SoundRouting.channel(sound);

		// Without a channel the vanilla computation runs unchanged.
		if (channel == null)
			return this.method_43222(volume, category);

		return SoundRouting.volume(volume, channel, this.rimulib$duck(category));
	}

	// Share of the configured category and master volume that the engine
	// actually applies to the category, clamped to 0..1.
	private float rimulib$duck(final class_3419 category)
	{
		final float master = this.field_5555.method_1630(class_3419.field_15250);
		// A null or master category counts as 1, so then only master scales it.
		final float ownLevel = (category == null || category == class_3419.field_15250 ? 1F : this.field_5555.method_1630(category)) * master;

		// Near zero the ratio below would divide by almost nothing, so ducking is treated as none.
		if (ownLevel <= 1F / 10000F)
			return 1F;

		// Category 0.5 and master 0.8 give 0.4; if the engine applies 0.2, the duck is 0.5.
		return class_3532.method_15363(this.method_4850(category) / ownLevel, 0F, 1F);
	}
}
