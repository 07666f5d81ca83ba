/*
 * Makes sped-up or slowed-down copies of ogg sounds that keep their pitch, addressed by a path
 * that carries the speed in hundredths ahead of the original path. location and warm build such
 * paths and stretched recognises them. load parses one back, decodes the original ogg, runs it
 * through stretch and wraps the result in a SoundBuffer. stretch converts 16-bit interleaved PCM
 * to per-channel floats for wsola, which overlap-adds Hann windows at input positions that best
 * and correlate choose. warm does nothing until library is assigned.
 */
package cyou.rimuru.rimulib.mc1211.client.sound;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.mc1211.Rimulib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.BufferUtils;

/**
 * Pitch-preserving time stretching of sounds, served under
 * {@code sounds/stretch/<hundredths>/<original path>}.
 */
public final class TimeStretch {
    /**
     * Buffer library that warm asks for stretched buffers; while it is null, warm returns at once.
     */
    public static SoundBufferLibrary library;

    private static final String FOLDER = "stretch/";
    /**
     * Hundredths accepted by load, covering 0.05x to 20x.
     */
    private static final int MIN_HUNDREDTHS = 5;
    private static final int MAX_HUNDREDTHS = 2000;
    /**
     * Window length and search radius in seconds, which wsola turns into frame counts from the
     * sample rate.
     */
    private static final double WINDOW_SECONDS = 0.040;
    private static final double SEEK_SECONDS = 0.012;
    private static final int COARSE = 4;

    private TimeStretch() {
    }

    /** Whether the speed differs enough from 1 to use a stretched copy. */
    public static boolean applies(float speed) {
        // Speeds such as 1.003, which would round to 100 hundredths, count as no change.
        return Math.abs(speed - 1.0F) > 0.004F;
    }

    public static ResourceLocation location(ResourceLocation sound, float speed) {
        // Speed 1.5 rounds to 150, so path ui/click becomes stretch/150/ui/click in the same
        // namespace, and no sounds/ prefix is added here.
        var hundredths = Math.round(speed * 100);
        return ResourceLocation.fromNamespaceAndPath(sound.getNamespace(),
                FOLDER + hundredths + "/" + sound.getPath());
    }

    public static boolean stretched(ResourceLocation location) {
        // Matches full resource paths, which carry the sounds/ prefix.
        return location.getPath().startsWith("sounds/" + FOLDER);
    }

    /** Loads the stretched buffers of all matching ogg sounds ahead of time. */
    public static void warm(String prefix, float speed) {
        warm(null, prefix, speed);
    }

    public static void warm(String namespace, String prefix, float speed) {
        if (library == null || !applies(speed)) {
            return;
        }
        var pack = Minecraft.getInstance().getResourceManager();
        // With no namespace given, only namespaces that Rimulib.mod knows are scanned. The prefix
        // is matched after sounds/, and only .ogg files are taken.
        for (var file : pack.listResources("sounds", id ->
                (namespace == null ? onRimulib(id.getNamespace())
                        : id.getNamespace().equals(namespace))
                        && id.getPath().startsWith("sounds/" + prefix)
                        && id.getPath().endsWith(".ogg")).keySet()) {
            var name = file.getPath().substring("sounds/".length());
            // Uses the same rounding as location and keeps the .ogg suffix, so sounds/ui/click.ogg
            // at 0.8 requests sounds/stretch/80/ui/click.ogg. The returned future is not awaited.
            library.getCompleteBuffer(ResourceLocation.fromNamespaceAndPath(
                    file.getNamespace(),
                    "sounds/" + FOLDER + Math.round(speed * 100) + "/" + name));
        }
    }

    private static boolean onRimulib(String namespace) {
        return Rimulib.mod(namespace).isPresent();
    }

    /** Decodes the original ogg and returns it stretched to the speed encoded in the path. */
    public static SoundBuffer load(ResourceProvider resources, ResourceLocation location) {
        // Example: sounds/stretch/150/ui/click.ogg gives rest 150/ui/click.ogg, slash 3,
        // hundredths 150, speed 1.5 and original sounds/ui/click.ogg.
        var rest = location.getPath().substring(("sounds/" + FOLDER).length());
        var slash = rest.indexOf('/');
        // A missing slash or a non-numeric segment throws here, before the try, so it does not get
        // the wrapping below.
        var hundredths = Integer.parseInt(rest.substring(0, slash));
        if (hundredths < MIN_HUNDREDTHS || hundredths > MAX_HUNDREDTHS) {
            throw new IllegalArgumentException("Stretch speed out of range in " + location);
        }
        var speed = hundredths / 100.0F;
        var original = ResourceLocation.fromNamespaceAndPath(location.getNamespace(),
                "sounds/" + rest.substring(slash + 1));
        var started = System.nanoTime();
        // The resource stream and the decoder both close when the try ends, whether it succeeds or
        // fails.
        try (var in = resources.open(original); var stream = new JOrbisAudioStream(in)) {
            var pcm = stream.readAll();
            var format = stream.getFormat();
            var stretched = stretch(pcm, format, speed);
            Rimulib.log().debug(
                    "Stretched {} to {}x in {} ms",
                    original, speed, (System.nanoTime() - started) / 1_000_000);
            return new SoundBuffer(stretched, format);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(
                    String.format(Locale.ROOT, "Could not stretch %s to %sx", original, speed),
                    exception);
        }
    }

