/*
 * Plays a sound at a changed speed by resolving it the normal way first, then pointing the chosen
 * sound at its time-stretched variant. The variant path comes from TimeStretch.location and
 * encodes the speed in hundredths.
 */
package cyou.rimuru.rimulib.mc1201.client.sound;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/// Sound instance that, in [#m_6775_], swaps the resolved sound for its [TimeStretch]
/// variant when the speed differs from 1. Streamed and placeholder sounds are left alone.
public class StretchedSound extends SimpleSoundInstance {

	/**
	 * Playback speed multiplier; values within 0.004 of 1 leave the resolved sound unchanged.
	 */
	private final float speed;

	public StretchedSound(float speed, ResourceLocation location, SoundSource source, float volume,
	                      float pitch, RandomSource random,
	                      boolean looping, int delay, SoundInstance.Attenuation attenuation,
	                      double x, double y, double z, boolean locationRelativeToCamera) {
		super(location, source, volume, pitch, random, looping, delay, attenuation, x, y, z, locationRelativeToCamera);
		this.speed = speed;
	}

	@Override
	public WeighedSoundEvents m_6775_(SoundManager manager) {
		// Resolution must run first so that f_119570_ holds the sound picked for this play.
		WeighedSoundEvents events = super.m_6775_(manager);
		if (TimeStretch.applies(this.speed) && f_119570_ != null && f_119570_ != SoundManager.f_120344_
			&& f_119570_ != SoundManager.f_271451_ && !f_119570_.m_119796_()) {
			// Same namespace with the path moved under the stretch folder, e.g. speed 1.5 turns
			// sound foo into stretch/150/foo. Every other setting is copied except the two flags,
			// which are forced false.
			f_119570_ = new Sound(TimeStretch.location(f_119570_.m_119787_(), this.speed).toString(),
				f_119570_.m_235146_(), f_119570_.m_235147_(), f_119570_.m_7789_(), f_119570_.m_119795_(), false, false, f_119570_.m_119798_());
		}
		return events;
	}
}
