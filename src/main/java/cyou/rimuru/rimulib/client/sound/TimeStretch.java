/*
 * Builds pitch-preserving, speed-changed copies of Ogg sounds and serves them under a speed-coded
 * resource path. location encodes the speed in hundredths into the path; load parses that path
 * back, decodes the original with JOrbisAudioStream and runs stretch, which turns 16-bit PCM into
 * per-channel floats, runs wsola and clamps back to shorts. wsola lays Hann-windowed frames at
 * half-window hops, each taken near the speed-scaled input position where best finds the start
 * most correlated with the continuation of the previous frame. warm triggers those loads early
 * through the shared library field.
 */
package cyou.rimuru.rimulib.client.sound;

import com.mojang.blaze3d.audio.SoundBuffer;

import cyou.rimuru.rimulib.Rimulib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.BufferUtils;

/**
 * Faster/slower playback at a fixed pitch (WSOLA), preprocessed per speed. Stretched copies live at
 * {@code sounds/stretch/<hundredths>/<path>.ogg} and are generated from the original when loaded, so
 * playing one is an ordinary static sound.
 */
@Environment(EnvType.CLIENT)
public final class TimeStretch {
    /**
     * Subfolder under sounds/ marking a stretched copy, followed by the speed in hundredths and
     * the original path.
     */
    private static final String FOLDER = "stretch/";
    /**
     * Speed range accepted by load, in hundredths: 0.05x to 20x.
     */
    private static final int MIN_HUNDREDTHS = 5;
    private static final int MAX_HUNDREDTHS = 2000;

    /** Overlap window length, at least 64 samples. */
    private static final double WINDOW_SECONDS = 0.04;
    /** Similarity search radius. */
    private static final double SEEK_SECONDS = 0.012;
    /**
     * Step in samples of the coarse search; refinement then tests each start within one step of
     * the coarse winner.
     */
    private static final int COARSE = 4;

    /** The sound loader {@link #warm} preloads into; nothing is preloaded while it is null. */
    public static SoundBufferLibrary library;

    private TimeStretch() {
    }

    /**
     * Speeds within 0.004 of 1 count as unchanged; they would round to 100 hundredths anyway.
     */
    public static boolean applies(float speed) {
        return Math.abs(speed - 1f) > 0.004f;
    }

    public static Identifier location(Identifier sound, float speed) {
        // Speed is rounded to hundredths, e.g. 1.25f puts stretch/125/ before the path, so nearby
        // speeds share one copy; unlike warm, no sounds/ prefix is added here.
        return Identifier.fromNamespaceAndPath(sound.getNamespace(), FOLDER + Math.round(speed * 100f) + "/" + sound.getPath());
    }

    /**
     * Expects full file paths that include the sounds/ prefix, as passed to load.
     */
    public static boolean stretched(Identifier path) {
        return path.getPath().startsWith("sounds/" + FOLDER);
    }

    /** Preloads the stretched copies of the sounds under {@code prefix} from every Rimulib mod. */
    public static void warm(String prefix, float speed) {
        warm(null, prefix, speed);
    }

    /** Preloads the stretched copies of the sounds under {@code prefix}, limited to {@code namespace} if given. */
    public static void warm(String namespace, String prefix, float speed) {
        // Nothing to do without a loader or when the speed leaves the sound unchanged.
        if (library == null || !applies(speed)) {
            return;
        }

        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // Keys are full file paths of .ogg files under sounds/<prefix> in the chosen namespaces.
        for (Identifier file : resources.listResources("sounds",
            id -> (namespace == null ? onRimulib(id.getNamespace()) : id.getNamespace().equals(namespace))
                && id.getPath().startsWith("sounds/" + prefix) && id.getPath().endsWith(".ogg")).keySet()) {
            String name = file.getPath().substring("sounds/".length());
            // Requesting the stretched path makes the library build it now rather than at first
            // play; the buffer itself is discarded.
            library.getCompleteBuffer(
                Identifier.fromNamespaceAndPath(file.getNamespace(), "sounds/" + FOLDER + Math.round(speed * 100f) + "/" + name));
        }
    }

