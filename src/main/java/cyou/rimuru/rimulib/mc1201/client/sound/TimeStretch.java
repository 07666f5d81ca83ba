package cyou.rimuru.rimulib.mc1201.client.sound;

import com.mojang.blaze3d.audio.OggAudioStream;
import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.BufferUtils;

/// Generated time-stretched variants of `ogg` sounds. A variant lives at
/// `sounds/stretch/<hundredths>/<sound>` and is produced by decoding the original and
/// stretching its PCM with WSOLA, which changes duration without changing pitch.
public final class TimeStretch {

	/// Sub-folder of `sounds/` that holds the generated variants.
	private static final String FOLDER = "stretch/";
	/// Accepted speed range, in hundredths.
	private static final int MIN_HUNDREDTHS = 5;
	private static final int MAX_HUNDREDTHS = 2000;
	/// WSOLA window length and seek half-width, in seconds.
	private static final double WINDOW_SECONDS = 0.040;
	private static final double SEEK_SECONDS = 0.012;
	/// Stride of the coarse search; the fine pass then checks every offset within one
	/// stride of the coarse pick.
	private static final int COARSE = 4;

	/// Buffer library used to preload variants; warming does nothing while it is null.
	public static SoundBufferLibrary library;

	private TimeStretch() {
	}

	public static boolean applies(float speed) {
		// Speeds within 0.004 of 1 round to 100 hundredths, so no variant is used for them.
		return Math.abs(speed - 1f) > 0.004f;
	}

	/// The stretched variant of `sound` at `speed`.
	public static ResourceLocation location(ResourceLocation sound, float speed) {
		return new ResourceLocation(sound.m_135827_(),
			FOLDER + Math.round(speed * 100f) + "/" + sound.m_135815_());
	}

	/// Whether `path` is one of the generated variants.
	public static boolean stretched(ResourceLocation path) {
		return path.m_135815_().startsWith("sounds/" + FOLDER);
	}

	/// Preload the variants at `speed` of every sound under `prefix` in the namespaces of
	/// mods known to Rimulib.
	public static void warm(String prefix, float speed) {
		warm(null, prefix, speed);
	}

	/// `namespace` narrows the search to one namespace; null searches the namespaces of mods
	/// known to Rimulib.
	public static void warm(String namespace, String prefix, float speed) {
		if (library == null || !applies(speed)) return;
		Map<ResourceLocation, Resource> found = Minecraft.m_91087_().m_91098_().m_214159_("sounds",
			id -> (namespace == null ? onRimulib(id.m_135827_()) : id.m_135827_().equals(namespace))
				&& id.m_135815_().startsWith("sounds/" + prefix)
				&& id.m_135815_().endsWith(".ogg"));
		for (ResourceLocation file : found.keySet()) {
			String sound = file.m_135815_().substring("sounds/".length());
			// Same path layout that location builds, so preloaded buffers match what
			// StretchedSound later asks for.
			library.m_120202_(new ResourceLocation(file.m_135827_(), "sounds/" + FOLDER + Math.round(speed * 100f) + "/" + sound));
		}
	}

	/// Whether `namespace` belongs to a mod known to Rimulib.
	private static boolean onRimulib(String namespace) {
		return cyou.rimuru.rimulib.mc1201.Rimulib.mod(namespace).isPresent();
	}

	/// Decode the original `ogg` behind `sounds/stretch/<hundredths>/<sound>`, stretch the PCM,
	/// and return it as a [SoundBuffer].
	public static SoundBuffer load(ResourceProvider resources, ResourceLocation path) {
		String rest = path.m_135815_().substring(("sounds/" + FOLDER).length());
		int slash = rest.indexOf('/');
		// The first path segment after the folder is the speed in hundredths; a non-numeric
		// segment fails to parse here.
		int hundredths = Integer.parseInt(rest.substring(0, slash));
		if (hundredths < MIN_HUNDREDTHS || hundredths > MAX_HUNDREDTHS)
			throw new IllegalArgumentException("Stretch speed out of range in " + path);
		float speed = hundredths / 100f;
		ResourceLocation original = new ResourceLocation(path.m_135827_(), "sounds/" + rest.substring(slash + 1));
		long started = System.nanoTime();
		try (InputStream in = resources.m_215595_(original);
		     OggAudioStream stream = new OggAudioStream(in)) {
			ByteBuffer pcm = stream.m_83764_();
			AudioFormat format = stream.m_6206_();
			ByteBuffer out = stretch(pcm, format, speed);
			cyou.rimuru.rimulib.mc1201.Rimulib.log().debug("Stretched {} to {}x in {} ms",
				original, speed, (System.nanoTime() - started) / 1_000_000L);
			return new SoundBuffer(out, format);
		} catch (IOException | RuntimeException e) {
			// Read and decode failures are rethrown with the sound and speed named.
			throw new IllegalStateException(String.format(Locale.ROOT, "Could not stretch %s to %sx", original, speed), e);
		}
	}

