// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

public final class Mth {

    public static final float PI = (float) Math.PI;

    private Mth() {
    }

    /** The smallest k with 2^k >= value; 0 for 1 and below. */
    public static int ceillog2(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    /**
     * Both sin and cos here call Math.sin and Math.cos exactly, while Minecraft's Mth reads a
     * precomputed sine table, so the game's values differ slightly from these.
     */
    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static int positiveModulo(int value, int modulus) {
        return Math.floorMod(value, modulus);
    }

    public static float positiveModulo(float value, float modulus) {
        return (value % modulus + modulus) % modulus;
    }

    public static double positiveModulo(double value, double modulus) {
        return (value % modulus + modulus) % modulus;
    }

    /** Degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
