/*
 * Holds the current strength and parameters of each screen effect as public mutable fields. The
 * add methods keep the stronger of the current and the incoming value, reset puts every field back
 * to its rest value, and idle reports whether all checked strengths are below their thresholds.
 */
package cyou.rimuru.rimulib.mc1201.client.render;

/**
 * Current overlay effect values.
 */
public final class ScreenFx {
    public float shake;
    public float aberration;
    public float desaturate;
    public float zoomBlur;
    public float flashR, flashG, flashB, flash;
    public float vignetteR, vignetteG, vignetteB, vignette;
    public float bloom;
    public float bloomRadius;
    public float bloomWide;
    public float impact;
    public float impactMode;
    /**
     * Rest position for an impact is 0.5 on each axis, and reset restores it.
     */
    public float impactX = 0.5f;
    public float impactY = 0.5f;
    public float freeze;
    public float afterimage;
    public float contrast;
    public float grain;
    public float keepHot;
    public float synthetic;
    public float priority;
    public float stepFps;
    public float tape;
    /**
     * Rest for rewind is minus one, not zero; idle requires it to be negative, so a rewind of 0
     * counts as active.
     */
    public float rewind = -1f;
    public float rewindTear;
    public float tapeStyle;
    public String tapeProgram;
    public float tapeHz;
    public float keep;

    /** Marker for an impact without tint. */
    private static final float[] NO_TINT = { 1f, 0f, 0f, 0f };
    /** Same no-tint marker as {@link #NO_TINT}. */
    public float[] impactTint = NO_TINT;

    /** Clears every effect to rest. */
    public void reset() {
        zoomBlur = 0f;
        desaturate = 0f;
        aberration = 0f;
        shake = 0f;
        flash = 0f;
        flashB = 0f;
        flashG = 0f;
        flashR = 0f;
        vignette = 0f;
        vignetteB = 0f;
        vignetteG = 0f;
        vignetteR = 0f;
        impactMode = 0f;
        impact = 0f;
        bloomWide = 0f;
        bloomRadius = 0f;
        bloom = 0f;
        impactY = 0.5f;
        impactX = 0.5f;
        impactTint = NO_TINT;
        priority = 0f;
        stepFps = 0f;
        synthetic = 0f;
        keepHot = 0f;
        grain = 0f;
        contrast = 0f;
        afterimage = 0f;
        freeze = 0f;
        keep = 0f;
        tapeHz = 0f;
        tapeStyle = 0f;
        rewindTear = 0f;
        tape = 0f;
        rewind = -1f;
        tapeProgram = null;
    }

    /**
     * Strengths count as idle below 1e-4, while stepFps, tape and keep need only stay below 0.5;
     * colors, bloom radius and width, impact mode, position and tint, and the tape settings are
     * not checked.
     */
    public boolean idle() {
        return shake < 1e-4f
                && aberration < 1e-4f
                && desaturate < 1e-4f
                && zoomBlur < 1e-4f
                && flash < 1e-4f
                && vignette < 1e-4f
                && impact < 1e-4f
                && freeze < 1e-4f
                && afterimage < 1e-4f
                && contrast < 1e-4f
                && grain < 1e-4f
                && bloom < 1e-4f
                && stepFps < 0.5f
                && tape < 0.5f
                && rewind < 0f
                && keep < 0.5f;
    }

    /** Raises a flash when stronger. */
    public void addFlash(int rgb, float a) {
        // An equal or weaker flash is ignored, for example with flash at 0.4, addFlash(0xFF8000,
        // 0.6) sets flash to 0.6 and the color to 1, 128/255 (about 0.502) and 0, while a later
        // call at 0.6 changes nothing.
        if (a <= flash) return;
        flash = a;
        flashR = ((rgb >> 16) & 0xFF) / 255f;
        flashG = ((rgb >> 8) & 0xFF) / 255f;
        flashB = (rgb & 0xFF) / 255f;
    }

    /** Raises an impact by mode. */
    public void addImpact(float a, int mode, float x, float y) {
        addImpact(a, mode, x, y, NO_TINT);
    }

    /** Raises an impact with a tint. */
    public void addImpact(float a, int mode, float x, float y, float[] tint) {
        // On a tie the earlier impact keeps its mode, position and tint, since only a strictly
        // stronger value replaces it.
        if (a <= impact) return;
        impact = a;
        impactMode = mode;
        impactX = x;
        impactY = y;
        impactTint = tint == null ? NO_TINT : tint;
    }

    /** Raises a colored vignette. */
    public void addVignette(int rgb, float a) {
        // Decodes the color the same way as addFlash, taking bits 16 to 23 as red, 8 to 15 as
        // green and 0 to 7 as blue, each divided by 255.
        if (a <= vignette) return;
        vignette = a;
        vignetteR = ((rgb >> 16) & 0xFF) / 255f;
        vignetteG = ((rgb >> 8) & 0xFF) / 255f;
        vignetteB = (rgb & 0xFF) / 255f;
    }
}
