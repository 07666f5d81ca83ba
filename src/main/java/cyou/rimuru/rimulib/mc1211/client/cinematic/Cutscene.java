package cyou.rimuru.rimulib.mc1211.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * One cutscene's shots, timing, fades and playback state; shots must be non-empty and ordered by
 * start tick.
 */
public final class Cutscene {

    /** An external source for the cutscene's time. */
    public interface Clock {

        float at(float partial);

    }

    public static final int FADE_IN = 6;

    public static final int FADE_OUT = 14;

    public final Subject subject;
    public final String tier;
    public final String title;
    public final int color;
    public final int delay;
    public final List<Shot> shots;
    public final int end;

    public Cutscene(Subject subject, String tier, String title, int color, int delay, List<Shot> shots) {
        this.subject = subject;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.delay = delay;
        this.shots = shots;
        // Throws on an empty shot list; the fade-out runs after the last shot, so a last shot
        // ending at 100 gives end 114.
        this.end = shots.get(shots.size() - 1).end() + FADE_OUT;
    }

    public int fadeIn = FADE_IN;
    public boolean fullFrame;

    /** Ticks before a shared cutscene may be skipped; {@code -1} when it is not shared. */
    public int minWatch = -1;
    public int priority = 1;

    /** A copy with more shots appended; priority, fade-in, frame, watch time, clock, rig and speed carry over. */
    public Cutscene extend(List<Shot> more) {
        List<Shot> all = new ArrayList<>(shots);
        all.addAll(more);
        // The copy restarts with age, elapsed and skip state at zero, and its owner is unset.
        Cutscene copy = new Cutscene(subject, tier, title, color, delay, all);
        copy.priority = priority;
        copy.fadeIn = fadeIn;
        copy.fullFrame = fullFrame;
        copy.minWatch = minWatch;
        copy.clock = clock;
        copy.rig = rig;
        copy.speed = speed;
        return copy;
    }

    public Cutscene clock(Clock value) {
        clock = value;
        return this;
    }

    /** Sets the rig that corrects this cutscene's poses. */
    public Cutscene rig(CameraRig keeper) {
        rig = keeper;
        return this;
    }

    /** Starts without a fade-in. */
    public Cutscene hardCut() {
        fadeIn = 0;
        return this;
    }

    public int lastShotEnd() {
        return shots.get(shots.size() - 1).end();
    }

    /** No letterbox bars or title; only a skip hint is drawn. */
    public Cutscene fullFrame() {
        fullFrame = true;
        return this;
    }

    /** Marks the cutscene as shared, skippable after {@code afterTicks}, with a priority of at least 3. */
    public Cutscene shared(int afterTicks) {
        this.minWatch = afterTicks;
        // Only raises priority, so a higher priority set earlier is kept.
        this.priority = Math.max(this.priority, 3);
        return this;
    }

    public boolean isShared() {
        return minWatch >= 0;
    }

    public Cutscene priority(int value) {
        this.priority = value;
        return this;
    }

    public CameraRig rig;

    public float speed = 1f;

    /** When set, drives the cutscene's time instead of the elapsed ticks. */
    public Clock clock;

    /** The mod that played this cutscene. */
    public String owner;

    public Cutscene speed(float value) {
        this.speed = value;
        return this;
    }

    // age counts ticks; elapsed accumulates the speed each tick.
    public int age;
    public float elapsed;

    public boolean skipped;
    public int skipAge;

    public void advance() {
        age++;
        elapsed += speed;
    }

    /** Ticks since the delay ran out, taken from the clock when one is set. */
    public float time(float partial) {
        // A clock's value is also offset by the delay, so the clock has to report time that counts
        // the delay.
        return (clock != null ? clock.at(partial) : elapsed + partial * speed) - delay;
    }

    public boolean started() {
        // With a clock, start depends only on the clock and not on elapsed ticks.
        return clock != null ? time(0) >= 0 : elapsed >= delay;
    }

    public boolean finished() {
        // A skipped cutscene ends FADE_OUT ticks after the skip even though its weight reaches
        // zero after eight.
        return time(0) > end || (skipped && age - skipAge > FADE_OUT);
    }

    public float weight(float partial) {
        float t = time(partial);
        if (t < 0) return 0f;

        // A fade-in of zero or less gives full weight at once instead of dividing by zero.
        float in = fadeIn <= 0 ? 1f : smooth(t / fadeIn);
        // Starts fading FADE_OUT ticks before end, so weight reaches 0 exactly at end.
        float out = 1f - smooth((t - (end - FADE_OUT)) / (float) FADE_OUT);
        if (skipped) {
            // after a skip the cutscene fades out over eight ticks
            out = Math.min(out, 1f - smooth((age + partial - skipAge) / 8f));
        }

        return Math.max(0f, Math.min(in, out));
    }

    public int shotIndexAt(float t) {
        int index = 0;
        for (int i = 0; i < shots.size(); i++) {
            // Keeps the last shot whose start has passed; with t before the first start it stays
            // 0.
            if (t >= shots.get(i).start()) index = i;
        }

        return index;
    }

    public CameraPose pose(float partial) {
        float t = time(partial);
        int index = shotIndexAt(t);
        Shot current = shots.get(index);
        CameraPose pose = evaluate(current, t, partial);

        // The previous shot is held at its end pose while the current one blends in, so gaps
        // between shots do not jump.
        if (index > 0 && current.blendIn() > 0 && t - current.start() < current.blendIn()) {
            Shot previous = shots.get(index - 1);
            CameraPose from = evaluate(previous, previous.end(), partial);
            pose = from.lerp(pose, smooth((t - current.start()) / current.blendIn()));
        }

        if (subject.clears()) {
            pose = subject.clear(pose, partial);
        }

        return pose;
    }

    private CameraPose evaluate(Shot shot, float t, float partial) {
        // The divisor is at least 1, so a shot with start equal to end does not divide by zero.
        float k = Mth.clamp((t - shot.start()) / Math.max(1f, shot.end() - shot.start()), 0f, 1f);
        return shot.path().pose(subject, partial, easeInOut(k));
    }

    public static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep: 0.5 gives 0.5, 0.25 gives 0.15625, and inputs outside 0..1 are clamped
        // first.
        return x * x * (3f - 2f * x);
    }

    // Cubic ease-in-out.
    public static float easeInOut(float x) {
        // Gives 0 at 0, 0.5 at 0.5 and 1 at 1; at 0.25 it gives 0.0625.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }

}
