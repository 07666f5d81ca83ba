package cyou.rimuru.rimulib.client.render;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Turns the OpenGL renderer string into a readable graphics card name, so every mod showing the player's GPU shows it the same way.
 */
@Environment(EnvType.CLIENT)
public final class GpuName {

	private static String cached;

	private GpuName() {}

	/** This machine's GPU, cleaned up and ready to show. */
	public static String local() {
		// Cached after the first call; the first call may trigger the GPU check itself.
		if (cached == null) {
			GpuCheck.Result gpu = GpuCheck.result();
			cached = pretty(gpu.renderer(), gpu.vendor());
		}
		return cached;
	}

	/** A raw renderer string, as the driver reports it, cleaned up and prefixed with the brand read from the vendor string; a placeholder when there is nothing usable. */
	public static String pretty(String renderer, String vendor) {
		// "?" is the marker GpuCheck uses when the driver returns no string.
		if (renderer == null || renderer.isBlank() || "?".equals(renderer)) return "YOUR GRAPHICS CARD";
		String s = renderer.trim();
		if (s.startsWith("ANGLE (")) {
			// Skips the 7 characters of "ANGLE (" and a trailing ")" when present.
			String inner = s.substring(7, s.endsWith(")") ? s.length() - 1 : s.length());
			String[] pieces = inner.split(",");
			// ANGLE (vendor, adapter, back-end): the adapter name is the card.
			s = pieces.length >= 2 ? pieces[1].trim() : pieces[0].trim();
			// Drop a graphics back-end trailing the adapter name.
			s = s.replaceAll("(?i)\\s+(Direct3D\\d*|OpenGL|Vulkan|Metal)\\b.*$", "");
		}
		// Only the part before the first slash is kept.
		int slash = s.indexOf('/');
		// slash > 0 keeps a name that starts with a slash whole instead of emptying it.
		if (slash > 0) s = s.substring(0, slash);
		// Strip trademark marks.
		s = s.replaceAll("(?i)\\((tm|r|c)\\)|[®™©]", "");
		s = s.replaceAll("(?i)\\s+OpenGL Engine$", "");
		// Drop parentheses holding driver details or device ids; other parentheses stay.
		s = s.replaceAll("\\s*\\((?=[^)]*(?i:llvm|drm|radeonsi|mesa|gallium|vulkan|kbl|gt\\d|0x))[^)]*\\)", "");
		// Drop a leading "Mesa" or "Mesa DRI".
		s = s.replaceAll("^(?i)Mesa\\s+(DRI\\s+)?", "");
		s = s.replaceAll("\\s+", " ").trim();
		// Prefix the brand when the name does not carry it.
		String v = vendor == null ? "" : vendor.toLowerCase(java.util.Locale.ROOT);
		String lower = s.toLowerCase(java.util.Locale.ROOT);
		// "ati" is a plain substring test, so any vendor string containing those letters counts.
		if ((v.contains("ati") || v.contains("amd") || v.contains("advanced micro")) && lower.startsWith("radeon")) {
			s = "AMD " + s;
		} else if (v.contains("nvidia") && (lower.startsWith("geforce") || lower.startsWith("quadro") || lower.startsWith("rtx"))) {
			s = "NVIDIA " + s;
		} else if (v.contains("intel") && !lower.startsWith("intel")) {
			s = "Intel " + s;
		}
		// Stripping can leave nothing; the placeholder is returned then.
		return s.isEmpty() ? "YOUR GRAPHICS CARD" : s;
	}
}
