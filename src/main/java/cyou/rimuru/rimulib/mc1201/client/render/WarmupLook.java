package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.platform.Platform;

import net.minecraft.network.chat.Component;

/**
 * The shader warmup screen's look - the name of the mod being compiled, a progress bar with a
 * slime filling it and a hint to skip, followed by the hand-over to the menu behind it.
 */
public final class WarmupLook {
    private static final int GROUND = 0xFF000000;
    private static final int NAME = 0xFFFFFFFF;
    private static final int LINE = 0xFFDCE4F4;
    private static final int RIM = 0x30FFFFFF;
    private static final int TRACK = 0xD9070C1C;
    private static final int SLIME = 0xFF58C6F2;
    private static final int SLIME_DEEP = 0x5A2478CC;
    private static final int SLIME_LIGHT = 0x66FFFFFF;
    private static final int GLINT = 0xB8FFFFFF;
    private static final int HINT = 0xFFB4C0D8;

    /** How long the leaving stage lasts once we are done. */
    private static final float LEAVE_SECONDS = 0.6F;
    private static final float FADE_SECONDS = 0.2F;
    private static final long FADE_NANOS = 280_000_000L;

    /** What the renderer paints the text with. */
    public enum Type {
        TITLE, LABEL, FIGURE
    }

    /** What the backend can draw. */
    public interface Canvas {
        void fill(int x0, int y0, int x1, int y1, int argb);

        void type(Type type, String text, float x, float y, float align, float scale, int argb);

        float typeWidth(Type type, String text, float scale);

        void veil(float cx, float cy, float rx, float ry, float amount);

        /** Pushes a scale for the draws until {@link #pop()}. */
        void push(float scale);

        void pop();
    }

    private enum Stage {
        /** Compiling, with the progress shown. */
        COMPILING,
        /** Done - the backdrop plays out before the fade. */
        LEAVING,
        /** The black comes off over the menu. */
        FADING,
        GONE
    }

    private Stage stage = Stage.COMPILING;
    private long last;
    private float time;
    private float left;
    private boolean skipped;

    /** What the bar shows - eased toward the real progress so it never jumps. */
    private float shown;
    private float barAlpha = 1F;
    private float hintAlpha;
    private float nameAlpha = 1F;
    private String mod = "";
    private long modSince;

    public void skip() {
        if (stage == Stage.COMPILING) skipped = true;
    }

    public boolean skipped() {
        return skipped;
    }

    /** The menu is (being) drawn behind this screen. */
    public boolean menuUnder() {
        return stage == Stage.FADING || stage == Stage.GONE;
    }

    public boolean gone() {
        return stage == Stage.GONE;
    }

