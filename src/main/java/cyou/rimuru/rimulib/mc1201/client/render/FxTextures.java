package cyou.rimuru.rimulib.mc1201.client.render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_R8;
import static org.lwjgl.opengl.GL30.GL_RGBA32F;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;
import static org.lwjgl.opengl.GL33.GL_TEXTURE_SWIZZLE_B;
import static org.lwjgl.opengl.GL33.GL_TEXTURE_SWIZZLE_G;

import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;

/**
 * Shared texture loader for effect providers: full mipmap chains,
 * anisotropic filtering where available, and {@code +}-packed channels
 * (each channel supplied as a separate image).
 */
public final class FxTextures {

    private record Decoded(ByteBuffer pixels, int width, int height, int channels) {
    }

    private static final String DIR = "textures/";
    /**
     * An id of 0 marks a spec whose decode failed. It is cached so a failure is not retried every
     * frame.
     */
    private static final Map<String, Integer> UPLOADED = new HashMap<>();
    /**
     * Both maps are unsynchronized and only touched from the thread that calls request and get.
     * The decoder thread touches only its future.
     */
    private static final Map<String, CompletableFuture<Decoded>> DECODING = new HashMap<>();

    private FxTextures() {
    }

    /**
     * Start a background decode of {@code spec} unless it is already uploaded
     * or being decoded. Decoding runs on its own daemon thread; the GL upload
     * happens later on the render thread, in {@link #get}.
     */
    public static void request(String spec) {
        if (UPLOADED.containsKey(spec) || DECODING.containsKey(spec)) {
            return;
        }
        CompletableFuture<Decoded> future = new CompletableFuture<>();
        // One thread per spec. decode catches IOException and completes with null; any other
        // exception is logged here and completes with null too, so the future always completes.
        Thread decoder = new Thread(() -> {
            try {
                future.complete(decode(spec));
            } catch (RuntimeException e) {
                Rimulib.log().error("Could not load spell texture {}: {}", spec, e.toString());
                future.complete(null);
            }
        }, "Rimulib texture " + spec);
        decoder.setDaemon(true);
        decoder.start();
        // Put after start, but the map is still only read on this thread, so get sees the entry
        // immediately.
        DECODING.put(spec, future);
    }

    /**
     * GL texture id for {@code spec}, or 0 if its file could not be read. If
     * the texture is not decoded and resident yet this calls {@link #request}
     * itself and returns 0 until the decode completes.
     */
    public static int get(String spec) {
        Integer id = UPLOADED.get(spec);
        if (id != null) {
            return id;
        }
        // Guarantees a DECODING entry exists, because UPLOADED was just checked and missed.
        request(spec);
        CompletableFuture<Decoded> future = DECODING.get(spec);
        if (!future.isDone()) {
            return 0; // still decoding
        }
        DECODING.remove(spec);
        // A null result means the decode failed. It is cached as 0 and never re-requested until
        // clear().
        Decoded pixels = future.getNow(null);
        int uploaded = pixels == null ? 0 : upload(pixels);
        UPLOADED.put(spec, uploaded);
        return uploaded;
    }

    // ---- arbitrary float grids: a single non-mipmapped GL_RGBA32F texture per
    // caller-chosen key, updated in place via glTexSubImage2D when the grid's size
    // is unchanged; a different size deletes and reallocates. Pixel store state is
    // saved and restored around the upload. These stay resident for the session.

    private static final Map<String, int[]> DATA = new HashMap<>();
    /**
     * The direct buffer is kept per key so repeated same-size uploads do not allocate native
     * memory each frame.
     */
    private static final Map<String, FloatBuffer> DATA_BUFFERS = new HashMap<>();

