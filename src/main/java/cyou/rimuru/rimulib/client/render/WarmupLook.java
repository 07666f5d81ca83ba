package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.platform.Platform;

import net.minecraft.network.chat.Component;

/**
 * The loading screen shown while every shader program is warmed up.
 *
 * <p>It draws an animated backdrop behind the name of the mod whose shaders are being
 * prepared, or our own while there is none, with a progress bar and a hint to skip below.
 * Construct one instance and call {@link #draw(Canvas, int, int, float)} every frame, then
 * {@link #skip()} when the player presses a key, {@link #menuUnder()} to know when the menu
 * sits underneath, and {@link #gone()} when it is time to draw the menu alone.
 */
public final class WarmupLook {
    /**
     * What the screen asks of the thing drawing it.
     */
    public interface Canvas {
        void fill(int x0, int y0, int x1, int y1, int argb);

        /**
         * Draws text of the given kind, anchored horizontally by {@code anchorX}.
         */
        void type(Type kind, String text, float x, float y, float anchorX, float scale, int argb);

        /**
         * The width {@link #type(Type, String, float, float, float, float, int)} would draw.
         */
        float typeWidth(Type kind, String text, float scale);

        /**
         * A soft wash that makes whatever sits on it quieter, so text has something to sit
         * against.
         */
        void veil(float cx, float cy, float radiusX, float radiusY, float alpha);

        /**
         * Scales what is drawn until the matching {@link #pop()}.
         */
        void push(float unit);

        void pop();
    }

    /**
     * The kinds of text the screen draws.
     */
    public enum Type {
        TITLE,
        LABEL,
        FIGURE
    }

    private enum Stage {
        /**
         * Compiling, the backdrop behind the wordmark.
         */
        COMPILING,
        /**
         * The backdrop drifting off.
         */
        LEAVING,
        /**
         * The dark panel fading out, to hand over to the title screen.
         */
        FADING,
        GONE
    }

    // Colours, as ARGB.

    private static final int GROUND = 0xFF000000;
    private static final int NAME = 0xFFFFFFFF;
    private static final int LINE = 0xFFDCE4F4;
    private static final int RIM = 0x30FFFFFF;        // the rim, at 19%
    private static final int TRACK = 0xD9070C1C;
    private static final int SLIME = 0xFF58C6F2;
    private static final int SLIME_DEEP = 0x5A2478CC;
    private static final int SLIME_LIGHT = 0x66FFFFFF;
    private static final int GLINT = 0xB8FFFFFF;
    private static final int HINT = 0xFFB4C0D8;

    private static final float LEAVE_SECONDS = 0.6F;
    private static final float FADE_SECONDS = 0.2F;
    private static final long FADE_NANOS = 280_000_000L;

    private Stage stage = Stage.COMPILING;
    private long last;
    private float time;
    /**
     * Seconds into the current stage.
     */
    private float stageSeconds;
    private boolean skipped;
    /**
     * The fill shown, easing after the truth instead of jumping.
     */
    private float shown;
    private float barAlpha = 1F;
    private float hintAlpha;
    private float nameAlpha = 1F;
    private String mod = "";
    private long modSince;

    /**
     * The player asked to leave. Honoured only while still compiling.
     */
    public void skip() {
        // Only latches while compiling. Once set it stays true.
        skipped |= stage == Stage.COMPILING;
    }

    public boolean skipped() {
        return skipped;
    }

    /**
     * The menu is underneath the screen.
     */
    public boolean menuUnder() {
        return stage == Stage.FADING || stage == Stage.GONE;
    }

    public boolean gone() {
        return stage == Stage.GONE;
    }

