// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.lwjgl.BufferUtils;

/**
 * Decodes a sound file to 16-bit PCM in native byte order. The stand-in decodes what javax.sound
 * reads (WAV, AU, AIFF); Ogg Vorbis is not decoded here.
 */
public class JOrbisAudioStream implements Closeable {

    private final AudioInputStream stream;

    public JOrbisAudioStream(InputStream in) throws IOException {
        try {
            AudioInputStream source = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            AudioFormat from = source.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(), 16,
                    from.getChannels(), from.getChannels() * 2, from.getSampleRate(),
                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            this.stream = AudioSystem.getAudioInputStream(pcm, source);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    public AudioFormat getFormat() {
        return stream.getFormat();
    }

    /** Every sample, in a direct buffer. */
    public ByteBuffer readAll() throws IOException {
        byte[] bytes = stream.readAllBytes();
        ByteBuffer buffer = BufferUtils.createByteBuffer(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