    /**
     * Upload (or re-upload) {@code grid} — laid out {@code (y*w + x)*4 +
     * channel} — under {@code key}, returning the GL texture id. A short
     * {@code grid} still allocates a texture of the requested
     * {@code w}x{@code h} rather than failing.
     */
    public static int data(String key, int w, int h, float[] grid) {
        int[] entry = DATA.get(key);
        // Snapshots the bindings and unpack state that are changed below, so the caller's GL state
        // survives.
        int prevId = glGetInteger(GL_TEXTURE_BINDING_2D);
        int prevPbo = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int prevAlign = glGetInteger(GL_UNPACK_ALIGNMENT);
        int prevLength = glGetInteger(GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = glGetInteger(GL_UNPACK_SKIP_ROWS);
        int prevSkipPixels = glGetInteger(GL_UNPACK_SKIP_PIXELS);
        // With a pixel-unpack buffer bound, the FloatBuffer would be taken as an offset into that
        // buffer instead of client memory.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);

        FloatBuffer buf = DATA_BUFFERS.get(key);
        // Capacity is w*h*4 floats. For example, a 64x32 grid needs 8192 floats, or 32 KiB.
        if (buf == null || buf.capacity() != w * h * 4) {
            buf = BufferUtils.createFloatBuffer(w * h * 4);
            DATA_BUFFERS.put(key, buf);
        } else {
            buf.clear();
        }
        // A longer grid is truncated. A shorter one leaves the rest of a newly allocated buffer
        // zeroed, while a reused buffer keeps the previous upload's tail.
        buf.put(grid, 0, Math.min(grid.length, w * h * 4));
        buf.flip();

        // entry holds {texture id, width, height}. Only a size change reallocates. Otherwise the
        // existing texture is rewritten in place.
        if (entry == null || entry[1] != w || entry[2] != h) {
            if (entry != null) {
                glDeleteTextures(entry[0]);
            }
            entry = new int[]{glGenTextures(), w, h};
            DATA.put(key, entry);
            glBindTexture(GL_TEXTURE_2D, entry[0]);
            // Nearest filtering and clamping, because the texels are data samples, not colours to
            // blend.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, w, h, 0, GL_RGBA, GL_FLOAT, buf);
        } else {
            glBindTexture(GL_TEXTURE_2D, entry[0]);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, w, h, GL_RGBA, GL_FLOAT, buf);
        }

        glPixelStorei(GL_UNPACK_ALIGNMENT, prevAlign);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, prevLength);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, prevSkipRows);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, prevSkipPixels);
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, prevPbo);
        glBindTexture(GL_TEXTURE_2D, prevId);
        return entry[0];
    }

    /** Deletes the uploaded effect textures; the float grids from {@link #data} stay. */
    public static void clear() {
        // Id 0 marks a failed decode and has no GL texture behind it.
        UPLOADED.values().forEach(id -> {
            if (id != 0) {
                glDeleteTextures(id);
            }
        });
        // Textures still decoding are left alone and upload normally later.
        UPLOADED.clear();
    }

    public static String qualify(String ownNamespace, String spec) {
        StringBuilder out = new StringBuilder();
        for (String channel : spec.split("\\+")) {
            if (out.length() > 0) {
                out.append('+');
            }
            // Each "+"-separated channel is qualified on its own. For example, ("m", "a+x:b")
            // gives "m:a+x:b".
            out.append(channel.indexOf(':') < 0 ? ownNamespace + ":" + channel : channel);
        }
        return out.toString();
    }

    // ---- decode (pure Java, no GL; runs off the render thread) ----

    private static Decoded decode(String spec) {
        String[] parts = spec.split("\\+");
        try {
            if (parts.length == 1) {
                return load(parts[0], 0); // natural channel count
            }
            // one single-channel image per RGBA channel; missing channels are 0, alpha 255
            Decoded[] chans = new Decoded[parts.length];
            for (int i = 0; i < parts.length; i++) {
                chans[i] = load(parts[i], 1);
            }
            // The first channel fixes the output size. A channel with different dimensions is
            // replaced by zeros instead of failing.
            int w = chans[0].width, h = chans[0].height;
            ByteBuffer out = ByteBuffer.allocateDirect(w * h * 4);
            for (int p = 0; p < w * h; p++) {
                for (int c = 0; c < 4; c++) {
                    // Only the first four parts are used. Channels past three parts default to 0,
                    // and alpha defaults to 255.
                    Decoded ch = c < chans.length ? chans[c]
                            : null;
                    boolean canUse = ch != null && ch.width == w && ch.height == h;
                    out.put(p * 4 + c, canUse
                            ? ch.pixels.get(p)
                            : (byte) (c == 3 ? 255 : 0));
                }
            }
            return new Decoded(out, w, h, 4);
        } catch (IOException e) {
            Rimulib.log().error("Could not load spell texture {}: {}", spec, e.getMessage());
            // Attributed by the first part's namespace. A bare name falls under rimulib.
            EffectProblems.report(Assets.split(spec, "rimulib")[0],
                    "image " + spec, String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * @param channels 1=GRAY8, 4=RGBA8, 0=natural. Byte-backed grey and BGR
     * images are read straight from the raster; anything else goes through
     * {@code BufferedImage.getRGB}. Alpha is always forced opaque.
     */
    private static Decoded load(String path, int channels) throws IOException {
        BufferedImage src;
        try (InputStream in = find(path)) {
            if (in == null) {
                throw new IOException("missing " + path);
            }
            src = ImageIO.read(in);
        }
        if (src == null) {
            throw new IOException(path + ": unreadable image");
        }
        int w = src.getWidth(), h = src.getHeight();
        var raster = src.getRaster();
        boolean rasterGray = src.getColorModel().getNumComponents() == 1;
        int want = channels != 0 ? channels : (rasterGray ? 1 : 4);
        // Row-packed with no padding, which is why the upload sets unpack alignment 1.
        ByteBuffer out = ByteBuffer.allocateDirect(w * h * want);

        boolean canFast = raster.getDataBuffer() instanceof DataBufferByte
                && (src.getType() == BufferedImage.TYPE_BYTE_GRAY || src.getType() == BufferedImage.TYPE_3BYTE_BGR);
        if (!canFast) {
            // Fallback for anything else: getRGB is slow but always correct.
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                src.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int argb = row[x];
                    int p = y * w + x;
                    if (want == 1) {
                        // Grey is the unweighted mean of R, G and B. For example, (30, 60, 90)
                        // gives 60.
                        out.put(p, (byte) (((argb >> 16 & 0xff) + (argb >> 8 & 0xff) + (argb & 0xff)) / 3));
                    } else {
                        out.put(p * 4, (byte) (argb >> 16)).put(p * 4 + 1, (byte) (argb >> 8)).put(p * 4 + 2, (byte) argb)
                                .put(p * 4 + 3, (byte) -1); // forced opaque
                    }
                }
            }
        } else {
            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
            for (int p = 0; p < w * h; p++) {
                if (rasterGray) {
                    // Assumes the grey raster has no row padding, so pixel p sits at byte p.
                    byte v = data[p];
                    if (want == 1) {
                        out.put(p, v);
                    } else {
                        out.put(p * 4, v).put(p * 4 + 1, v).put(p * 4 + 2, v).put(p * 4 + 3, (byte) -1);
                    }
                    continue;
                }
                if (want == 1) {
                    out.put(p, (byte) (((data[p * 3] & 0xff) + (data[p * 3 + 1] & 0xff)
                            + (data[p * 3 + 2] & 0xff)) / 3));
                } else {
                    // BGR source to RGBA
                    out.put(p * 4, data[p * 3 + 2]).put(p * 4 + 1, data[p * 3 + 1])
                            .put(p * 4 + 2, data[p * 3]).put(p * 4 + 3, (byte) -1);
                }
            }
        }
        return new Decoded(out, w, h, want);
    }

    private static InputStream find(String path) {
        // A namespaced path is looked up only in that namespace, with no fallback across mods.
        if (path.indexOf(':') >= 0) {
            String[] id = Assets.split(path, "rimulib");
            return Assets.open(id[0], DIR + id[1]);
        }
        // bare name: try every mod's namespace, then Rimulib's own bundled textures
        for (RimuMod product : Rimulib.mods()) {
            InputStream hit = Assets.open(product.id(), DIR + path);
            if (hit != null) {
                return hit;
            }
        }
        return Assets.open("rimulib", DIR + path);
    }

    private static int upload(Decoded d) {
        // Unbind any pixel-unpack buffer and reset the unpack state so the upload
        // reads client memory; everything is restored afterwards.
        int prevTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        int prevPbo = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int[] unpackState = {GL_UNPACK_ALIGNMENT, GL_UNPACK_ROW_LENGTH, GL_UNPACK_SKIP_ROWS, GL_UNPACK_SKIP_PIXELS};
        int[] prevUnpack = new int[unpackState.length];
        for (int i = 0; i < unpackState.length; i++) {
            prevUnpack[i] = glGetInteger(unpackState[i]);
        }
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);

        // Rows are tightly packed bytes. The default alignment of 4 would skew any row whose byte
        // width is not a multiple of 4, such as a 3-pixel-wide R8 image.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);

        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Repeats along S but clamps along T.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            // The anisotropy value is used only when the extension is reported.
            glTexParameterf(GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, 8f);
        }
        if (d.channels == 1) {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_R8, d.width, d.height, 0, GL_RED, GL_UNSIGNED_BYTE, d.pixels);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_G, GL_RED); // grey in all colour channels
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_B, GL_RED);
        } else {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, d.width, d.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, d.pixels);
        }
        // Builds the full chain that GL_LINEAR_MIPMAP_LINEAR needs. Without it the texture would
        // be incomplete and sample as black.
        glGenerateMipmap(GL_TEXTURE_2D);
        for (int i = 0; i < unpackState.length; i++) {
            glPixelStorei(unpackState[i], prevUnpack[i]);
        }
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, prevPbo);
        glBindTexture(GL_TEXTURE_2D, prevTexture);
        return id;
    }
}
