package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.platform.Platform;

import net.minecraft.network.chat.Component;

/**
 * Shader warmup screen: the current mod name, a slime progress bar with the program being compiled, and a skip hint,
 * followed by a leave animation through the backdrop and a fade to the menu underneath.
 */
public final class WarmupLook {

    private static final int GROUND = 0xFF000000;
    private static final int NAME = 0xFFFFFFFF;
    private static final int LINE = 0xFFDCE4F4;
    private static final int RIM = 0x30FFFFFF;
    private static final int TRACK = 0xD9070C1C;
    private static final int SLIME = 0xFF58C6F2; // slime
    private static final int SLIME_DEEP = 0x5A2478CC; // inner mass
    private static final int SLIME_LIGHT = 0x66FFFFFF; // subsurface / bubbles
    private static final int GLINT = 0xB8FFFFFF;
    private static final int HINT = 0xFFB4C0D8;

    public enum Type { TITLE, LABEL, FIGURE }

    public interface Canvas {
        void fill(int x0, int y0, int x1, int y1, int argb);

        void type(Type type, String text, float cx, float y, float align, float scale, int argb);

        float typeWidth(Type type, String text, float scale);

        void veil(float centreX, float centreY, float halfWidth, float halfHeight, float alpha);

        /** Scales drawing until {@link #pop()}. */
        void push(float px);

        void pop();
    }

    private enum Stage { COMPILING, LEAVING, FADING, GONE }

    private static final float LEAVE_SECONDS = 0.60f; // leave animation through the backdrop
    private static final float FADE_SECONDS = 0.20f; // fade from black to the menu underneath
    private static final long FADE_NANOS = 280_000_000L;

    private Stage stage = Stage.COMPILING;
    private long last;
    private float time; // drives the animations

    private float left;    // timer for the current stage

    private boolean skipped;
    private float shown; // eased bar value 0..1

    // Stage entrances and fades.
    private float barAlpha = 1f;
    private float hintAlpha;

    private float nameAlpha = 1f;

    // Section title state and fade-in.
    private String mod = "";
    private long modSince;

    public void skip() {
        if (stage == Stage.COMPILING) skipped = true;
    }

    public boolean skipped() {
        return skipped;
    }

    /**
     * Whether the title screen may already be drawn under us.
     */
    public boolean menuUnder() {
        return stage == Stage.FADING || stage == Stage.GONE;
    }

    public boolean gone() {
        return stage == Stage.GONE;
    }

