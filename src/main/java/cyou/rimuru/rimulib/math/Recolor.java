package cyou.rimuru.rimulib.math;

import java.util.Locale;

/**
 * Monochrome recolour as plain maths. A colour is split into its grey level and
 * its chroma around the grey axis; the chroma is rotated about that axis and
 * scaled by the target's length over the source's, and the grey level is lifted
 * in proportion to the chroma.
 *
 * <p>Everything here is pure, so the same factors can be applied here or handed
 * to a shader.
 */
public final class Recolor {

    /** Identity. */
    public static final Recolor NONE = new Recolor(1f, 0f, 0f, false);

    private static final float THIRD = 1f / 3f;
    /**
     * Unit length along (1,1,1), so a dot or cross taken with it gives components along the grey
     * axis.
     */
    private static final float N = 0.57735026f; // 1/sqrt(3), the grey axis direction

    private final float c, s, lift;
    private final boolean on;

    private Recolor(float c, float s, float lift, boolean on) {
        this.c = c;
        this.s = s;
        this.lift = lift;
        this.on = on;
    }

    /**
     * The map onto {@code to} from {@code from}. Either may be a full ARGB int;
     * the top byte is ignored.
     */
    public static Recolor of(int from, int to) {
        // Only RGB is compared, so colours that differ only in alpha give the identity.
        if ((from & 0xFFFFFF) == (to & 0xFFFFFF)) return NONE;
        float[] a = rgb(from), b = rgb(to);
        float ga = grey(a), gb = grey(b);
        float[] ca = {a[0] - ga, a[1] - ga, a[2] - ga};
        float[] cb = {b[0] - gb, b[1] - gb, b[2] - gb};
        float la = length(ca), lb = length(cb);
        // A grey source has no chroma direction to rotate from, so the map is off. It is a fresh
        // instance, so test it with none(), not against NONE.
        if (la < 1e-4f) return new Recolor(1f, 0f, 0f, false);
        // saturation is how far out the target sits, length for length, capped at 4x
        float k = Math.min(lb / la, 4f), cos = 1f, sin = 0f;
        // A grey target leaves k near zero and the angle at zero, so chroma collapses and only the
        // grey level moves.
        if (lb >= 1e-4f) {
            float dot = (ca[0]*cb[0] + ca[1]*cb[1] + ca[2]*cb[2]) / (la * lb);
            float[] x = cross(ca, cb);
            // Both chromas lie across the grey axis, so their cross product lies along it; its
            // signed length along N over la*lb is the sine, and the sign gives the direction of
            // turn.
            float side = (x[0] + x[1] + x[2]) * N / (la * lb);
            // Rounding can push the normalised dot just past ±1; the sine is not clamped.
            cos = Math.max(-1f, Math.min(1f, dot));
            sin = side;
        }
        // Lift times the source chroma length la adds exactly gb - ga, so the source colour lands
        // on the target's grey. With k under the cap, its chroma also lands on the target's. Pure
        // greys keep their grey level.
        return new Recolor(cos * k, sin * k, (gb - ga) / la, true);
    }

    public boolean none() { return !on; }

    /** The same map on a packed pixel; the alpha byte is kept. */
    public int apply(int rgb) {
        if (!on) return rgb;
        float[] v = apply(rgb(rgb));
        return (rgb & 0xFF000000) | pack(v);
    }

    /** The formula itself on 0-1 channels; anything past the third channel is copied through. */
    public float[] apply(float[] rgb) {
        if (!on) return rgb.clone();
        float g = grey(rgb);
        float[] ch = {rgb[0] - g, rgb[1] - g, rgb[2] - g};
        // Since ch is perpendicular to the axis, this is ch turned a quarter turn about it. So
        // c*ch + s*x is a rotation scaled by k, with no axial term.
        float[] x = cross(new float[] {N, N, N}, ch);
        float base = g + lift * length(ch);
        float[] out = new float[rgb.length];
        // Only negatives are clamped here; values above 1 pass through and are clamped only when
        // packed.
        for (int i = 0; i < 3; i++) out[i] = Math.max(0f, base + c * ch[i] + s * x[i]);
        if (rgb.length > 3) System.arraycopy(rgb, 3, out, 3, rgb.length - 3);
        return out;
    }

    public float[] apply(float r, float g, float b) {
        return apply(new float[] {r, g, b});
    }

    /** The four factors the tint shader takes: scaled cos, scaled sin, lift, on. */
    public float[] shader() {
        return new float[] {c, s, lift, on ? 1f : 0f};
    }

    // Colour plumbing ---------------------------------------------------------------------------

    /** 0-255 channels into 0-1. */
    public static float[] rgb(int rgb) {
        return new float[] {((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    public static int pack(float[] v) {
        return (byte255(v[0]) << 16) | (byte255(v[1]) << 8) | byte255(v[2]);
    }

    private static int byte255(float v) {
        // Rounds to the nearest level, then clamps out-of-range input to 0-255.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private static float grey(float[] v) {
        return (v[0] + v[1] + v[2]) * THIRD;
    }

    private static float length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Hue, saturation and value to packed 0xRRGGBB. */
    public static int hsv(float h, float s, float v) {
        // Wraps any hue into [0,1), e.g. -0.25 becomes 0.75 and 1.25 becomes 0.25.
        h -= (float) Math.floor(h);
        float k = h * 6f;
        // A tiny negative hue can round up to exactly 1 after wrapping. The modulo sends that to
        // sector 0.
        int i = (int) k % 6;
        float f = k - (int) k;
        float p = v * (1f - s), q = v * (1f - s * f), t = v * (1f - s * (1f - f));
        return pack(switch (i) {
            case 0 -> new float[] {v, t, p};
            case 1 -> new float[] {q, v, p};
            case 2 -> new float[] {p, v, t};
            case 3 -> new float[] {p, q, v};
            case 4 -> new float[] {t, p, v};
            default -> new float[] {v, p, q};
        });
    }

    /** Inverse of {@link #hsv}: hue in [0,1), saturation and value in [0,1]. */
    public static float[] hsv(int rgb) {
        float[] c = rgb(rgb);
        float max = Math.max(c[0], Math.max(c[1], c[2]));
        float min = Math.min(c[0], Math.min(c[1], c[2]));
        float d = max - min, h = 0f;
        // Greys have no hue, so it stays 0.
        if (d > 1e-6f) {
            if (max == c[0]) h = ((c[1] - c[2]) / d) / 6f;
            else if (max == c[1]) h = (((c[2] - c[0]) / d) + 2f) / 6f;
            else h = (((c[0] - c[1]) / d) + 4f) / 6f;
            // The red sector gives negative hues when blue exceeds green; this wraps them up.
            h -= (float) Math.floor(h);
        }
        // Black reports saturation 0 rather than dividing by zero.
        return new float[] {h, max <= 1e-6f ? 0f : d / max, max};
    }

    // Hex ----------------------------------------------------------------------------------------

    /** 0xRRGGBB, or -1 for anything that is not a hex colour at all. */
    public static int parse(String hex) {
        if (hex == null) return -1;
        String t = hex.trim();
        if (t.startsWith("#")) t = t.substring(1);
        // Exactly six digits after an optional '#'; three-digit and eight-digit forms return -1.
        if (t.length() != 6) return -1;
        try { return Integer.parseInt(t, 16); } catch (NumberFormatException e) { return -1; }
    }

    public static String hex(int rgb) {
        // Masking drops alpha and sign, so -1 prints as FFFFFF.
        return String.format(Locale.ROOT, "%06X", rgb & 0xFFFFFF);
    }
}
