/*
 * Copies a block-state container by writing the live one into a buffer and reading those bytes
 * into a newly built container.
 */
package cyou.rimuru.rimulib.terrain;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2841;

/**
 * Deep-clones paletted block-state containers by round-tripping them through
 * the vanilla byte codec.
 */
public final class SectionCopy {

	private SectionCopy() { }

	public static class_2841<class_2680> states(class_2841<class_2680> live) {
		// Starting capacity is taken from the source, and an Unpooled buffer grows if more is
		// written.
		class_2540 buf = new class_2540(Unpooled.buffer(live.method_12327()));
		try {
			live.method_12325(buf);
			class_2841<class_2680> copy = new class_2841<>(
					class_2248.field_10651, class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569);
			// Consumes the bytes method_12325 just wrote, so the write must come first.
			copy.method_12326(buf);
			return copy;
		} finally {
			// Runs in finally so the buffer is freed even if writing or reading throws.
			buf.release();
		}
	}
}
