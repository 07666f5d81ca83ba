/*
 * Turns texture specs into OpenGL texture ids, decoding images on background threads and uploading
 * them on the caller's thread once decoding has finished. get calls request, which starts one
 * daemon decode thread per spec and records its future in DECODING; a later get that finds the
 * future done uploads the pixels and moves the id into UPLOADED. The maps are only read and
 * written by callers of the public methods, while worker threads only complete their own future.
 * data keeps a separate cache of float textures keyed by caller-chosen names. Every method that
 * binds textures or changes unpack state saves and restores it, so surrounding render code sees
 * the same GL state as before.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL;

/** Loads spell-effect textures by resource id and uploads them as trilinear-filtered GL textures. */
public final class FxTextures {

    /**
     * Prefix joined onto every image path before it is opened through Assets.
     */
    private static final String DIR = "textures/";
    /**
     * Spec to GL texture id; a failed decode is stored as 0, so get keeps returning 0 for that
     * spec without decoding it again until clear runs.
     */
    private static final Map<String, Integer> UPLOADED = new HashMap<>();
    /**
     * Specs whose decode thread has started but whose result get has not yet uploaded; a spec is
     * in at most one of the two maps.
     */
    private static final Map<String, CompletableFuture<Decoded>> DECODING = new HashMap<>();

    private FxTextures() {}

    /** A decoded image: tightly packed pixels, 1 byte per component (1 = grey, 4 = RGBA). */
    private record Decoded(ByteBuffer pixels, int width, int height, int components) {}

    /** Ensure the texture is decoding off the render thread; no-op if it already is. */
    public static void request(String spec) {
        // Checking both maps keeps repeated calls from starting a second thread for the same spec.
        if (UPLOADED.containsKey(spec) || DECODING.containsKey(spec)) {
            return;
        }
        // Decode off the render thread.
        CompletableFuture<Decoded> future = new CompletableFuture<>();
        // IOExceptions are already turned into a null result inside decode; this catch covers
        // runtime failures so the future is always completed and get cannot wait on it forever.
        Thread thread = new Thread(() -> {
            try {
                future.complete(decode(spec));
            } catch (RuntimeException exception) {
                Rimulib.log().error("Could not load spell texture {}: {}", spec, exception.toString());
                future.complete(null);
            }
        }, "Rimulib texture " + spec);
        // Daemon, so a decode still running does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        DECODING.put(spec, future);
    }

    /**
     * A slot spec is one texture or several greyscale layers joined with {@code +}, packed into the
     * RGBA channels. Decodes asynchronously, returns 0 until ready, 0 on failure.
     */
    public static int get(String spec) {
        // Fast path: both real ids and the 0 stored for failures return here.
        Integer id = UPLOADED.get(spec);
        if (id != null) {
            return id;
        }
        request(spec);
        // Never null here: UPLOADED had no entry, so request either found or just created the
        // DECODING entry.
        CompletableFuture<Decoded> future = DECODING.get(spec);
        if (!future.isDone()) {
            return 0;
        }
        DECODING.remove(spec);
        // The future is done, so getNow returns the decoded image, or null when decoding failed.
        Decoded decoded = future.getNow(null);
        int texture = decoded == null ? 0 : upload(decoded);
        UPLOADED.put(spec, texture);
        return texture;
    }

    /**
     * Key to {texture id, width, height}, so data can tell whether the existing texture still has
     * the right size.
     */
    private static final java.util.Map<String, int[]> DATA = new java.util.HashMap<>();
    /**
     * Per-key direct float buffers, reused across calls while the required capacity stays the
     * same.
     */
    private static final java.util.Map<String, java.nio.FloatBuffer> DATA_BUFFERS = new java.util.HashMap<>();