    private static boolean onRimulib(String namespace) {
        return Rimulib.mod(namespace).isPresent();
    }

    /**
     * Loads a stretched resource on demand, generating it from the unstretched original.
     */
    public static SoundBuffer load(ResourceProvider resources, Identifier path) {
        // The path has the form sounds/stretch/<hundredths>/<original>, e.g.
        // sounds/stretch/150/a/b.ogg gives 150 and sounds/a/b.ogg; a missing slash or non-numeric
        // speed throws from substring or parseInt.
        String rest = path.getPath().substring(("sounds/" + FOLDER).length());
        int slash = rest.indexOf('/');
        int hundredths = Integer.parseInt(rest.substring(0, slash));
        if (hundredths < MIN_HUNDREDTHS || hundredths > MAX_HUNDREDTHS) {
            throw new IllegalArgumentException("Stretch speed out of range in " + path);
        }

        float speed = hundredths / 100f;
        Identifier original = Identifier.fromNamespaceAndPath(path.getNamespace(), "sounds/" + rest.substring(slash + 1));
        long started = System.nanoTime();

        // Both the resource stream and the decoder are closed on exit; decode and stretch failures
        // are rewrapped with the original path and speed.
        try (InputStream in = resources.open(original); JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
            ByteBuffer pcm = stream.readAll();
            AudioFormat format = stream.getFormat();
            ByteBuffer out = stretch(pcm, format, speed);
            Rimulib.log().debug("Stretched {} to {}x in {} ms", original, speed, (System.nanoTime() - started) / 1_000_000L);
            return new SoundBuffer(out, format);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException(String.format(Locale.ROOT, "Could not stretch %s to %sx", original,
                speed), exception);
        }
    }

    /** Stretches a 16-bit PCM buffer to about {@code 1 / speed} of its length, pitch preserved; other formats pass through. */
    static ByteBuffer stretch(ByteBuffer pcm, AudioFormat format, float speed) {
        int channels = format.getChannels();
        // Other sample sizes come back unchanged, at the original length.
        if (format.getSampleSizeInBits() != 16 || channels < 1) {
            return pcm;
        }

        // Reads interleaved samples in native order from a duplicate, so the caller's buffer
        // position is not moved.
        ShortBuffer shorts = pcm.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer();
        int frames = shorts.remaining() / channels;
        float[][] in = new float[channels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                in[c][i] = shorts.get(i * channels + c);
            }
        }

        float[][] out = wsola(in, speed, format.getSampleRate());

        int length = out[0].length;
        // Two bytes per sample; BufferUtils gives a direct native-order buffer, matching how
        // samples were read.
        ByteBuffer bytes = BufferUtils.createByteBuffer(length * channels * 2);
        ShortBuffer outShorts = bytes.asShortBuffer();
        for (int i = 0; i < length; i++) {
            for (int c = 0; c < channels; c++) {
                // Overlap-added values can leave the 16-bit range, so each is rounded and clamped.
                outShorts.put((short)Math.max(-32768, Math.min(32767, Math.round(out[c][i]))));
            }
        }

