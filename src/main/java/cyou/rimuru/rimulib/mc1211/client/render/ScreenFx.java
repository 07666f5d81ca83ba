/*
 * Collects everything asked of one whole-screen post pass as mutable public fields that callers
 * set or raise. Callers call reset to go back to defaults, and idle tells whether anything still
 * changes the picture. The add methods merge competing requests by keeping only the strongest
 * flash, impact or vignette, along with its colour, mode or position. Colours arrive packed as
 * 0xRRGGBB ints and are split into 0..1 channels.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

/**
 * Everything a spell can ask of the whole-screen post pass, gathered into plain fields rather
 * than passed as a dozen parameters.
 */
public final class ScreenFx {

    public float shake;
    public float aberration;
    public float desaturate;
    public float zoomBlur;
    public float flashR;
    public float flashG;
    public float flashB;
    /** Flash strength; {@link #flashR}, {@link #flashG} and {@link #flashB} are its colour. */
    public float flash;

    public float vignetteR;
    public float vignetteG;
    public float vignetteB;
    public float vignette;
    public float bloom;
    public float bloomRadius;
    public float bloomWide;
    public float impact;
    public float impactMode;
    /**
     * The default impact position is 0.5 on each axis, and reset puts both back to it.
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
    /** Negative when not rewinding. */
    public float rewind = -1.0f;
    public float rewindTear;
    public float tapeStyle;
    public String tapeProgram;
    public float tapeHz;
    public float keep;
    /**
     * This tint is shared by every instance, and addImpact swaps it in whenever it is given a null
     * tint.
     */
    private static final float[] NO_TINT = {1.0f, 0.0f, 0.0f, 0.0f};

    public float[] impactTint = NO_TINT;

    /** Returns every field to its default. */
    public void reset() {
        this.zoomBlur = 0.0f;
        this.desaturate = 0.0f;
        this.aberration = 0.0f;
        this.shake = 0.0f;
        this.flash = 0.0f;
        this.flashB = this.flashG = this.flashR = 0.0f;
        this.vignette = 0.0f;
        this.vignetteB = this.vignetteG = this.vignetteR = 0.0f;
        this.impactMode = 0.0f;
        this.impact = 0.0f;
        this.bloomWide = 0.0f;
        this.bloomRadius = 0.0f;
        this.bloom = 0.0f;
        this.impactY = this.impactX = 0.5f;
        this.impactTint = NO_TINT;
        this.priority = 0.0f;
        this.stepFps = 0.0f;
        this.synthetic = 0.0f;
        this.keepHot = 0.0f;
        this.grain = 0.0f;
        this.contrast = 0.0f;
        this.afterimage = 0.0f;
        this.freeze = 0.0f;
        this.keep = 0.0f;
        this.tapeHz = 0.0f;
        this.tapeStyle = 0.0f;
        this.rewindTear = 0.0f;
        this.tape = 0.0f;
        this.rewind = -1.0f;
        this.tapeProgram = null;
    }

    /** True when no effect is active. */
    public boolean idle() {
        // Each strength counts as off below 0.0001, so negative values are idle too. stepFps, tape
        // and keep act as switches with a 0.5 threshold, and rewind is off only while negative.
        // Fields such as bloomRadius, impactMode, priority or tapeProgram are never checked, so
        // they cannot keep the pass active on their own.
        return this.shake < 0.0001f
            && this.aberration < 0.0001f
            && this.desaturate < 0.0001f
            && this.zoomBlur < 0.0001f
            && this.flash < 0.0001f
            && this.vignette < 0.0001f
            && this.bloom < 0.0001f
            && this.impact < 0.0001f
            && this.freeze < 0.0001f
            && this.afterimage < 0.0001f
            && this.contrast < 0.0001f
            && this.grain < 0.0001f
            && this.stepFps < 0.5f
            && this.tape < 0.5f
            && this.rewind < 0.0f
            && this.keep < 0.5f;
    }

    public void addFlash(final int rgb, final float strength) {
        // Only the strongest request wins, so an equal or weaker strength is dropped along with
        // its colour. Example: 0xFF8000 at 0.6 over a current 0.4 gives R 1.0, G 128/255 ≈ 0.502
        // and B 0.
        if (strength <= this.flash) {
            return;
        }
        this.flash = strength;
        this.flashR = ((rgb >> 16) & 0xFF) / 255f;
        this.flashG = ((rgb >> 8) & 0xFF) / 255f;
        this.flashB = (rgb & 0xFF) / 255f;
    }

    public void addImpact(final float strength, final int mode, final float x, final float y) {
        // This falls back to the shared default tint.
        addImpact(strength, mode, x, y, NO_TINT);
    }

    /** Keeps the strongest impact; a null tint means none. */
    public void addImpact(
        final float strength, final int mode, final float x, final float y, final float[] tint
    ) {
        // On equal strength the earlier impact keeps its mode, position and tint.
        if (strength <= this.impact) {
            return;
        }
        this.impact = strength;
        // The int mode is stored as a float, like the other fields here.
        this.impactMode = mode;
        this.impactX = x;
        this.impactY = y;
        this.impactTint = tint == null ? NO_TINT : tint;
    }

    /** Keeps the strongest, same rule as {@link #addFlash}. */
    public void addVignette(final int rgb, final float strength) {
        if (strength <= this.vignette) {
            return;
        }
        this.vignette = strength;
        this.vignetteR = ((rgb >> 16) & 0xFF) / 255f;
        this.vignetteG = ((rgb >> 8) & 0xFF) / 255f;
        this.vignetteB = (rgb & 0xFF) / 255f;
    }
}