    /** RGBA32F texture of pre-baked per-texel effect data, reused under a stable slot. */
    public static int data(String key, int w, int h, float[] data) {
        // Called with the same key each frame, this reallocates only when w or h change and
        // otherwise overwrites the pixels in place.
        int[] tex = DATA.get(key);
        // Save every piece of GL state this method touches.
        int prevUnpackBuf = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        int prevUnpackPbo = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int prevAlign = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT);
        int prevRow = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS);
        int prevSkipPix = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS);

        // Reset unpack state for a predictable upload.
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 4);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);

        java.nio.FloatBuffer cached = DATA_BUFFERS.get(key);
        // Four floats per texel: w=16, h=8 needs 16*8*4 = 512 floats; a different size allocates a
        // fresh buffer.
        if (cached == null || cached.capacity() != w * h * 4) {
            cached = org.lwjgl.BufferUtils.createFloatBuffer(w * h * 4);
            DATA_BUFFERS.put(key, cached);
        }
        cached.clear();
        // Copies at most w*h*4 floats, so a longer array is truncated rather than overflowing the
        // buffer.
        cached.put(data, 0, Math.min(data.length, w * h * 4)).flip();
        // A size change needs a new texture, because glTexSubImage2D can only write inside the
        // storage allocated by glTexImage2D.
        if (tex == null || tex[1] != w || tex[2] != h) {
            if (tex != null) {
                org.lwjgl.opengl.GL11.glDeleteTextures(tex[0]);
            }
            tex = new int[] {org.lwjgl.opengl.GL11.glGenTextures(), w, h};
            DATA.put(key, tex);
            org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, tex[0]);
            // Nearest filtering and edge clamping make every sample return one texel's stored
            // values exactly, with no blending of neighbouring data.
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER,
                    org.lwjgl.opengl.GL11.GL_NEAREST);
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER,
                    org.lwjgl.opengl.GL11.GL_NEAREST);
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
                    org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
                    org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
            org.lwjgl.opengl.GL11.glTexImage2D(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    0,
                    org.lwjgl.opengl.GL30.GL_RGBA32F,
                    w,
                    h,
                    0,
                    org.lwjgl.opengl.GL11.GL_RGBA,
                    org.lwjgl.opengl.GL11.GL_FLOAT,
                    cached);
        } else {
            // Same size as before: only the contents are replaced, keeping the id callers already
            // hold.
            org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, tex[0]);
            org.lwjgl.opengl.GL11.glTexSubImage2D(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    w,
                    h,
                    org.lwjgl.opengl.GL11.GL_RGBA,
                    org.lwjgl.opengl.GL11.GL_FLOAT,
                    cached);
        }

        // Restore the state we changed.
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, prevAlign);
        // Restored in the reverse of the save order, with the unpack buffer and texture binding
        // last.
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, prevRow);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPix);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, prevUnpackPbo);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, prevUnpackBuf);
        return tex[0];
    }

    /** Deletes every uploaded texture and forgets it. */
    public static void clear() {
        // Entries of 0 are failed loads that never created a texture, so there is nothing to
        // delete for them.
        UPLOADED.values().forEach(id -> {
            if (id != 0) {
                org.lwjgl.opengl.GL11.glDeleteTextures(id);
            }
        });
        // Only UPLOADED is emptied; DECODING and the data textures keep their entries, and the
        // next get for a cleared spec decodes it again.
        UPLOADED.clear();
    }

    /** Qualifies unnamespaced layers under {@code namespace}. */
    public static String qualify(String namespace, String spec) {
        // Example: namespace "mymod" and spec "fire+core:glow" give "mymod:fire+core:glow"; parts
        // already holding a colon stay as they are.
        StringBuilder out = new StringBuilder();
        for (String part : spec.split("\\+")) {
            if (out.length() > 0) {
                out.append('+');
            }
            out.append(part.indexOf(':') < 0 ? namespace + ":" + part : part);
        }
        return out.toString();
    }

    /**
     * Returns null instead of throwing so the decode thread can complete its future with the
     * failure.
     */
    private static Decoded decode(String spec) {
        String[] parts = spec.split("\\+");
        try {
            // A single image keeps its natural format: grey as 1 component, anything else as RGBA.
            if (parts.length == 1) {
                return load(parts[0], 0);
            }
            Decoded[] layers = new Decoded[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // Multi-layer specs force each layer to one grey byte per pixel, so each layer can
                // fill one channel.
                layers[i] = load(parts[i], 1);
            }
            // The first layer sets the output size; a layer with different dimensions does not
            // fail the decode but contributes default values instead.
            int w = layers[0].width;
            int h = layers[0].height;
            ByteBuffer packed = ByteBuffer.allocateDirect(w * h * 4);
            for (int p = 0; p < w * h; p++) {
                for (int c = 0; c < 4; c++) {
                    Decoded layer = c < layers.length ? layers[c] : null;
                    boolean fits = layer != null && layer.width == w && layer.height == h;
                    // Layer c fills channel c, and layers after the fourth are ignored. An empty
                    // channel gets 0, or 255 for alpha; "a+b" gives R=a, G=b, B=0, A=255.
                    packed.put(p * 4 + c, fits ? layer.pixels.get(p) : (byte) (c == 3 ? 255 : 0));
                }
            }
            return new Decoded(packed, w, h, 4);
        } catch (IOException exception) {
            Rimulib.log().error("Could not load spell texture {}: {}", spec, exception.getMessage());
            // Reported against the namespace of the whole spec as well as logged, so the failure
            // is recorded in EffectProblems and not only in the log.
            EffectProblems.report(
                    Assets.split(spec, "rimulib")[0], "image " + spec, String.valueOf(exception.getMessage()));
            return null;
        }
    }

    /** Decodes straight into a direct buffer. */
    private static Decoded load(String path, int components) throws IOException {
        // Any failure to find or read the image becomes an IOException, which decode turns into a
        // null result.
        BufferedImage image;
        try (InputStream stream = find(path)) {
            if (stream == null) {
                throw new IOException("missing " + path);
            }
            image = ImageIO.read(stream);
        }
        if (image == null) {
            throw new IOException(path + ": unreadable image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        boolean grey = image.getColorModel().getNumComponents() == 1;
        // A components value of 0 means keep the source's kind: 1 for grey images, 4 for all
        // others.
        int want = components != 0 ? components : (grey ? 1 : 4);
        ByteBuffer out = ByteBuffer.allocateDirect(w * h * want);
        // Fast path reads the raster bytes directly, but only for the two byte layouts the loop
        // understands: 1 byte per pixel grey, or 3 bytes per pixel in B, G, R order.
        if (image.getRaster().getDataBuffer() instanceof DataBufferByte buffer
                && (image.getType() == BufferedImage.TYPE_BYTE_GRAY
                        || image.getType() == BufferedImage.TYPE_3BYTE_BGR)) {
            byte[] data = buffer.getData();
            for (int p = 0; p < w * h; p++) {
                if (grey) {
                    byte v = data[p];
                    if (want == 1) {
                        out.put(p, v);
                    } else {
                        out.put(p * 4, v).put(p * 4 + 1, v).put(p * 4 + 2, v).put(p * 4 + 3, (byte) 255);
                    }
                } else if (want == 1) {
                    // Colour to grey is the plain mean of the three channels: B=30, G=60, R=90
                    // gives 60.
                    out.put(
                            p,
                            (byte)
                                    (((data[p * 3] & 0xFF) + (data[p * 3 + 1] & 0xFF) + (data[p * 3 + 2] & 0xFF)) / 3));
                } else {
                    // BGR -> RGBA, opaque.
                    out.put(p * 4, data[p * 3 + 2])
                            .put(p * 4 + 1, data[p * 3 + 1])
                            .put(p * 4 + 2, data[p * 3])
                            .put(p * 4 + 3, (byte) 255);
                }
            }
        } else {
            // Every other image type goes through getRGB one row at a time, which yields packed
            // ARGB ints whatever the source format is.
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                image.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    int p = y * w + x;
                    if (want == 1) {
                        // Red is bits 16-23, green 8-15 and blue 0-7; the source alpha in bits
                        // 24-31 is dropped here and in the RGBA branch, so every output pixel is
                        // opaque.
                        out.put(p, (byte) (((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) / 3));
                    } else {
                        out.put(p * 4, (byte) (c >> 16))
                                .put(p * 4 + 1, (byte) (c >> 8))
                                .put(p * 4 + 2, (byte) c)
                                .put(p * 4 + 3, (byte) 255);
                    }
                }
            }
        }
        return new Decoded(out, w, h, want);
    }

    private static InputStream find(String path) {
        // A namespaced path opens only in the namespace Assets.split returns in id[0], with id[1]
        // used as the path under the textures directory.
        if (path.indexOf(':') >= 0) {
            String[] id = Assets.split(path, "rimulib");
            return Assets.open(id[0], DIR + id[1]);
        }
        // Unnamespaced: every registered mod in turn, then rimulib itself.
        for (RimuMod mod : Rimulib.mods()) {
            // The first mod with a matching file wins, so earlier mods in Rimulib.mods() shadow
            // later ones and rimulib itself.
            InputStream stream = Assets.open(mod.id(), DIR + path);
            if (stream != null) {
                return stream;
            }
        }
        return Assets.open("rimulib", DIR + path);
    }

    /**
     * Builds a new texture each call; get calls this once per spec, the first time it sees the
     * decode finished.
     */
    private static int upload(Decoded image) {
        // Save the GL state we touch and restore it at the end.
        int prevUnpackBuf = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        int prevUnpackPbo = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int[] unpackParams = {
            org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT,
            org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH,
            org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS,
            org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS,
        };
        int[] prevUnpack = new int[unpackParams.length];
        for (int i = 0; i < unpackParams.length; i++) {
            prevUnpack[i] = org.lwjgl.opengl.GL11.glGetInteger(unpackParams[i]);
        }

        // Reset unpack state for a predictable upload.
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        // Alignment 1 is needed for tightly packed bytes: a 3 pixel wide grey image has 3 byte
        // rows, which the default alignment of 4 would misread.
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 1);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);

        // Repeats horizontally, clamps vertically.
        int texture = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texture);
        // Trilinear minification only samples correctly once glGenerateMipmap has filled in the
        // smaller levels below.
        org.lwjgl.opengl.GL11.glTexParameteri(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER,
                org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
                org.lwjgl.opengl.GL11.GL_REPEAT);
        org.lwjgl.opengl.GL11.glTexParameteri(
                org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
                org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        // Anisotropic filtering of 8 is set only when the driver reports the extension, since the
        // parameter is not part of core GL here.
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            org.lwjgl.opengl.GL11.glTexParameterf(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, 8.0f);
        }
        if (image.components == 1) {
            // Greyscale uploads as a single-channel texture.
            org.lwjgl.opengl.GL11.glTexImage2D(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    0,
                    org.lwjgl.opengl.GL30.GL_R8,
                    image.width,
                    image.height,
                    0,
                    org.lwjgl.opengl.GL30.GL_RED,
                    org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE,
                    image.pixels);
            // Swizzle green and blue to red so the texture samples as grey.
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_SWIZZLE_G,
                    org.lwjgl.opengl.GL30.GL_RED);
            org.lwjgl.opengl.GL11.glTexParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_SWIZZLE_B,
                    org.lwjgl.opengl.GL30.GL_RED);
        } else {
            org.lwjgl.opengl.GL11.glTexImage2D(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    0,
                    org.lwjgl.opengl.GL11.GL_RGBA8,
                    image.width,
                    image.height,
                    0,
                    org.lwjgl.opengl.GL11.GL_RGBA,
                    org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE,
                    image.pixels);
        }
        // Runs after glTexImage2D because it builds the smaller levels from level 0's contents.
        org.lwjgl.opengl.GL30.glGenerateMipmap(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);

        // Restore.
        for (int i = 0; i < unpackParams.length; i++) {
            // Restores each unpack parameter from the matching slot saved before the upload.
            org.lwjgl.opengl.GL11.glPixelStorei(unpackParams[i], prevUnpack[i]);
        }
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER, prevUnpackPbo);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, prevUnpackBuf);
        return texture;
    }
}