    public void draw(Canvas c, int sw, int sh, float scale) {
        long now = System.nanoTime();
        // The first frame has no previous time, so it counts as zero. Longer frames are capped at
        // 0.1 s, so a 2 s hitch advances the stages by only 0.1 s and leaving or fading is never
        // skipped.
        float dt = last == 0L ? 0F : Math.min(0.1F, (now - last) / 1e9F);
        last = now;
        time += dt;

        // With no programs, total is 1 instead of 0, so the division stays finite. Warmed is
        // clamped to total so the target never passes 1.
        int total = Math.max(ShaderWarmup.programs().size(), 1);
        float target = ShaderWarmup.programs().isEmpty() && ShaderWarmup.done()
                ? 1F : (float) Math.min(ShaderWarmup.warmed(), total) / total;
        // Each frame closes 22% of the gap, so the easing depends on frame rate. The snap lets
        // shown reach the target exactly, which advance needs for its 0.999 check.
        shown += (target - shown) * 0.22F;
        if (Math.abs(target - shown) < 0.001F) shown = target;

        advance(dt);
        if (stage == Stage.GONE) return;

        // Bar, hint and name fade out once compiling has ended.
        float show = Math.min(1F, dt * 7F);
        barAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - barAlpha) * show;
        hintAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - hintAlpha) * show;
        nameAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - nameAlpha) * show;

        if (stage == Stage.FADING) {
            // Alpha runs from 1 down to 0 as left goes from 0 to 0.2 s.
            c.fill(0, 0, sw, sh, fade(GROUND, 1F - left / FADE_SECONDS));
        } else if (WarmupBackdrop.ready()) {
            // Wake runs from 0 to 1 across the 0.6 s of leaving.
            float wake = stage == Stage.LEAVING ? left / LEAVE_SECONDS : 0F;
            WarmupBackdrop.draw(time, wake, (float) sw / Math.max(sh, 1));
            // Near the end of leaving, black covers the backdrop again.
            float t = Math.max(0F, Math.min(1F, (wake - 0.88F) / 0.12F));
            c.fill(0, 0, sw, sh, fade(GROUND, t * t * (3F - 2F * t)));
        } else {
            c.fill(0, 0, sw, sh, GROUND);
        }

        String ns = ShaderWarmup.currentNamespace();
        String name = ns.isEmpty() ? "Rimulib" : Platform.get().modName(ns).orElse(ns);
        // A new name restarts its fade-in from this frame.
        if (!name.equals(this.mod)) {
            this.mod = name;
            this.modSince = now;
        }

        float bw = Math.min(sw * 0.66F, 940F);
        float bx = (sw - bw) / 2F;
        float by = sh * 0.60F;
        c.veil(sw / 2F, sh * 0.53F, bw / 2F + 220F, sh * 0.30F, 0.5F * nameAlpha);
        // The name fades in when it changes and shrinks until it fits the screen width.
        float appear = Math.min(1F, (now - modSince) / (float) FADE_NANOS);
        float nameScale = 3F;
        while (nameScale > 1F && c.typeWidth(Type.TITLE, name, nameScale) > sw - 160) nameScale -= 0.25F;
        c.type(Type.TITLE, name, sw / 2F, sh * 0.47F, 0.5F, nameScale,
                fade(NAME, nameAlpha * appear * appear * (3F - 2F * appear)));

        // Below this alpha the 0xFF channel scales to about 1 or less, so drawing is skipped.
        if (barAlpha > 0.004F) {
            // Falls back to the last entry once nothing is compiling.
            String namespace = ShaderWarmup.current().isEmpty() ? ShaderWarmup.lastEntry() : ShaderWarmup.current();
            String pct = Math.round(shown * 100F) + "%";
            // The caption gets the bar width minus the percentage figure and a 24 unit gap.
            float room = bw - c.typeWidth(Type.FIGURE, pct, 1.9F) - 24F;
            String caption = clip(c, Component.m_237110_("gui.rimulib.warmup.compiling", namespace).getString(), room);
            c.type(Type.LABEL, caption, bx, by - 11F, 0F, 1.35F, fade(LINE, barAlpha));
            c.type(Type.FIGURE, pct, bx + bw, by - 11F, 1F, 1.9F, fade(NAME, barAlpha));
            bar(c, bx, by, bw, scale, barAlpha);
        }

        if (hintAlpha > 0.004F) {
            float pulse = 0.75F + 0.25F * (float) Math.sin(time * 2.6F);
            c.type(Type.LABEL, Component.m_237115_("gui.rimulib.warmup.skip").getString(),
                    sw / 2F, by + 52F, 0.5F, 1.5F, fade(HINT, hintAlpha * pulse));
        }
    }

    private void advance(float dt) {
        switch (stage) {
            case COMPILING -> {
                // Waits for the real count and for the bar to catch up, unless skipped.
                if (skipped || (ShaderWarmup.done() && shown >= 0.999F)) {
                    // Without a backdrop there is nothing to leave through, so fade straight away.
                    stage = WarmupBackdrop.ready() ? Stage.LEAVING : Stage.FADING;
                }
            }
            case LEAVING -> {
                left += dt;
                if (left >= LEAVE_SECONDS) {
                    // Reset so FADING times its 0.2 s from zero. FADING never resets, because GONE
                    // does nothing more.
                    left = 0F;
                    stage = Stage.FADING;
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
     * A capsule track with a one pixel bigger rim behind it, holding the slime. Drawn in
     * physical pixels.
     */
    private void bar(Canvas c, float x, float y, float w, float scale, float alpha) {
        // Positions move from GUI units to physical pixels, and the pushed 1/scale undoes the GUI
        // scale. The bar is at least 12 pixels tall.
        float ox = x * scale;
        float oy = Math.round(y * scale);
        float ow = w * scale;
        float oh = Math.max(12, Math.round(16F * scale));
        c.push(1F / scale);
        capsule(c, ox - 1F, oy - 1F, ow + 2F, oh + 2F, fade(RIM, alpha));
        capsule(c, ox, oy, ow, oh, fade(TRACK, alpha));
        // The slime sits 2 pixels inside the track. Columns are at least 1 pixel wide.
        slime(c, ox + 2F, oy + 2F, ow - 4F, oh - 4F, Math.max(1, Math.round(scale)), alpha);
        c.pop();
    }

    /**
     * The slime filling the bar: a round head on the left, a body that stretches with the
     * progress and a rounded nose that wobbles, drawn in columns of {@code step} pixels.
     */
    private void slime(Canvas c, float sx, float sy, float sw, float sh, int step, float alpha) {
        if (shown <= 0.001F) return;

        float r = sh / 2F;
        float cy = sy + r;
        // A finished bar still wobbles, just less.
        float energy = shown < 0.999F ? 1F : 0.35F;
        float stretch = 1F + 0.22F * energy * (float) Math.sin(time * 5.2F);
        float len = r * stretch;
        // Nose is where the front rounding starts. The body is never shorter than one bar height,
        // so the head always fits.
        float nose = sx + Math.max(sh, sw * shown) - r;
        // The slime never draws past the inner end of the track.
        float edge = Math.min(nose + len, sx + sw);

        int body = fade(SLIME, alpha);
        for (float x = sx; x < edge; x += step) {
            float cx = x + step / 2F;
            float half = r;
            boolean melts = false;
            if (cx < sx + r) {   // round head
                half = (float) Math.sqrt(Math.max(0F, r * r - (sx + r - cx) * (sx + r - cx)));
                melts = true;
            }
            if (cx > nose) {     // rounded nose
                float t = (cx - nose) / len;
                half = Math.min(half, r * (float) Math.sqrt(Math.max(0F, 1F - t * t)));
                melts = true;
            }
            // The top edge ripples, more strongly toward the nose while the bar is moving.
            float frontCalm = (float) Math.exp(-(nose + len - cx) / (r * 7F));
            float wobble = (0.5F + 0.5F * (float) Math.sin(cx * 0.9F / r - time * 4F))
                    * (0.06F + 0.16F * frontCalm * energy) * sh
                    + (0.5F + 0.5F * (float) Math.sin(cx * 0.37F / r + time * 2.3F)) * 0.04F * sh;
            // Scaling by half / r makes narrow columns at the head and nose ripple less.
            float top = cy - half + wobble * half / r;
            float bottom = cy + half;
            int from = (int) Math.ceil(top);
            // Rounded ends floor the bottom and add a soft pixel below. The straight body rounds
            // its bottom instead.
            int to = melts ? (int) Math.floor(bottom) : Math.round(bottom);
            // The last column is cut at the edge, plus one pixel.
            int reach = (int) Math.min(x + step, edge + 1F);
            if (to > from) c.fill((int) x, from, reach, to, body);
            // The partly covered pixel above the top gets alpha in proportion to its coverage.
            soft(c, (int) x, reach, from - 1, from - top, body);
            if (melts) soft(c, (int) x, reach, to, bottom - to, body);
        }
        // The lower part of the body is shaded darker.
        for (int row = (int) (cy + r * 0.35F); row < cy + r; row++) {
            float t = (row + 0.5F - cy) / r;
            float span = (float) Math.sqrt(Math.max(0F, 1F - t * t));
            int l = Math.round(sx + r - r * span);
            int ln = Math.round(Math.min(nose + len * span, sx + sw));
            c.fill(l, row, ln, row + 1, fade(SLIME_DEEP, alpha));
        }
        // Only a long body gets a highlight seam and bubbles.
        if (nose - sx > r * 6F) {
            int seam = Math.round(cy - r * 0.34F);
            c.fill(Math.round(sx + r), seam, Math.round(nose - r * 3F), seam + Math.max(1, Math.round(sh * 0.11F)), fade(SLIME_LIGHT, alpha));
            for (int i = 0; i < 5; i++) {
                float period = 0.11F + 0.05F * i;
                // T is the bubble's position along its lap, in [0, 1).
                float t = (time * period + i * 0.37F) % 1F;
                float px = sx + r + t * (nose - sx - r * 2F);
                float py = cy + r * 0.36F * (float) Math.sin(time * 1.7F + i * 2.1F);
                float bubble = r * (0.16F + 0.05F * (i % 3));
                // Fades in and out over each lap along the body.
                float hold = (float) Math.sin(t * Math.PI);
                disc(c, px, py, bubble, fade(SLIME_LIGHT, alpha * hold));
            }
        }
        // A glint near the nose.
        disc(c, nose + len * 0.2F, cy - r * 0.3F, r * 0.2F, fade(GLINT, alpha));

        // While filling, two drops run ahead of the nose, shrinking as they go.
        if (shown < 0.985F) {
            for (int i = 0; i < 2; i++) {
                float lap = (time * 0.7F + i * 0.5F) % 1F;
                float d = r * 0.45F * (1F - lap);
                float dx = nose + len + r * (0.3F + lap * 2.4F);
                // A drop is only drawn if it stays inside the track.
                if (dx + d < sx + sw - r * 0.3F) {
                    disc(c, dx, cy + r * 0.15F * (float) Math.sin(time * 3F + i), d, fade(SLIME, alpha * (1F - lap)));
                }
            }
        }
    }

    // Capsule drawn row by row: half-circle ends, with soft pixels at both end edges.
    private static void capsule(Canvas c, float x, float y, float w, float h, int argb) {
        float r = h / 2F;
        int rows = Math.round(h);
        // Each row is sized by the circle at its pixel centre. The fractional coverage at each end
        // becomes a soft pixel.
        for (int k = 0; k < rows; k++) {
            float dy = k + 0.5F - r;
            float span = (float) Math.sqrt(Math.max(0F, r * r - dy * dy));
            float l = x + r - span;
            float rr = x + w - r + span;
            int row = Math.round(y) + k;
            int li = (int) Math.ceil(l);
            int ri = (int) Math.floor(rr);
            if (ri > li) c.fill(li, row, ri, row + 1, argb);
            soft(c, li - 1, li, row, li - l, argb);
            soft(c, ri, ri + 1, row, rr - ri, argb);
        }
    }

    // Filled circle drawn row by row.
    private static void disc(Canvas c, float cx, float cy, float radius, int argb) {
        for (int row = (int) Math.floor(cy - radius); row <= cy + radius; row++) {
            float dy = row + 0.5F - cy;
            float span = (float) Math.sqrt(Math.max(0F, radius * radius - dy * dy));
            // Rows thinner than 0.3 are skipped. Every other row is at least 1 pixel wide.
            if (span <= 0.3F) continue;
            int l = Math.round(cx - span);
            int rr = Math.max(l + 1, Math.round(cx + span));
            c.fill(l, row, rr, row + 1, argb);
        }
    }

    private static void soft(Canvas c, int x0, int x1, int row, float amount, int argb) {
        int a = (int) ((argb >>> 24) * Math.max(0F, Math.min(1F, amount)));
        // Coverage alpha below 4 is not drawn.
        if (a >= 4) c.fill(x0, row, x1, row + 1, (a << 24) | (argb & 0xFFFFFF));
    }

    private static int fade(int argb, float alpha) {
        // Only the alpha byte is scaled, with alpha clamped to [0, 1]. For example,
        // fade(0x30FFFFFF, 0.5) gives 0x18FFFFFF.
        return ((int) ((argb >>> 24) * Math.max(0F, Math.min(1F, alpha)))) << 24 | (argb & 0xFFFFFF);
    }

    private static String clip(Canvas c, String text, float max) {
        if (c.typeWidth(Type.LABEL, text, 1.35F) <= max) return text;
        int end = text.length();
        while (end > 0 && c.typeWidth(Type.LABEL, text.substring(0, end) + "...", 1.35F) > max) end--;
        return text.substring(0, end) + "...";
    }
}
