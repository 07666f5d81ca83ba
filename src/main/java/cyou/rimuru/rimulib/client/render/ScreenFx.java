package cyou.rimuru.rimulib.client.render;

/**
 * The screen effect knobs spells set on the frame.
 */
public final class ScreenFx {
    /** How hard the world is shaken this frame. */
    public float shake;
    /** How spread the colour fringing is. {@code 0} is off. */
    public float aberration;
    /** How much colour is drained. {@code 0} is off. */
    public float desaturate;
    /** How strong the zoom blur is. {@code 0} is off. */
    public float zoomBlur;
    /** The colour the frame flashes toward. */
    public float flashR;
    public float flashG;
    public float flashB;
    /** How strong that flash is. */
    public float flash;
    /** The colour of the vignette. */
    public float vignetteR;
    public float vignetteG;
    public float vignetteB;
    /** How strong the vignette is. */
    public float vignette;
    /** How intense the bloom is. {@code 0} is off. */
    public float bloom;
    /** How far the bloom spreads. */
    public float bloomRadius;
    public float bloomWide;
    /** How strong the impact ring is. */
    public float impact;
    /** Which shape that ring takes. */
    public float impactMode;
    /** Where the ring radiates from, in screen fractions. */
    public float impactX = 0.5f;
    public float impactY = 0.5f;
    /** The recolour the ring is painted in. {@code w} non-zero means there is one. */
    public float[] impactTint = NO_TINT;
    /**
     * Shared by every frame and by reset, so callers must never write into impactTint.
     */
    private static final float[] NO_TINT = { 1f, 0f, 0f, 0f };

    // Higher means this wins.
    public float priority;

    // Frame rate of the stepped look; the picture is held between steps.
    public float stepFps;

    // Strength of the tape look.
    public float tape;

    // Rewind effect. Negative is off.
    public float rewind = -1f;

    public float keepHot;

    public float synthetic;

    // How torn the picture gets while rewinding.
    public float rewindTear;

    // Which artefact the tape shows.
    public float tapeStyle;

    // Which program the tape look runs.
    public String tapeProgram;

    public float tapeHz;

    // Keeps the effects running while at least {@code 0.5}.
    public float keep;

    // Film grain.
    public float grain;

    public float contrast;

    public float freeze;

    public float afterimage;

    /**
     * Returns every knob to its declared default: rewind to -1, the impact centre to 0.5, the tint
     * to the shared no-tint array.
     */
    public void reset() {
        bloomRadius = bloomWide = impactMode = flash = flashB = flashG = flashR = vignette = vignetteB = vignetteG
            = vignetteR
            = shake = aberration = desaturate = zoomBlur = bloom = bloom = impact
            = 0f;
        impactY = impactX = 0.5f;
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
     * Whether every knob is at rest, so there is nothing to apply to the frame.
     */
    public boolean idle() {
        // Level knobs, bloom among them, count as at rest below 1e-4, and stepFps, tape and keep
        // below 0.5. The tints and priority are not checked.
        return shake < 1e-4f
            && aberration < 1e-4f
            && desaturate < 1e-4f
            && zoomBlur < 1e-4f
            && flash < 1e-4f
            && vignette < 1e-4f
            && bloom < 1e-4f
            && impact < 1e-4f
            && freeze < 1e-4f
            && afterimage < 1e-4f
            && contrast < 1e-4f
            && grain < 1e-4f
            && stepFps < 0.5f
            && tape < 0.5f
            && rewind < 0f
            && keep < 0.5f;
    }

    /**
     * Flash the frame toward a colour. A weaker flash than the current one is ignored.
     */
    public void addFlash(int rgb, float strength) {
        // An equal strength is also ignored, so the first of two equal flashes keeps its colour.
        if (strength <= flash) {
            return;
        }
        flash = strength;
        // Only the low 24 bits are read. 0xFF8000 gives 1, about 0.502, and 0.
        flashR = (rgb >> 16 & 0xFF) / 255f;
        flashG = (rgb >> 8 & 0xFF) / 255f;
        flashB = (rgb & 0xFF) / 255f;
    }

    /**
     * Send an impact ring without a tint.
     */
    public void addImpact(float strength, int mode, float x, float y) {
        addImpact(strength, mode, x, y, NO_TINT);
    }

    /**
     * Send an impact ring in a given tint. A weaker impact than the current one is ignored.
     */
    public void addImpact(float strength, int mode, float x, float y, float[] tint) {
        if (strength <= impact) {
            return;
        }
        impact = strength;
        impactMode = mode;
        impactX = x;
        impactY = y;
        // The tint array is kept as given; null falls back to no tint.
        impactTint = tint == null ? NO_TINT : tint;
    }

    /**
     * Close the screen edges in a colour. The strongest vignette wins.
     */
    public void addVignette(int rgb, float strength) {
        // Ties keep the earlier colour, as with the flash.
        if (strength <= vignette) {
            return;
        }
        vignette = strength;
        vignetteR = (rgb >> 16 & 0xFF) / 255f;
        vignetteG = (rgb >> 8 & 0xFF) / 255f;
        vignetteB = (rgb & 0xFF) / 255f;
    }
}
