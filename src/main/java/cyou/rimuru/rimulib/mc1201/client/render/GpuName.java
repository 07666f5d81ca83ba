package cyou.rimuru.rimulib.mc1201.client.render;

import java.util.Locale;

/** A short display name for the player's own GPU. */
public final class GpuName {
  /**
   * Filled on the first call to local() and kept for the rest of the run, so GpuCheck is consulted
   * at most once.
   */
  private static String cached;

  private GpuName() {}

  public static String local() {
    if (cached == null) {
      GpuCheck.Result r = GpuCheck.result();
      cached = pretty(r.renderer(), r.vendor());
    }
    return cached;
  }

  /** Clean up a raw {@code GL_RENDERER} into a short, readable card name. */
  public static String pretty(String renderer, String vendor) {
    // A missing, blank or "?" renderer falls back to a generic label rather than an empty name.
    if (renderer == null || renderer.isBlank() || "?".equals(renderer)) return "YOUR GRAPHICS CARD";

    String s = renderer.trim();

    // ANGLE wraps the real device: "ANGLE (Vendor, Device Direct3D11 ...)".
    if (s.startsWith("ANGLE (")) {
      // Skips the 7-character "ANGLE (" prefix and drops the closing parenthesis only when one is
      // present.
      String inner = s.substring(7, s.endsWith(")") ? s.length() - 1 : s.length());
      String[] parts = inner.split(",");
      // The device is the second comma field; with a single field that field is used whole.
      s = parts.length >= 2 ? parts[1].trim() : parts[0].trim();
      // Cuts the backend suffix, e.g. "Radeon RX 580 Direct3D11 vs_5_0" becomes "Radeon RX 580".
      s = s.replaceAll("(?i)\\s+(Direct3D|OpenGL|Vulkan|Metal)(\\d|\\b).*$", "");
    }
    // Drop everything after a slash ("Product/driver details") — keep just the product.
    int slash = s.indexOf('/');
    // A slash at index 0 is left alone, so the name never becomes empty here.
    if (slash > 0) s = s.substring(0, slash);
    s = s.replaceAll("(?i)\\((tm|r|c)\\)|[®™©]", ""); // trademark marks
    s = s.replaceAll("(?i)\\s+OpenGL Engine$", "");
    // Removes only parenthesised groups holding a driver marker such as "LLVM" or "Mesa"; other
    // parentheses stay.
    s = s.replaceAll("\\s*\\((?=[^)]*(?i:llvm|drm|radeonsi|mesa|gallium|vulkan|kbl|gt\\d|0x))[^)]*\\)", ""); // driver tags
    s = s.replaceAll("^(?i)Mesa\\s+(DRI\\s+)?", ""); // "Mesa [DRI ]Intel HD…" -> "Intel HD…"
    s = s.replaceAll("\\s+", " ").trim();

    // Prefix the maker when the renderer string doesn't name it.
    String v = vendor == null ? "" : vendor.toLowerCase(Locale.ROOT);
    String lower = s.toLowerCase(Locale.ROOT);
    // The maker is prefixed only when the name starts with that maker's product line, so "Radeon
    // RX 580" with an AMD vendor becomes "AMD Radeon RX 580".
    if ((v.contains("ati") || v.contains("amd") || v.contains("advanced micro"))
        && lower.startsWith("radeon")) {
      s = "AMD " + s;
    } else if (v.contains("nvidia")
        && (lower.startsWith("geforce") || lower.startsWith("quadro") || lower.startsWith("rtx"))) {
      s = "NVIDIA " + s;
    } else if (v.contains("intel") && !lower.startsWith("intel")) {
      s = "Intel " + s;
    }

    // Cleanup can strip everything, so the generic label is the fallback here too.
    return s.isEmpty() ? "YOUR GRAPHICS CARD" : s;
  }
}