    public void draw(Canvas canvas, int width, int height, float unit) {
        long now = System.nanoTime();
        // The first frame counts as zero seconds. Later frames are capped at 0.1 s, so a 2 s stall
        // moves every animation on by only 0.1 s.
        float dt = last == 0 ? 0F : Math.min(0.1F, (now - last) / 1_000_000_000F);
        last = now;
        time += dt;

        // At least 1 so an empty program list never divides by zero. Warmed is capped, so progress
        // never exceeds 1.
        int total = Math.max(ShaderWarmup.programs().size(), 1);
        float progress = ShaderWarmup.done() ? 1F
                : (float) Math.min(ShaderWarmup.warmed(), total) / total;
        // Closes 22% of the gap each frame, so from 0 to 1 it shows 0.22, then 0.39, then 0.52.
        // The rate depends on frame rate.
        shown += (progress - shown) * 0.22F;
        // Snaps once close, because the approach alone never reaches the value, and advance waits
        // for shown to reach 0.999.
        if (Math.abs(progress - shown) < 0.001F) {
            shown = progress;
        }

        // Runs before the GONE check, so the frame that finishes the fade draws nothing.
        advance(dt);
        if (stage == Stage.GONE) {
            return;
        }

        // The bar, the hint and the name ease out once compiling is over.
        float settle = Math.min(1F, dt * 7F);
        barAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - barAlpha) * settle;
        hintAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - hintAlpha) * settle;
        nameAlpha += ((stage == Stage.COMPILING ? 1F : 0F) - nameAlpha) * settle;
        // The last beat is one plain panel, so the handover to the title screen never swims.
        if (stage == Stage.FADING) {
            // Alpha runs from full to none over FADE_SECONDS as stageSeconds grows.
            canvas.fill(0, 0, width, height, fade(GROUND, 1F - stageSeconds / FADE_SECONDS));
        } else if (WarmupBackdrop.ready()) {
            float leaving = stage == Stage.LEAVING ? stageSeconds / LEAVE_SECONDS : 0F;
            // Aspect ratio, with the height kept at least 1.
            WarmupBackdrop.draw(time, leaving, (float) width / Math.max(height, 1));
            // Darken to black over the last part of the leave.
            float veil = Math.max(0F, Math.min(1F, (leaving - 0.88F) / 0.12F));
            veil = veil * veil * (3F - 2F * veil);
            canvas.fill(0, 0, width, height, fade(GROUND, veil));
        } else {
            // Not built yet: hold the black instead of showing the menu.
            canvas.fill(0, 0, width, height, GROUND);
        }

        // The name of whatever is being prepared this moment. Ours while there is no
        // namespace.
        String namespace = ShaderWarmup.currentNamespace();
        String modName = namespace.isEmpty()
                ? "Rimulib"
                : Platform.get().modName(namespace).orElse(namespace);
        // A new name restarts its 280 ms fade-in.
        if (!modName.equals(mod)) {
            mod = modName;
            modSince = now;
        }

        float barWidth = Math.min(width * 0.66F, 940F);
        float barX = (width - barWidth) / 2F;
        float barY = height * 0.60F;

        // A round shade behind the wordmark, so a bright backdrop does not drown the name.
        canvas.veil(width / 2F, height * 0.53F, barWidth / 2F + 220F, height * 0.30F,
                0.5F * nameAlpha);
        // The name fades in as it arrives, so it is never stamped over the image.
        float ease = Math.min(1F, (float) (now - modSince) / FADE_NANOS);
        // Starts at scale 3 and shrinks in steps of 0.25 until it fits with 80 px either side. It
        // stops at 1 even if still too wide.
        float nameScale = 3F;
        while (nameScale > 1F && canvas.typeWidth(Type.TITLE, modName, nameScale) > width - 160) {
            nameScale -= 0.25F;
        }
        canvas.type(Type.TITLE, modName, width / 2F, height * 0.47F, 0.5F, nameScale,
                fade(NAME, nameAlpha * ease * ease * (3F - 2F * ease)));

        // What is being compiled, how far, and the slime bar below it.
        if (barAlpha > 0.004F) {
            String entry = ShaderWarmup.current().isEmpty()
                    ? ShaderWarmup.lastEntry()
                    : ShaderWarmup.current();
            String percent = Math.round(shown * 100F) + "%";
            float percentWidth = canvas.typeWidth(Type.FIGURE, percent, 1.9F);
            // Leaves room for the percent figure and a 24 px gap. The scale 1.9 must match the
            // draw below.
            float text = barWidth - percentWidth - 24F;
            String what = clip(canvas,
                    Component.translatable("gui.rimulib.warmup.compiling", entry).getString(), text);
            canvas.type(Type.LABEL, what, barX, barY - 11F, 0F, 1.35F, fade(LINE, barAlpha));
            canvas.type(Type.FIGURE, percent, barX + barWidth, barY - 11F, 1F, 1.9F,
                    fade(NAME, barAlpha));
            bar(canvas, barX, barY, barWidth, unit, barAlpha);
        }
        if (hintAlpha > 0.004F) {
            String hint = Component.translatable("gui.rimulib.warmup.skip").getString();
            // Breathes between 50% and 100% of hintAlpha, about every 2.4 s.
            float breath = 0.75F + 0.25F * (float) Math.sin(time * 2.6F);
            canvas.type(Type.LABEL, hint, width / 2F, barY + 52F, 0.5F, 1.5F,
                    fade(HINT, hintAlpha * breath));
        }
    }

    private void advance(float dt) {
        switch (stage) {
            case COMPILING:
                // A skip leaves at once. Otherwise it waits until the work is done and the shown
                // bar has also caught up to full.
                if (skipped || (ShaderWarmup.done() && shown >= 0.999F)) {
                    // The backdrop leaves first, but only once it is built.
                    stage = WarmupBackdrop.ready() ? Stage.LEAVING : Stage.FADING;
                }
                break;
            case LEAVING:
                stageSeconds += dt;
                if (stageSeconds >= LEAVE_SECONDS) {
                    // Reset so FADING times its own 0.2 s from zero.
                    stageSeconds = 0F;
                    stage = Stage.FADING;
                }
                break;
            case FADING:
                stageSeconds += dt;
                if (stageSeconds >= FADE_SECONDS) {
                    stage = Stage.GONE;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The capsule: a rim, a track, and the slime inside it.
     */
    private void bar(Canvas canvas, float x, float y, float width, float unit, float alpha) {
        // GUI units to real pixels. The push below undoes the canvas scale by the same unit.
        float bx = x * unit;
        float by = Math.round(y * unit);
        float bw = width * unit;
        // 16 units tall, never under 12 pixels.
        float bh = Math.max(12, Math.round(16F * unit));

        // Draw in real pixels rather than in scaled units.
        canvas.push(1F / unit);

        // The rim is one pixel larger all round and drawn first. The track covers its inside,
        // which leaves a one-pixel ring.
        capsule(canvas, bx - 1F, by - 1F, bw + 2F, bh + 2F, fade(RIM, alpha));
        capsule(canvas, bx, by, bw, bh, fade(TRACK, alpha));

        // Inset two pixels inside the track. Columns are one unit wide, rounded, at least one
        // pixel.
        slime(canvas, bx + 2F, by + 2F, bw - 4F, bh - 4F, Math.max(1, Math.round(unit)), alpha);
        canvas.pop();
    }

    /**
     * One slime, nose to tail: a body filling the shown progress with a wobbling, rippling
     * nose, a darker lower fold, a lighter sheet and bubbles inside, a glint, and droplets
     * ahead of it while work remains.
     */
    private void slime(Canvas canvas, float x, float y, float width, float height, int step,
                       float alpha) {
        if (shown <= 0.001F) {
            return;
        }

        float radius = height / 2F;
        float mid = y + radius;
        // Full strength while filling. Calmer wobble and ripples once full.
        float threshold = shown < 0.999F ? 1F : 0.35F;
        // The nose stretches and shrinks by up to 22% of the radius.
        float noseHalf = radius * (1F + 0.22F * threshold * (float) Math.sin(time * 5.2F));
        // The body is never shorter than one full height, so even a tiny progress shows a round
        // blob.
        float snout = x + Math.max(height, width * shown) - radius;
        float front = Math.min(snout + noseHalf, x + width);

        int body = fade(SLIME, alpha);
        for (float px = x; px < front; px += step) {
            float centre = px + step / 2F;
            // How far up and down the body runs at this column.
            float half = radius;
            boolean ends = false;
            // The rounded tail.
            if (centre < x + radius) {
                float dx = x + radius - centre;
                half = (float) Math.sqrt(Math.max(0F, radius * radius - dx * dx));
                ends = true;
            }
            // The rounded nose, stretched by its wobble.
            if (centre > snout) {
                float t = (centre - snout) / noseHalf;
                float lift = (float) Math.sqrt(Math.max(0F, 1F - t * t));
                half = Math.min(half, radius * lift);
                ends = true;
            }

            // The top ripples, most strongly near the nose and only faintly at rest.
            float roll = (float) Math.exp(-(snout + noseHalf - centre) / (radius * 7F));
            float ripple = (0.5F + 0.5F * (float) Math.sin(centre * 0.9F / radius - time * 4F))
                    * (0.06F + 0.16F * roll * threshold) * height
                    + (0.5F + 0.5F * (float) Math.sin(centre * 0.37F / radius + time * 2.3F))
                    * 0.04F * height;

            // The ripple is scaled by half/radius, so it dies away into the rounded ends.
            float crest = mid - half + ripple * half / radius;
            float sole = mid + half;
            int whole0 = (int) Math.ceil(crest);
            // Ends take the floor so the soft row below covers the partial pixel. Straight middle
            // columns just round.
            int whole1 = ends ? (int) Math.floor(sole) : Math.round(sole);
            // The last column stops one pixel past the front, never a whole step beyond it.
            int stop = (int) Math.min(px + step, front + 1F);
            if (whole1 > whole0) {
                canvas.fill((int) px, whole0, stop, whole1, body);
            }
            // The partly covered edge pixels the whole rectangle leaves out.
            soft(canvas, (int) px, stop, whole0 - 1, whole0 - crest, body);
            if (ends) {
                soft(canvas, (int) px, stop, whole1, sole - whole1, body);
            }
        }

        // A darker lower fold along the bottom of the body.
        for (int row = (int) (mid + radius * 0.35F); row < mid + radius; row++) {
            float t = (row + 0.5F - mid) / radius;
            float half = (float) Math.sqrt(Math.max(0F, 1F - t * t));
            canvas.fill(Math.round(x + radius - radius * half), row,
                    Math.round(Math.min(snout + noseHalf * half, x + width)), row + 1,
                    fade(SLIME_DEEP, alpha));
        }
        // Only a long enough body gets the lighter sheet and the bubbles.
        if (snout - x > radius * 6F) {
            // A sheet of lighter slime near its top.
            int crestY = Math.round(mid - radius * 0.34F);
            int crestInnerX0 = Math.round(x + radius);
            int crestInnerX1 = Math.round(snout - radius * 3F);
            int crestHeight = Math.max(1, Math.round(height * 0.110F));
            canvas.fill(crestInnerX0, crestY, crestInnerX1, crestY + crestHeight,
                    fade(SLIME_LIGHT, alpha));
            // Five bubbles drifting along the body, fading in and out.
            for (int i = 0; i < 5; i++) {
                float speed = 0.11F + 0.05F * i;
                float phase = time * speed + i * 0.37F;
                phase -= (float) Math.floor(phase);
                // From one radius after the tail to one radius before the snout.
                float bubbleX = (x + radius) + phase * (snout - x - radius * 2F);
                float bubbleY = mid + radius * 0.36F
                        * (float) Math.sin(time * 1.7F + i * 2.1F);
                float size = radius * (0.16F + 0.05F * (i % 3));
                // Zero at both ends of the cycle, so a bubble never pops where its phase wraps.
                float visual = (float) Math.sin(phase * Math.PI);
                disc(canvas, bubbleX, bubbleY, size, fade(SLIME_LIGHT, alpha * visual));
            }
        }
        // The glint near the nose.
        disc(canvas, snout + noseHalf * 0.2F, mid - radius * 0.30F, radius * 0.20F,
                fade(GLINT, alpha));

        // Droplets thrown ahead of the nose while there is still work left, kept inside the
        // track.
        if (shown < 0.985F) {
            // Two droplets half a cycle apart. Each shrinks and fades as it flies from 0.3 to 2.7
            // radii ahead.
            for (int i = 0; i < 2; i++) {
                float phase = time * 0.7F + i * 0.5F;
                phase -= (float) Math.floor(phase);
                float size = radius * 0.45F * (1F - phase);
                float dx = snout + noseHalf + radius * (0.3F + 2.4F * phase);
                // Drawn only when the whole droplet stays 0.3 radius short of the track end.
                if (dx + size < x + width - radius * 0.3F) {
                    disc(canvas, dx, mid + radius * 0.15F * (float) Math.sin(time * 3F + i),
                            size, fade(SLIME, alpha * (1F - phase)));
                }
            }
        }
    }

    private static void capsule(Canvas canvas, float x, float y, float width, float height,
                                int argb) {
        float radius = height / 2F;
        // Each row takes its half-width from the circle at the row's centre.
        int rows = Math.round(height);
        for (int row = 0; row < rows; row++) {
            float dy = row + 0.5F - radius;
            float half = (float) Math.sqrt(Math.max(0F, radius * radius - dy * dy));
            // How far in from each flank this row of the stadium begins and ends.
            float in = x + radius - half;
            float out = x + width - radius + half;
            int py = Math.round(y) + row;
            int whole0 = (int) Math.ceil(in);
            int whole1 = (int) Math.floor(out);
            if (whole1 > whole0) {
                canvas.fill(whole0, py, whole1, py + 1, argb);
            }
            // Partial coverage on both flanks, as one-pixel fills.
            soft(canvas, whole0 - 1, whole0, py, whole0 - in, argb);
            soft(canvas, whole1, whole1 + 1, py, out - whole1, argb);
        }
    }

    private static void disc(Canvas canvas, float cx, float cy, float radius, int argb) {
        for (int py = (int) Math.floor(cy - radius); py <= cy + radius; py++) {
            float dy = py + 0.5F - cy;
            float half = (float) Math.sqrt(Math.max(0F, radius * radius - dy * dy));
            // Rows narrower than 0.3 px are skipped. Drawn ones are at least one pixel wide.
            if (half > 0.3F) {
                int x0 = Math.round(cx - half);
                canvas.fill(x0, py, Math.max(x0 + 1, Math.round(cx + half)), py + 1, argb);
            }
        }
    }

    /**
     * One pixel worth of edge, at the strength of its coverage.
     */
    private static void soft(Canvas canvas, int x0, int x1, int y, float cover, int argb) {
        int a = (int) ((argb >>> 24) * Math.max(0F, Math.min(1F, cover)));
        // Edges weaker than alpha 4 are not drawn.
        if (a >= 4) {
            canvas.fill(x0, y, x1, y + 1, (a << 24) | (argb & 0xFFFFFF));
        }
    }

    private static int fade(int argb, float amount) {
        // Scales only the alpha, with the amount clamped to 0..1. fade(RIM, 0.5) turns 0x30 into
        // 0x18.
        int a = (int) ((argb >>> 24) * Math.max(0F, Math.min(1F, amount)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    private static String clip(Canvas canvas, String text, float width) {
        if (canvas.typeWidth(Type.LABEL, text, 1.35F) <= width) {
            return text;
        }
        // Drops one character at a time. If nothing fits, only "..." is left. The scale must match
        // the label draw.
        int cut = text.length();
        while (cut > 0 && canvas.typeWidth(Type.LABEL, text.substring(0, cut) + "...", 1.35F)
                > width) {
            cut--;
        }
        return text.substring(0, cut) + "...";
    }
}
