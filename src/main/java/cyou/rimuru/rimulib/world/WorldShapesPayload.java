/*
 * Carries each shaped dimension's id with its shape ordinal and low and high band heights to
 * clients. write and read lay out a count followed by that many id, byte and two varint records,
 * and both stop at MAX entries.
 */
package cyou.rimuru.rimulib.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Each shaped dimension's id with its shape ordinal and band, sent to clients.
 */
public record WorldShapesPayload(Map<String, int[]> worlds) implements CustomPacketPayload {

	public static final Type<WorldShapesPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("rimulib", "world_shapes"));

	public static final StreamCodec<RegistryFriendlyByteBuf, WorldShapesPayload> CODEC = CustomPacketPayload.codec(
		WorldShapesPayload::write,
		WorldShapesPayload::read
	);

	/**
	 * Caps both the number of entries and the length of each id string.
	 */
	private static final int MAX = 256;

	private static WorldShapesPayload read(RegistryFriendlyByteBuf buf) {
		// Clamping the received count keeps the loop at 256 iterations at most, however large the
		// sent number is.
		int count = Math.min(buf.readVarInt(), MAX);
		Map<String, int[]> worlds = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			// The three reads must keep the order write uses: shape ordinal as one byte, then lo,
			// then hi.
			worlds.put(buf.readUtf(MAX), new int[] { buf.readByte(), buf.readVarInt(), buf.readVarInt() });
		}
		return new WorldShapesPayload(worlds);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		int count = Math.min(worlds.size(), MAX);
		buf.writeVarInt(count);
		int i = 0;
		for (Map.Entry<String, int[]> e : worlds.entrySet()) {
			// Stops after count entries so the body matches the prefix. With 300 dimensions, 256
			// is written and the loop breaks on the 257th.
			if (i++ >= count) {
				break;
			}
			buf.writeUtf(e.getKey(), MAX);
			buf.writeByte(e.getValue()[0]);
			buf.writeVarInt(e.getValue()[1]);
			buf.writeVarInt(e.getValue()[2]);
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