    public void draw(Canvas g, int sw, int sh, float px) {
        long now = System.nanoTime();
        // The first frame gets a zero step. A stall longer than 100 ms advances the animations by
        // only 0.1 s, so a hitch cannot skip a stage.
        float dt = last == 0L ? 0f : Math.min(0.1f, (now - last) / 1e9f);
        last = now;
        time += dt;

        // The count is at least 1 so an empty program list does not divide by zero. Clamping
        // warmed to total keeps the target within 0..1.
        int total = Math.max(ShaderWarmup.programs().size(), 1);
        float target = ShaderWarmup.programs().isEmpty() && ShaderWarmup.done()
                ? 1f : (float) Math.min(ShaderWarmup.warmed(), total) / total;
        // Ease so the bar glides between program steps.
        shown += (target - shown) * 0.22f;
        if (Math.abs(target - shown) < 0.001f) shown = target;

        // Advancing before drawing lets a stage that has just finished return here without drawing
        // a last frame.
        advance(dt);
        if (stage == Stage.GONE) return;

        // Bar, name and hint enter and leave with the compiling stage.
        float k = Math.min(1f, dt * 7f);
        float goal = stage == Stage.COMPILING ? 1f : 0f;
        barAlpha += (goal - barAlpha) * k;
        hintAlpha += (goal - hintAlpha) * k;
        nameAlpha += (goal - nameAlpha) * k;

        // Background: black fading out at the end, otherwise the backdrop or plain black.
        if (stage == Stage.FADING) {
            // Black goes from opaque to clear over FADE_SECONDS. For example, left 0.1 gives alpha
            // 0.5.
            g.fill(0, 0, sw, sh, fade(GROUND, 1f - left / FADE_SECONDS));
        } else if (WarmupBackdrop.ready()) {
            // During LEAVING this runs 0..1. advance switches stage before left reaches
            // LEAVE_SECONDS, so it stays below 1 here.
            float veil = stage == Stage.LEAVING ? left / LEAVE_SECONDS : 0f;
            WarmupBackdrop.draw(time, veil, (float) sw / Math.max(sh, 1));
            // Smoothstep to black over the last part of the leave.
            float t = Math.max(0f, Math.min(1f, (veil - 0.88f) / 0.12f));
            // t is 0 at veil 0.88 and 1 at veil 1. Veil 0.94 gives t 0.5 and e 0.5.
            float e = t * t * (3f - 2f * t);
            g.fill(0, 0, sw, sh, fade(GROUND, e));
        } else {
            g.fill(0, 0, sw, sh, GROUND);
        }

        // The center shows the current mod name, then the compiling UI.
        String ns = ShaderWarmup.currentNamespace();
        // An empty namespace shows the library name. A namespace with no known mod name is shown
        // as is.
        String section = ns.isEmpty() ? "Rimulib"
                : Platform.get().modName(ns).orElse(ns);
        // A new section restarts the title fade-in.
        if (!section.equals(mod)) {
            mod = section;
            modSince = now;
        }
        float barW = Math.min(sw * 0.66f, 940f);
        float x0 = (sw - barW) / 2f;
        float barY = sh * 0.60f;
        // A local shadow keeps the name readable against the shader.
        g.veil(sw / 2f, sh * 0.53f, barW / 2f + 220f, sh * 0.30f, 0.50f * nameAlpha);
        // The fade-in runs 0..1 over 280 ms and is smoothstepped below.
        float appear = Math.min(1f, (now - modSince) / 280_000_000f);
        float tall = 3.0f;
        while (tall > 1.0f && g.typeWidth(Type.TITLE, section, tall) > sw - 160) tall -= 0.25f;
        g.type(Type.TITLE, section, sw / 2f, sh * 0.47f, 0.5f, tall,
                fade(NAME, nameAlpha * appear * appear * (3f - 2f * appear)));

        // Once alpha drops under one 8-bit step, the bar and its text are skipped.
        if (barAlpha > 0.004f) {
            // Falls back to the last program once nothing is compiling.
            String current = ShaderWarmup.current().isEmpty() ? ShaderWarmup.lastEntry() : ShaderWarmup.current();
            String pct = Math.round(shown * 100f) + "%";
            float figure = 1.9f;
            float figureW = g.typeWidth(Type.FIGURE, pct, figure);
            // The label gets whatever width the percentage and a 24-unit gap leave.
            float line = barW - figureW - 24f;
            String status = clip(g, Component.translatable("gui.rimulib.warmup.compiling", current).getString(), line);
            g.type(Type.LABEL, status, x0, barY - 11f, 0f, 1.35f, fade(LINE, barAlpha));
            g.type(Type.FIGURE, pct, x0 + barW, barY - 11f, 1f, figure, fade(NAME, barAlpha));

            bar(g, x0, barY, barW, px, barAlpha);
        }

        // Skip hint with a slow breathing alpha.
        if (hintAlpha > 0.004f) {
            float breath = 0.75f + 0.25f * (float) Math.sin(time * 2.6f);
            g.type(Type.LABEL, Component.translatable("gui.rimulib.warmup.skip").getString(),
                    sw / 2f, barY + 52f, 0.5f, 1.50f, fade(HINT, hintAlpha * breath));
        }
    }

    private void advance(float dt) {
        switch (stage) {
            case COMPILING -> {
                // An automatic exit waits for the eased bar to look full, not only for compiling
                // to finish.
                if (skipped || (ShaderWarmup.done() && shown >= 0.999f)) {
                    // Without a backdrop there is nothing to leave through.
                    stage = WarmupBackdrop.ready() ? Stage.LEAVING : Stage.FADING;
                }
            }
            case LEAVING -> {
                left += dt;
                if (left >= LEAVE_SECONDS) {
                    stage = Stage.FADING;
                    // FADING counts its own duration from zero.
                    left = 0f;
                }
            }
            case FADING -> {
                left += dt;
                if (left >= FADE_SECONDS) stage = Stage.GONE;
            }
            default -> {
            }
        }
    }

