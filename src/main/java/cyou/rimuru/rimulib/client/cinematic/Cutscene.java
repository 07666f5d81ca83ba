package cyou.rimuru.rimulib.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;

/**
 * A scripted cinematic camera: an ordered sequence of {@link Shot}s played
 * against one {@link Subject}, with one fade-in and one fade-out and an
 * optional {@link CameraRig}.
 */
@Environment(EnvType.CLIENT)
public final class Cutscene {

    /** Fade lengths in ticks. */
    public static final int FADE_IN = 6;
    public int fadeIn = FADE_IN;
    public static final int FADE_OUT = 14;

    /** Optional external time source, in ticks; replaces the internal elapsed counter. */
    @Environment(EnvType.CLIENT)
    public interface Clock {
        float at(float partial);
    }

    public final Subject subject;
    public final List<Shot> shots;
    public final String title;
    public final String tier;
    public final int color;
    public final int delay;
    /** Last shot's end plus the fade-out. */
    public final int end;

    /** A higher-priority scene may replace a lower one that has not started yet (see {@code play}). */
    public int priority = 1;

    /** Fill the whole frame — no letterbox bars. */
    public boolean fullFrame;

    /** Minimum watch time in ticks before a shared scene may be skipped; {@code -1} = not shared. */
    public int minWatch = -1;

    /** Ticks advanced. */
    public int age;

    /** Playback speed: 1.0 = real time. */
    public float speed = 1f;

    /** Elapsed time in ticks, advanced by {@link #speed} each tick. */
    public float elapsed;

    public boolean skipped;
    public int skipAge;

    /** When set, time is read from this clock instead of {@link #elapsed}. */
    public Clock clock;

    /** Optional camera-correction policy. */
    public CameraRig rig;

    /** Id of the mod that played this scene; captured from the call stack in {@code play}. */
    public String owner;

    public Cutscene clock(Clock clock) {
        this.clock = clock;
        return this;
    }

    public Cutscene(Subject subject, String tier, String title, int color, int delay, List<Shot> shots) {
        this.subject = subject;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.delay = delay;
        this.shots = shots;
        // Throws on an empty shot list; shots are expected in start order, so the last one ends
        // the scene.
        this.end = shots.get(shots.size() - 1).end() + FADE_OUT;
    }

    /** A fresh scene with {@code more} appended to this one's shots, keeping its settings. */
    public Cutscene extend(List<Shot> more) {
        List<Shot> all = new ArrayList<>(this.shots);
        all.addAll(more);
        Cutscene copy = new Cutscene(this.subject, this.tier, this.title, this.color, this.delay, all);
        copy.priority = this.priority;
        copy.fadeIn = this.fadeIn;
        copy.fullFrame = this.fullFrame;
        copy.minWatch = this.minWatch;
        copy.clock = this.clock;
        copy.rig = this.rig;
        copy.speed = this.speed;
        return copy;
    }

    /** Replace the camera-correction policy. */
    public Cutscene rig(CameraRig rig) {
        this.rig = rig;
        return this;
    }

    /** Open on an instant cut — no weight fade-in. */
    public Cutscene hardCut() {
        this.fadeIn = 0;
        return this;
    }

    /** End tick of the last shot, without the fade-out. */
    public int lastShotEnd() {
        return shots.get(shots.size() - 1).end();
    }

    /** Fill the frame — no black bars. */
    public Cutscene fullFrame() {
        this.fullFrame = true;
        return this;
    }

    /** Mark the scene as shared: skippable only after {@code minTicks}, with priority at least 3. */
    public Cutscene shared(int minTicks) {
        this.minWatch = minTicks;
        this.priority = Math.max(this.priority, 3);
        return this;
    }

    public boolean isShared() {
        return minWatch >= 0;
    }

    public Cutscene priority(int rank) {
        this.priority = rank;
        return this;
    }

    public Cutscene speed(float factor) {
        this.speed = factor;
        return this;
    }

    /** Advance one world tick. */
    public void advance() {
        age++;
        elapsed += speed;
    }

    /** Scene-relative time in ticks at this partial tick; negative before the delay has passed. */
    public float time(float partial) {
        // A clock replaces elapsed time entirely, and speed then has no effect; the delay is
        // subtracted in both cases.
        return (clock != null ? clock.at(partial) : elapsed + partial * speed) - delay;
    }

    public boolean started() {
        // Without a clock this matches time(0) >= 0, since elapsed - delay >= 0.
        return clock != null ? time(0f) >= 0 : elapsed >= delay;
    }

    /** Past the end, or the skip fade has run out. */
    public boolean finished() {
        // A skip finishes the scene FADE_OUT ticks after skipAge even though its weight reaches
        // zero after 8.
        return time(0f) > end || (skipped && age - skipAge > FADE_OUT);
    }

    /** Blend weight: fades in, holds, fades out; a skip fades out faster. Zero before the start. */
    public float weight(float partial) {
        float t = time(partial);
        if (t < 0) return 0f;
        float in = fadeIn <= 0 ? 1f : smooth(t / fadeIn);
        // Fades out over the last FADE_OUT ticks before end; e.g. end 114 starts the fade at t=100
        // and reaches 0 at 114.
        float out = 1f - smooth((t - (end - FADE_OUT)) / (float) FADE_OUT);
        // The skip fade counts real ticks via age, so it runs at the same pace whatever the speed
        // or clock.
        if (skipped) out = Math.min(out, 1f - smooth((age + partial - skipAge) / 8f));
        return Math.max(0f, Math.min(in, out));
    }

    /** The index of the last shot that has started at {@code t}. */
    public int shotIndexAt(float t) {
        int index = 0;
        // Keeps the last shot whose start has passed, so before the first shot starts the index is
        // still 0.
        for (int i = 0; i < shots.size(); i++) if (t >= shots.get(i).start()) index = i;
        return index;
    }

    /** The camera pose at this partial tick, blending across a shot boundary when the incoming shot has a blend-in. */
    public CameraPose pose(float partial) {
        float t = time(partial);
        int index = shotIndexAt(t);
        Shot current = shots.get(index);

        CameraPose pose = evaluate(current, t, partial);

        // The blend sources from the previous shot's end pose, so a gap or overlap between shots
        // is hidden during blend-in.
        if (index > 0 && current.blendIn() > 0 && t - current.start() < current.blendIn()) {
            Shot previous = shots.get(index - 1);
            CameraPose from = evaluate(previous, previous.end(), partial);
            pose = from.lerp(pose, smooth((t - current.start()) / (float) current.blendIn()));
        }

        // Let the subject adjust the pose, e.g. to keep itself out of view.
        if (subject.clears()) {
            pose = subject.clear(pose, partial);
        }
        return pose;
    }

    private CameraPose evaluate(Shot shot, float t, float partial) {
        // The span is floored at 1 tick so a zero-length shot doesn't divide by zero; progress
        // clamps to 0..1.
        float k = Mth.clamp((t - shot.start()) / Math.max(1f, shot.end() - shot.start()), 0f, 1f);
        return shot.path().pose(subject, partial, easeInOut(k));
    }

    public static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep of the clamped input: 0 at 0, 0.5 at 0.5, 1 at 1, with zero slope at both
        // ends.
        return x * x * (3f - 2f * x);
    }

    public static float easeInOut(float x) {
        // Cubic ease; both halves give 0.5 at x=0.5, e.g. x=0.25 gives 0.0625.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }
}
