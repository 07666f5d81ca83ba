// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.codec;

/** Writes values of {@code V} to buffers of {@code B} and reads them back. */
public interface StreamCodec<B, V> extends StreamDecoder<B, V> {

    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }
        };
    }
}