    /**
     * The physical fill glides to the eased value instead of jumping by program steps.
     */
    private void bar(Canvas g, float x, float y, float w, float px, float alpha) {
        // Draw in physical pixels so the fill aligns with device pixels on HiDPI.
        x *= px;
        // Only y is rounded. The fractional x and width are antialiased by capsule, and the height
        // is whole pixels.
        y = Math.round(y * px);
        w *= px;
        // The bar is 16 logical units tall, but never under 12 device pixels. For example, px 2
        // gives 32.
        int h = Math.max(12, Math.round(16f * px));

        // Coordinates above are already in device pixels, so the canvas scale is undone until pop.
        g.push(1f / px);

        // The rim is drawn one pixel larger on every side, then the track over it. The slime is
        // inset by two.
        capsule(g, x - 1f, y - 1f, w + 2f, h + 2f, fade(RIM, alpha));
        capsule(g, x, y, w, h, fade(TRACK, alpha));
        slime(g, x + 2f, y + 2f, w - 4f, h - 4f, Math.max(1, Math.round(px)), alpha);

        g.pop();
    }

    /**
     * Slime consumes the assigned horizontal width while body size scales with height.
     */
    private void slime(Canvas g, float x, float y, float w, float h, int step, float alpha) {
        // Nothing is drawn at about zero progress.
        if (shown <= 0.001f) return;
        float r = h / 2f;
        float cy = y + r;
        // Motion calms down once progress is complete.
        float liveness = shown < 0.999f ? 1f : 0.35f;
        float swell = 1f + 0.22f * liveness * (float) Math.sin(time * 5.2f);
        float body = r * swell; // horizontal radius of the nose
        // Progress maps to assigned bar width, not face size.
        float tip = Math.max(h, w * shown);
        // Center of the rounded nose.
        float face = x + tip - r;
        // The nose never reaches past the lane.
        float edge = Math.min(face + body, x + w);

        for (float px0 = x; px0 < edge; px0 += step) {
            float c = px0 + step / 2f;
            float half = r;
            boolean blob = false;
            // The left end is a semicircle of radius r.
            if (c < x + r) {
                half = (float) Math.sqrt(Math.max(0f, r * r - (x + r - c) * (x + r - c)));
                blob = true;
            }
            // Past face the outline is an ellipse with horizontal radius body and vertical radius
            // r.
            if (c > face) {
                float t = (c - face) / body;
                half = Math.min(half, r * (float) Math.sqrt(Math.max(0f, 1f - t * t)));
                blob = true;
            }
            // The weight is 1 at the nose tip and falls off over about 7r toward the tail.
            float nose = (float) Math.exp(-(face + body - c) / (r * 7f));
            float wave = (0.5f + 0.5f * (float) Math.sin((c * 0.9f) / r - time * 4.0f))
                    * (0.06f + 0.16f * nose * liveness) * h // ears waver
                    + (0.5f + 0.5f * (float) Math.sin((c * 0.37f) / r + time * 2.3f)) * 0.04f * h; // body breathes
            // The wave is scaled by half / r so it dies out toward the rounded ends.
            float top = cy - half + wave * (half / r);
            float bottom = cy + half;
            int ti = (int) Math.ceil(top);
            // Rounded columns floor their bottom and add an antialiased row below it. Flat columns
            // round their bottom instead.
            int bi = blob ? (int) Math.floor(bottom) : Math.round(bottom);
            int columnEdge = (int) Math.min(px0 + step, edge + 1f); // +1 hides tangent seams
            if (bi > ti) g.fill((int) px0, ti, columnEdge, bi, fade(SLIME, alpha));
            soft(g, (int) px0, columnEdge, ti - 1, ti - top, fade(SLIME, alpha));
            if (blob) soft(g, (int) px0, columnEdge, bi, bottom - bi, fade(SLIME, alpha));
        }

        // Depth ellipse stays inside the mass and clips at the nose.
        for (int fy = (int) (cy + r * 0.35f); fy < cy + r; fy++) {
            float t = (fy + 0.5f - cy) / r;
            float span2 = (float) Math.sqrt(Math.max(0f, 1f - t * t));
            float a = x + r - r * span2;
            float b = Math.min(face + body * span2, x + w);
            g.fill(Math.round(a), fy, Math.round(b), fy + 1, fade(SLIME_DEEP, alpha));
        }

        // Large progress lets short bubbles glide under the face.
        if (face - x > r * 6f) {
            int line = Math.round(cy - r * 0.34f);
            g.fill(Math.round(x + r), line, Math.round(face - r * 3.0f), line + Math.max(1, Math.round(h * 0.11f)),
                    fade(SLIME_LIGHT, alpha));
            for (int b = 0; b < 5; b++) {
                float speed = 0.11f + 0.05f * b;
                float phase = time * speed + b * 0.37f;
                // The phase wraps into [0,1). Each bubble sweeps from the tail to the face and
                // fades in and out through sin(phase * pi).
                phase -= (float) Math.floor(phase);
                float bx = x + r + phase * (face - x - r * 2.0f);
                float by = cy + r * 0.36f * (float) Math.sin(time * 1.7f + b * 2.1f);
                float size = r * (0.16f + 0.05f * (b % 3));
                float life = (float) Math.sin(phase * Math.PI);
                disc(g, bx, by, size, fade(SLIME_LIGHT, alpha * life));
            }
        }

        // Rounded nose highlight keeps its own wet glint.
        disc(g, face + body * 0.2f, cy - r * 0.3f, r * 0.2f, fade(GLINT, alpha));

        // Before completion, small drops ahead of the nose distinguish "not done" from a stuck bar.
        if (shown < 0.985f) {
            for (int d = 0; d < 2; d++) {
                float fall = time * 0.7f + d * 0.5f;
                fall -= (float) Math.floor(fall);
                float size = r * 0.45f * (1f - fall);
                float dx = face + body + r * (0.3f + 2.4f * fall);
                // Drops that would fall outside the lane are not drawn.
                if (dx + size < x + w - r * 0.3f) {
                    disc(g, dx, cy + r * 0.15f * (float) Math.sin(time * 3.0f + d),
                            size, fade(SLIME, alpha * (1f - fall)));
                }
            }
        }
    }