        return bytes;
    }

    /** WSOLA: overlap-add frames from the input at the speed-scaled positions, each aligned to follow the last. */
    static float[][] wsola(float[][] in, float speed, float rate) {
        int channels = in.length;
        int frames = in[0].length;
        // Window length forced even and at least 64; at 44100 Hz, 0.04 s gives 1764 frames and a
        // hop of 882.
        int n = Math.max(64, (int)Math.round(rate * WINDOW_SECONDS) & ~1);
        int hop = n / 2;
        // At 44100 Hz the radius is 529 frames; it is never below one coarse step.
        int seek = Math.max(COARSE, (int)Math.round(rate * SEEK_SECONDS));
        // Input length divided by speed, e.g. 44100 frames at 2x gives 22050; never below 1.
        int length = Math.max(1, (int)Math.round(frames / (double)speed));

        float[] window = new float[n];
        for (int i = 0; i < n; i++) {
            // Hann window; at half-window hops consecutive windows sum to 1, so steady input keeps
            // its level.
            window[i] = (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
        }

        // mono mix for the similarity search, zero-padded past the end
        float[] guide = new float[frames + n + 2 * seek];
        // The zero padding past frames lets candidates near the end compare against silence.
        for (int c = 0; c < channels; c++) {
            for (int i = 0; i < frames; i++) {
                guide[i] += in[c][i] / channels;
            }
        }

        // The extra n frames hold the tail of the last window, which may start just before length.
        float[][] out = new float[channels][length + n];
        int previous = 0;
        // Each step writes one window at output offset k*hop; the long cast keeps the test from
        // overflowing.
        for (int k = 0; (long)k * hop < length; k++) {
            int at = k * hop;
            // Input position matching this output position at the requested speed, e.g. k=3, hop
            // 882, speed 2 gives 5292.
            int nominal = (int)Math.round(k * (double)hop * speed);
            int from;
            if (k == 0) {
                from = 0;
            } else {
                // natural is where the input continues straight after the previous frame; matching
                // it keeps the overlapping halves in phase.
                int natural = previous + hop;
                from = best(guide, natural, nominal, seek, n, frames);
            }

            for (int c = 0; c < channels; c++) {
                float[] src = in[c];
                float[] dst = out[c];
                for (int i = 0; i < n; i++) {
                    int s = from + i;
                    // Input past the end contributes nothing, leaving the rest of this window
                    // silent.
                    if (s >= frames) {
                        break;
                    }

                    // Nothing overlaps the first frame's leading half, so it is written at full
                    // weight instead of the window's rise.
                    float w = (k == 0 && i < hop) ? 1f : window[i];
                    dst[at + i] += w * src[s];
                }
            }

            previous = from;
        }

        float[][] trimmed = new float[channels][length];
        for (int c = 0; c < channels; c++) {
            // Drops the spill-over past length.
            System.arraycopy(out[c], 0, trimmed[c], 0, length);
        }

        return trimmed;
    }

    /** The best-correlating start inside the search window around the speed-scaled position. */
    private static int best(float[] guide, int natural, int nominal, int seek, int n, int frames) {
        int lo = Math.max(0, nominal - seek);
        // Candidates are nominal plus or minus seek, clipped to valid input starts.
        int hi = Math.min(Math.max(0, frames - 1), nominal + seek);
        // Past the input end, or with no range to search, the nominal position is used, clipped
        // into the input.
        if (natural >= frames || lo >= hi) {
            return Math.max(0, Math.min(nominal, Math.max(0, frames - 1)));
        }

        int bestAt = Math.max(lo, Math.min(nominal, hi));
        double bestScore = Double.NEGATIVE_INFINITY;
        // Coarse pass over every COARSE-th start, correlating every COARSE-th sample; a radius of
        // 529 gives about 265 candidates.
        for (int d = lo; d <= hi; d += COARSE) {
            double score = correlate(guide, natural, d, n, COARSE);
            if (score > bestScore) {
                bestScore = score;
                bestAt = d;
            }
        }

        int coarse = bestAt;
        double refined = Double.NEGATIVE_INFINITY;
        // Fine pass over each start within one coarse step, sampling every second frame; only a
        // strictly higher score replaces the current pick, so ties keep the earlier start.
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
        // Unnormalised dot product of two n-sample runs of guide from a and b, taking every
        // step-th sample and stopping at the array end.
        int limit = Math.min(n, guide.length - Math.max(a, b));
        for (int i = 0; i < limit; i += step) {
            sum += guide[a + i] * guide[b + i];
        }

        return sum;
    }
}