    static ByteBuffer stretch(ByteBuffer pcm, AudioFormat format, float speed) {
        var channels = format.getChannels();
        // Only 16-bit samples are stretched; any other sample size returns the decoded buffer at
        // the original speed.
        if (format.getSampleSizeInBits() != 16 || channels < 1) {
            return pcm;
        }
        // duplicate leaves the caller's buffer position untouched. Samples are read in native byte
        // order and de-interleaved, and the integer division drops any trailing partial frame.
        var shorts = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        var frames = shorts.remaining() / channels;
        var signal = new float[channels][frames];
        for (var i = 0; i < frames; i++) {
            for (var c = 0; c < channels; c++) {
                signal[c][i] = shorts.get(i * channels + c);
            }
        }
        var stretched = wsola(signal, speed, format.getSampleRate());
        var length = stretched[0].length;
        // Two bytes per sample. Only the short view advances as it is written, so bytes stays at
        // position zero for SoundBuffer.
        var bytes = BufferUtils.createByteBuffer(length * channels * 2);
        var target = bytes.asShortBuffer();
        for (var i = 0; i < length; i++) {
            for (var c = 0; c < channels; c++) {
                // Rounded and clamped, because overlap-added windows can exceed the 16-bit range.
                var value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                        Math.round(stretched[c][i])));
                target.put((short) value);
            }
        }
        return bytes;
    }

    // WSOLA: fixed synthesis hop; each analysis window is searched around its nominal
    // position for the best match with the natural continuation of the previous one,
    // so pitch is kept. The similarity search runs on a mono mix, first in coarse
    // four-sample steps, then refined sample by sample around the coarse best.
    static float[][] wsola(float[][] signal, float speed, float rate) {
        var channels = signal.length;
        var frames = signal[0].length;
        // At 44100 Hz the window is 1764 frames (forced even, at least 64), the hop is 882 and the
        // search radius is 529. An input of 44100 frames at speed 1.5 yields 29400 output frames.
        var window = Math.max(64, (int) Math.round(rate * WINDOW_SECONDS) & ~1);
        var hop = window / 2;
        var search = Math.max(COARSE, (int) Math.round(rate * SEEK_SECONDS));
        var length = Math.max(1, (int) Math.round(frames / (double) speed));
        var hann = new float[window];
        for (var i = 0; i < window; i++) {
            // Periodic Hann, divided by window rather than window minus one, so two copies offset
            // by hop sum to exactly 1.
            hann[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / window));
        }
        var mono = new float[frames + window + 2 * search];
        for (var c = 0; c < channels; c++) {
            for (var i = 0; i < frames; i++) {
                mono[i] += signal[c][i] / channels;
            }
        }

        // The extra window of room lets the last window, which starts just below length, be
        // written in full before the result is truncated.
        var output = new float[channels][length + window];
        var previousStart = 0;
        for (var k = 0; (long) k * hop < length; k++) {
            var out = k * hop;
            // Input position matching output time k*hop: at speed 1.5, window 2 (output 1764) has
            // nominal 2646.
            var nominal = (int) Math.round((double) k * hop * speed);
            int analysis;
            if (k == 0) {
                analysis = 0;
            } else {
                // natural is where the previous window's input would continue, and best picks the
                // start near nominal that resembles it most.
                var natural = previousStart + hop;
                analysis = best(mono, natural, nominal, search, window, frames);
            }
            for (var c = 0; c < channels; c++) {
                var source = signal[c];
                var sink = output[c];
                for (var i = 0; i < window; i++) {
                    var s = analysis + i;
                    // Windows near the end of the input are cut short, leaving the rest of their
                    // output slot unchanged.
                    if (s >= frames) {
                        break;
                    }
                    // The Hann window overlap-adds to unity. The first window's first
                    // half enters at unity so the start does not fade in.
                    var w = (k == 0 && i < hop) ? 1 : hann[i];
                    sink[out + i] += w * source[s];
                }
            }
            previousStart = analysis;
        }

        var result = new float[channels][length];
        for (var c = 0; c < channels; c++) {
            System.arraycopy(output[c], 0, result[c], 0, length);
        }
        return result;
    }

    private static int best(float[] mono, int natural, int nominal, int search, int window, int frames) {
        var lower = Math.max(0, nominal - search);
        var upper = Math.min(Math.max(0, frames - 1), nominal + search);
        // Past the end of the input, or with an empty range, the clamped nominal position is used
        // without searching.
        if (natural >= frames || lower >= upper) {
            return Math.max(0, Math.min(nominal, Math.max(0, frames - 1)));
        }
        // Falls back to the nominal position, clamped to the search range.
        var bestOffset = Math.max(lower, Math.min(nominal, upper));
        var best = Double.NEGATIVE_INFINITY;
        // Coarse pass over every fourth offset, each scored on every fourth product; a 529-frame
        // radius gives about 265 candidates.
        for (var offset = lower; offset <= upper; offset += COARSE) {
            var score = correlate(mono, natural, offset, window, COARSE);
            if (score > best) {
                best = score;
                bestOffset = offset;
            }
        }
        var coarse = bestOffset;
        var refined = Double.NEGATIVE_INFINITY;
        // Fine pass over offsets within three of the coarse best, inside the range, scored on
        // every second product. It always includes the coarse best, so its first score replaces
        // the fallback.
        for (int offset = Math.max(lower, coarse - COARSE + 1),
                end = Math.min(upper, coarse + COARSE - 1); offset <= end; offset++) {
            var score = correlate(mono, natural, offset, window, 2);
            if (score > refined) {
                refined = score;
                bestOffset = offset;
            }
        }
        return bestOffset;
    }

    private static double correlate(float[] mono, int a, int b, int window, int step) {
        double sum = 0;
        // Unnormalised dot product, where limit keeps both indices inside mono by shortening the
        // sum near its end.
        var limit = Math.min(window, mono.length - Math.max(a, b));
        for (var i = 0; i < limit; i += step) {
            sum += mono[a + i] * mono[b + i];
        }
        return sum;
    }
}