    /**
     * Soft-edged capsule: full interior spans, antialiased ends.
     */
    private static void capsule(Canvas g, float x, float y, float w, float h, int argb) {
        float r = h / 2f;
        int rows = Math.round(h);
        // Each row spans the chord of a circle of radius h / 2 at both ends. The partly covered
        // end pixels are drawn with soft.
        for (int iy = 0; iy < rows; iy++) {
            float yc = iy + 0.5f;
            float half = (float) Math.sqrt(Math.max(0f, r * r - (yc - r) * (yc - r)));
            float a = x + r - half;
            float b = x + w - r + half;
            int row = Math.round(y) + iy;
            int ai = (int) Math.ceil(a);
            int bi = (int) Math.floor(b);
            if (bi > ai) g.fill(ai, row, bi, row + 1, argb);
            soft(g, ai - 1, ai, row, ai - a, argb);
            soft(g, bi, bi + 1, row, b - bi, argb);
        }
    }

    private static void disc(Canvas g, float cx, float cy, float r, int argb) {
        // Rows narrower than 0.3 are skipped. Every drawn row is at least one pixel wide.
        for (int fy = (int) Math.floor(cy - r); fy <= cy + r; fy++) {
            float yc = fy + 0.5f - cy;
            float half = (float) Math.sqrt(Math.max(0f, r * r - yc * yc));
            if (half > 0.3f) {
                int a = Math.round(cx - half);
                int b = Math.round(cx + half);
                g.fill(a, fy, Math.max(a + 1, b), fy + 1, argb);
            }
        }
    }

    private static void soft(Canvas g, int x0, int x1, int row, float cover, int argb) {
        // Alpha is scaled by coverage clamped to 0..1. Rows below 4 of 255 are dropped.
        int a = (int) ((argb >>> 24) * Math.max(0f, Math.min(1f, cover)));
        if (a < 4) return;
        g.fill(x0, row, x1, row + 1, (a << 24) | (argb & 0xFFFFFF));
    }

    private static int fade(int argb, float alpha) {
        // Alpha is clamped to 0..1 and multiplied into the colour's own alpha. RGB is unchanged.
        int a = (int) ((argb >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    private static String clip(Canvas g, String text, float width) {
        if (g.typeWidth(Type.LABEL, text, 1.35f) <= width) return text;
        int n = text.length();
        while (n > 0 && g.typeWidth(Type.LABEL, text.substring(0, n) + "...", 1.35f) > width) n--;
        return text.substring(0, n) + "...";
    }
}
