/*
 * Turns a GPU renderer string and vendor string into a short display name, and caches the name for
 * the local GPU. local() reads GpuCheck.result() once and passes its renderer and vendor through
 * pretty(). pretty() strips wrapper text, trademark marks and driver details, then adds a vendor
 * brand if the name lacks one.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import java.util.Locale;

public final class GpuName {

    private static String cached;

    private GpuName() {}

    public static String local() {
        // pretty() never returns null, so the first result is kept for every later call.
        if (cached == null) {
            GpuCheck.Result r = GpuCheck.result();
            cached = pretty(r.renderer(), r.vendor());
        }
        return cached;
    }

    public static String pretty(String renderer, String vendor) {
        if (renderer == null || renderer.isBlank() || "?".equals(renderer)) {
            return "YOUR GRAPHICS CARD";
        }
        String s = renderer.trim();

        if (s.startsWith("ANGLE (")) {
            // The name comes from the second comma-separated field. For example, "ANGLE (NVIDIA,
            // NVIDIA GeForce RTX 3060 Direct3D11 vs_5_0 ps_5_0, D3D11)" yields "NVIDIA GeForce RTX
            // 3060 Direct3D11 vs_5_0 ps_5_0", and the next replace cuts it to "NVIDIA GeForce RTX
            // 3060".
            String inner = s.substring(7, s.endsWith(")") ? s.length() - 1 : s.length());
            String[] parts = inner.split(",");
            s = parts.length >= 2 ? parts[1].trim() : parts[0].trim();
            s = s.replaceAll("(?i)\\s+(Direct3D\\d*|OpenGL|Vulkan|Metal)\\b.*$", "");
        }

        int slash = s.indexOf('/');
        // Keeps only the text before the first slash, so "GeForce GTX 1060/PCIe/SSE2" becomes
        // "GeForce GTX 1060".
        if (slash > 0) s = s.substring(0, slash);

        s = s.replaceAll("(?i)\\((tm|r|c)\\)|[®™©]", "");

        s = s.replaceAll("(?i)\\s+OpenGL Engine$", "");

        // Drops any parenthesised group that mentions a driver keyword, so "Radeon RX 580
        // (radeonsi, polaris10, LLVM 15.0.7)" becomes "Radeon RX 580".
        s = s.replaceAll("\\s*\\((?=[^)]*(?i:llvm|drm|radeonsi|mesa|gallium|vulkan|kbl|gt\\d|0x))[^)]*\\)", "");
        s = s.replaceAll("^(?i)Mesa\\s+(DRI\\s+)?", "");

        s = s.replaceAll("\\s+", " ").trim();

        String v = vendor == null ? "" : vendor.toLowerCase(Locale.ROOT);
        String lower = s.toLowerCase(Locale.ROOT);
        // A brand is added only when the name lacks one. For example, vendor "ATI Technologies
        // Inc." with "Radeon RX 580" gives "AMD Radeon RX 580".
        if ((v.contains("ati") || v.contains("amd") || v.contains("advanced micro"))
                && lower.startsWith("radeon")) {
            s = "AMD " + s;
        } else if (v.contains("nvidia")
                && (lower.startsWith("geforce") || lower.startsWith("quadro") || lower.startsWith("rtx"))) {
            s = "NVIDIA " + s;
        } else if (v.contains("intel") && !lower.startsWith("intel")) {
            s = "Intel " + s;
        }

        // Stripping can leave nothing, so this falls back to the same text used for a missing
        // renderer.
        return s.isEmpty() ? "YOUR GRAPHICS CARD" : s;
    }
}