	static ByteBuffer stretch(ByteBuffer pcm, AudioFormat format, float speed) {
		int channels = format.getChannels();
		// Only 16-bit PCM is stretched; other formats are returned unchanged.
		if (format.getSampleSizeInBits() != 16 || channels < 1) return pcm; // leave odd formats alone

		// Duplicate leaves the caller's buffer position untouched; samples are read interleaved in
		// native byte order.
		ShortBuffer samples = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
		int frames = samples.remaining() / channels;
		float[][] in = new float[channels][frames];
		for (int i = 0; i < frames; i++)
			for (int c = 0; c < channels; c++) in[c][i] = samples.get(i * channels + c);

		float[][] out = wsola(in, speed, format.getSampleRate());

		int length = out[0].length;
		ByteBuffer bytes = BufferUtils.createByteBuffer(length * channels * 2);
		ShortBuffer shorts = bytes.asShortBuffer();
		for (int i = 0; i < length; i++)
			for (int c = 0; c < channels; c++)
				shorts.put((short) Math.max(-32768, Math.min(32767, Math.round(out[c][i]))));
		return bytes;
	}

	/**
	 * WSOLA with a fixed 50% output hop. Source offsets are chosen on a mono mix of all
	 * channels so every channel moves together.
	 */
	static float[][] wsola(float[][] in, float speed, float rate) {
		int channels = in.length;
		int frames = in[0].length;
		// Window length is even so the hop is exactly half; at 44100 Hz it is 1764 frames and the
		// hop 882.
		int n = Math.max(64, ((int) Math.round(rate * WINDOW_SECONDS)) & ~1);
		int hop = n / 2;
		int seek = Math.max(COARSE, (int) Math.round(rate * SEEK_SECONDS));
		// Output length is input over speed, e.g. 44100 frames at 2x gives 22050, never below 1.
		int length = Math.max(1, (int) Math.round(frames / (double) speed));

		float[] window = new float[n];
		// Hann window; at 50% overlap neighbouring windows sum to about 1, keeping the level
		// steady.
		for (int i = 0; i < n; i++) window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));

		// Padded past the input so correlation can read a full window beyond the end without range
		// checks.
		float[] guide = new float[frames + n + 2 * seek];
		for (int c = 0; c < channels; c++)
			for (int i = 0; i < frames; i++) guide[i] += in[c][i] / channels;

		// Extra n frames give the last window room; trimmed to the exact length below.
		float[][] out = new float[channels][length + n];
		int previous = 0;
		for (int k = 0; (long) k * hop < length; k++) {
			int at = k * hop;
			// Where the source would be under a plain speed ratio; the search only moves the pick
			// within seek of it.
			int nominal = (int) Math.round(k * (double) hop * speed);
			int from;
			if (k == 0) {
				from = 0;
			} else {
				// Continuing from the previous pick by one hop is the segment the next window
				// should best match.
				int natural = previous + hop;
				from = best(guide, natural, nominal, seek, n, frames);
			}
			for (int c = 0; c < channels; c++) {
				float[] src = in[c];
				float[] dst = out[c];
				for (int i = 0; i < n; i++) {
					int s = from + i;
					if (s >= frames) break;
					// The first half of the first window is unweighted because nothing overlaps
					// it, so the start is not faded in.
					float w = (k == 0 && i < hop) ? 1f : window[i];
					dst[at + i] += w * src[s];
				}
			}
			previous = from;
		}

		float[][] trimmed = new float[channels][length];
		for (int c = 0; c < channels; c++) System.arraycopy(out[c], 0, trimmed[c], 0, length);
		return trimmed;
	}

	/**
	 * The source offset near `nominal` whose window correlates best with the natural
	 * continuation of the previous one, searched coarse-to-fine.
	 */
	private static int best(float[] guide, int natural, int nominal, int seek, int n, int frames) {
		int lo = Math.max(0, nominal - seek);
		int hi = Math.min(Math.max(0, frames - 1), nominal + seek);
		// Past the end, or with no search room, the nominal offset is used, clamped into the
		// input.
		if (natural >= frames || lo >= hi)
			return Math.max(0, Math.min(nominal, Math.max(0, frames - 1)));

		int bestAt = Math.max(lo, Math.min(nominal, hi));
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int d = lo; d <= hi; d += COARSE) {
			double score = correlate(guide, natural, d, n, COARSE);
			if (score > bestScore) {
				bestScore = score;
				bestAt = d;
			}
		}
		int coarse = bestAt;
		double refined = Double.NEGATIVE_INFINITY;
		// Checks every offset strictly between the coarse neighbours of the coarse pick.
		for (int d = Math.max(lo, coarse - COARSE + 1); d <= Math.min(hi, coarse + COARSE - 1); d++) {
			double score = correlate(guide, natural, d, n, 2);
			if (score > refined) {
				refined = score;
				bestAt = d;
			}
		}
		return bestAt;
	}

	private static double correlate(float[] guide, int a, int b, int n, int step) {
		double sum = 0;
		// Limits the sum so neither index runs past the padded guide.
		int limit = Math.min(n, guide.length - Math.max(a, b));
		for (int i = 0; i < limit; i += step) sum += (double) (guide[a + i] * guide[b + i]);
		return sum;
	}
}
