package cyou.rimuru.rimulib.client.render;

import static org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT;
import static org.lwjgl.opengl.GL33.*;

import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL;

// Decodes images on a worker thread and uploads them on the render thread, so the frame never
// waits for a decode.
//
// The common case is one texture per sampler. Several "+"-joined images are packed into the
// channels of one RGBA texture.
@Environment(EnvType.CLIENT)
public final class FxTextures {

    // Folder under a mod's assets where textures live.
    private static final String DIR = "textures/";

    /**
     * Spec to GL texture handle; 0 marks a spec whose decode failed, so it is never tried again.
     */
    private static final Map<String, Integer> UPLOADED = new HashMap<>();

    /**
     * Holds decodes still running; an entry moves to UPLOADED once get sees it finished.
     */
    private static final Map<String, CompletableFuture<Decoded>> DECODING = new HashMap<>();

    @Environment(EnvType.CLIENT)
    private record Decoded(java.nio.ByteBuffer pixels, int width, int height, int channels) {}

    private FxTextures() {}

    // Starts decoding an image spec off the render thread. Never touches OpenGL.
    public static void request(String spec) {
        // A spec already uploaded, failed or in progress starts no second thread.
        if (UPLOADED.containsKey(spec) || DECODING.containsKey(spec)) {
            return;
        }
        CompletableFuture<Decoded> future = new CompletableFuture<>();
        // One daemon thread per spec, so a decode in progress never keeps the game from exiting.
        Thread worker = new Thread(() -> {
            try {
                future.complete(decode(spec));
            } catch (Throwable problem) {
                // Any other failure also ends with no texture, reported like an I/O failure.
                Rimulib.log().error("Could not load spell texture {}: {}", spec, problem.toString());
                EffectProblems.report(Assets.split(spec, "rimulib")[0], "image " + spec, String.valueOf(problem));
                future.complete(null);
            }
        }, "Rimulib texture " + spec);
        worker.setDaemon(true);
        worker.start();
        // The map is changed only on the calling thread; the worker touches only the future.
        DECODING.put(spec, future);
    }

    // The GL texture for one or more "+"-joined image specs, or 0 while still decoding (and for
    // good once decoding failed). Render thread only. Each image of a set is resolved on its own,
    // so one set may mix files from different mods.
    public static int get(String spec) {
        Integer done = UPLOADED.get(spec);
        if (done != null) {
            return done;
        }
        request(spec);
        CompletableFuture<Decoded> future = DECODING.get(spec);
        // The request call above guarantees an entry, so the future is never null here.
        if (!future.isDone()) {
            return 0;
        }
        DECODING.remove(spec);
        // A null result means the decode failed, and 0 is cached for good.
        Decoded decoded = future.getNow(null);
        int handle = decoded == null ? 0 : upload(decoded);
        UPLOADED.put(spec, handle);
        return handle;
    }

    // A 2D RGBA float texture of live numeric data, re-uploaded in place each call and recreated
    // when its size changes. Nearest filtering, clamped at the edges. Render thread only.
    private static final Map<String, int[]> DATA = new HashMap<>();
    private static final Map<String, FloatBuffer> DATA_BUFFERS = new HashMap<>();

