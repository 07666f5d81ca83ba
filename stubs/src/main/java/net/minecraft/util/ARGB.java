// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

/** Packed 0xAARRGGBB colours. */
public final class ARGB {

    private ARGB() {
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    /** Each channel, alpha included, blended from {@code from} (t 0) to {@code to} (t 1). */
    public static int srgbLerp(float t, int from, int to) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 255, b = to >>> shift & 255;
            out |= (Math.round(a + t * (b - a)) & 255) << shift;
        }
        return out;
    }
}