    /**
     * Each key owns one texture; slot holds {texture, width, height}.
     */
    public static int data(String key, int width, int height, float[] floats) {
        int[] slot = DATA.get(key);
        // Save the live texture binding and pixel unpack state; everything this touches is put
        // back afterwards.
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        int pixelBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int alignment = glGetInteger(GL_UNPACK_ALIGNMENT);
        int rowLength = glGetInteger(GL_UNPACK_ROW_LENGTH);
        int skipRows = glGetInteger(GL_UNPACK_SKIP_ROWS);
        int skipPixels = glGetInteger(GL_UNPACK_SKIP_PIXELS);
        // The float buffer is kept per key and replaced when the size changes; data past the
        // texture's size is cut off.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        // RGBA float rows are 16 bytes per pixel, so alignment 4 always matches.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
        FloatBuffer buffer = DATA_BUFFERS.get(key);
        // Example: a 16 by 4 texture needs 16*4*4 = 256 floats.
        if (buffer == null || buffer.capacity() != width * height * 4) {
            buffer = org.lwjgl.BufferUtils.createFloatBuffer(width * height * 4);
            DATA_BUFFERS.put(key, buffer);
        }
        buffer.clear();
        // A shorter array leaves the rest of the buffer unset, and upload then reads past the
        // filled part; callers should pass at least width*height*4 floats.
        buffer.put(floats, 0, Math.min(floats.length, width * height * 4)).flip();
        // A new texture is made only when the size changes; otherwise the existing storage is
        // overwritten in place.
        if (slot == null || slot[1] != width || slot[2] != height) {
            if (slot != null) {
                glDeleteTextures(slot[0]);
            }
            slot = new int[] {glGenTextures(), width, height};
            DATA.put(key, slot);
            glBindTexture(GL_TEXTURE_2D, slot[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, width, height, 0, GL_RGBA, GL_FLOAT, buffer);
        } else {
            glBindTexture(GL_TEXTURE_2D, slot[0]);
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_FLOAT, buffer);
        }
        glPixelStorei(GL_UNPACK_ALIGNMENT, alignment);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, rowLength);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, skipRows);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, skipPixels);
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, pixelBuffer);
        glBindTexture(GL_TEXTURE_2D, previous);
        return slot[0];
    }

    /**
     * Only image textures are deleted; data textures, and decodes still running, are kept.
     */
    public static void clear() {
        UPLOADED.values().forEach(id -> {
            if (id != 0) {
                glDeleteTextures(id);
            }
        });
        UPLOADED.clear();
    }

    // Prefixes every channel of a "+"-joined image spec that names no namespace with the given
    // one; a channel that already names a namespace passes through unchanged.
    public static String qualify(String namespace, String spec) {
        StringBuilder joined = new StringBuilder();
        // Example: namespace "foo" and spec "a+bar:b" give "foo:a+bar:b".
        for (String channel : spec.split("\\+")) {
            if (joined.length() > 0) {
                joined.append('+');
            }
            joined.append(channel.indexOf(':') < 0 ? namespace + ":" + channel : channel);
        }
        return joined.toString();
    }

    private static Decoded decode(String spec) {
        String[] channels = spec.split("\\+");
        try {
            if (channels.length == 1) {
                return load(channels[0], 0);
            }
            Decoded[] parts = new Decoded[channels.length];
            for (int i = 0; i < channels.length; i++) {
                // Every part of a set is decoded to one channel, whatever its own format.
                parts[i] = load(channels[i], 1); // 1 = single-channel decode
            }
            // Pack the per-channel decodes into one RGBA staging image (missing channels neutral).
            int w = parts[0].width, h = parts[0].height;
            java.nio.ByteBuffer packed = java.nio.ByteBuffer.allocateDirect(w * h * 4);
            for (int p = 0; p < w * h; p++) {
                for (int c = 0; c < 4; c++) {
                    Decoded part = c < parts.length ? parts[c] : null;
                    // a channel whose size disagrees with the first is packed neutral rather
                    // than read outside its own image.
                    boolean sized = part != null && part.width == w && part.height == h;
                    // Example: two parts fill red and green; blue packs as 0 and alpha as 255.
                    packed.put(p * 4 + c, sized ? part.pixels.get(p) : (byte) (c == 3 ? 255 : 0));
                }
            }
            return new Decoded(packed, w, h, 4); // 4 = RGBA upload
        } catch (IOException ioException) {
            // One failing part fails the whole set, so the set gets no texture.
            Rimulib.log().error("Could not load spell texture {}: {}", spec, ioException.getMessage());
            // The report goes to the namespace of the first part, or rimulib when that part names
            // none.
            EffectProblems.report(Assets.split(spec, "rimulib")[0], "image " + spec, String.valueOf(ioException.getMessage()));
            return null; // no texture for this set
        }
    }

    // component is the channel count to decode to: 1 for a single-channel plane, 0 for natural
    // (1 for a grey image, otherwise 4). A grey image expands to RGB as greyscale; every
    // 4-channel result gets opaque alpha.
    private static Decoded load(String spec, int component) throws IOException {
        BufferedImage decoded;
        try (InputStream in = find(spec)) {
            if (in == null) {
                throw new IOException("missing " + spec);
            }
            decoded = ImageIO.read(in);
        }
        if (decoded == null) {
            throw new IOException(spec + ": unreadable image");
        }
        int w = decoded.getWidth(), h = decoded.getHeight();
        boolean grey = decoded.getColorModel().getNumComponents() == 1;
        int wanted = component != 0 ? component : grey ? 1 : 4;
        // Example: a 64 by 32 colour image decoded naturally takes 64*32*4 = 8192 bytes.
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocateDirect(w * h * wanted);
        // Grey and BGR byte images read the raw pixel array, avoiding a per-pixel getRGB
        // conversion.
        if (decoded.getRaster().getDataBuffer() instanceof DataBufferByte bytes
            && (decoded.getType() == BufferedImage.TYPE_BYTE_GRAY
                || decoded.getType() == BufferedImage.TYPE_3BYTE_BGR)) {
            // A 3-byte BGR pixel stores blue, green, red in that order, so the channels are
            // swapped below.
            byte[] data = bytes.getData();
            for (int p = 0; p < w * h; p++) {
                if (grey) {
                    // a one-band image stores its value once per pixel.
                    byte v = data[p];
                    if (wanted == 1) {
                        pixels.put(p, v);
                    } else {
                        pixels.put(p * 4, v).put(p * 4 + 1, v).put(p * 4 + 2, v).put(p * 4 + 3, (byte) 0xFF);
                    }
                } else if (wanted == 1) {
                    // average the three colour bands.
                    pixels.put(p, (byte) (((data[p * 3] & 0xFF) + (data[p * 3 + 1] & 0xFF) + (data[p * 3 + 2] & 0xFF)) / 3));
                } else {
                    pixels.put(p * 4, data[p * 3 + 2]); // red
                    pixels.put(p * 4 + 1, data[p * 3 + 1]); // green
                    pixels.put(p * 4 + 2, data[p * 3]); // blue
                    pixels.put(p * 4 + 3, (byte) 0xFF);
                }
            }
            return new Decoded(pixels, w, h, wanted);
        }
        // Any other image type goes through getRGB, which gives packed ARGB; its alpha is thrown
        // away.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            decoded.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int px = row[x];
                int p = y * w + x;
                if (wanted == 1) {
                    // Single channel is the plain mean of red, green and blue, e.g. (30+60+90)/3 =
                    // 60.
                    pixels.put(p, (byte) (((px >> 16 & 0xFF) + (px >> 8 & 0xFF) + (px & 0xFF)) / 3));
                } else {
                    pixels.put(p * 4, (byte) (px >> 16)); // red
                    pixels.put(p * 4 + 1, (byte) (px >> 8)); // green
                    pixels.put(p * 4 + 2, (byte) px); // blue
                    pixels.put(p * 4 + 3, (byte) 0xFF); // opaque alpha
                }
            }
        }
        return new Decoded(pixels, w, h, wanted);
    }

    // Bare names search every registered mod's textures/ first, then rimulib's own.
    private static InputStream find(String spec) {
        // A spec with a namespace searches only that mod.
        if (spec.indexOf(':') >= 0) {
            String[] id = Assets.split(spec, "rimulib");
            return Assets.open(id[0], DIR + id[1]);
        }
        // The first mod in Rimulib.mods() order that has the file wins.
        for (RimuMod mod : Rimulib.mods()) {
            InputStream in = Assets.open(mod.id(), DIR + spec);
            if (in != null) {
                return in;
            }
        }
        return Assets.open("rimulib", DIR + spec);
    }

    private static int upload(Decoded decoded) {
        // Save the live texture binding and pixel unpack state, and put them back afterwards.
        // The unpack alignment is 1 for the upload, since rows of single-channel data need not
        // be 4-byte aligned.
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        int pixelBuffer = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
        int[] unpack = {GL_UNPACK_ALIGNMENT, GL_UNPACK_ROW_LENGTH, GL_UNPACK_SKIP_ROWS, GL_UNPACK_SKIP_PIXELS};
        int[] saved = new int[unpack.length];
        for (int i = 0; i < unpack.length; i++) {
            saved[i] = glGetInteger(unpack[i]);
        }
        // With a pixel unpack buffer bound, glTexImage would read "pixels" as an offset into that
        // buffer rather than client memory, and rows and skips would offset the read.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        // Example: a 13-pixel-wide R8 row is 13 bytes, which alignment 4 would pad wrongly to 16.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
        glPixelStorei(GL_UNPACK_SKIP_ROWS, 0);
        glPixelStorei(GL_UNPACK_SKIP_PIXELS, 0);
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        // mipmapped with trilinear filtering; repeats horizontally, clamps vertically.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            // Anisotropy is set only when the extension is there; 8 is the chosen maximum.
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT, 8f);
        }
        if (decoded.channels == 1) {
            // upload the plane into the red channel.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_R8, decoded.width, decoded.height, 0, GL_RED, GL_UNSIGNED_BYTE, decoded.pixels);
            // green and blue read red as well, so the plane shows as grey.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_G, GL_RED);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_B, GL_RED);
        } else {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, decoded.width, decoded.height, 0, GL_RGBA, GL_UNSIGNED_BYTE, decoded.pixels);
        }
        // Mipmaps are generated after the upload; without them the mipmapped min filter would
        // leave the texture incomplete.
        org.lwjgl.opengl.GL30.glGenerateMipmap(GL_TEXTURE_2D);
        for (int i = 0; i < unpack.length; i++) {
            glPixelStorei(unpack[i], saved[i]);
        }
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, pixelBuffer);
        // The saved unpack state and bindings are put back so the game's own rendering sees no
        // change.
        glBindTexture(GL_TEXTURE_2D, previous);
        return texture;
    }
}
