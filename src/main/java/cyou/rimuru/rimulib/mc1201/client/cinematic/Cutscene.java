/*
 * Times a sequence of shots in ticks after a start delay, driven either by its own speed-scaled
 * elapsed counter or by an external clock. It works out a fade weight from the fade-in and from
 * the FADE_OUT ticks after the last shot, or from a faster fade once skipped. It also picks the
 * shot active at a time, eases along that shot's path, and blends in from the previous shot's
 * final pose when the shot has a blend-in.
 */
package cyou.rimuru.rimulib.mc1201.client.cinematic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

public final class Cutscene {

    /**
     * Default fade-in length in ticks; hardCut sets it to zero.
     */
    public static final int FADE_IN = 6;

    /**
     * Ticks of fade-out after the last shot ends, also the skip grace period in finished.
     */
    public static final int FADE_OUT = 14;

    public interface Clock {
        float at(float partial);
    }

    public final Subject subject;
    public final String tier;
    public final String title;
    public final int color;
    public final int delay;
    public final List<Shot> shots;

    public int priority = 1;
    public boolean fullFrame;
    /**
     * A value of -1 marks a scene that isn't shared; shared sets the number of ticks that must
     * play before a skip is allowed.
     */
    public int minWatch = -1;
    public int fadeIn = FADE_IN;

    public Clock clock;

    /**
     * age counts one per tick whatever the speed, while elapsed grows by speed and drives time
     * when there is no clock.
     */
    public int age;
    public float elapsed;
    public float speed = 1f;
    public final int end;
    public boolean skipped;
    public int skipAge;

    public CameraRig rig;

    public String owner;

    public Cutscene(Subject subject, String tier, String title, int color, int delay, List<Shot> shots) {
        this.subject = subject;
        this.tier = tier;
        this.title = title;
        this.color = color;
        this.delay = delay;
        this.shots = shots;
        // Needs at least one shot. A last shot ending at 60 gives end 74.
        this.end = shots.get(shots.size() - 1).end() + FADE_OUT;
    }

    /**
     * Builds a new scene with the recomputed end and the copied settings. age, elapsed, skipped
     * and owner start fresh on the copy.
     */
    public Cutscene extend(List<Shot> more) {
        List<Shot> all = new ArrayList<>(shots);
        all.addAll(more);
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

    public Cutscene rig(CameraRig keeper) { this.rig = keeper; return this; }

    public Cutscene hardCut() { this.fadeIn = 0; return this; }

    public int lastShotEnd() { return shots.get(shots.size() - 1).end(); }

    public Cutscene fullFrame() { this.fullFrame = true; return this; }

    /**
     * Shared scenes rank at least priority 3.
     */
    public Cutscene shared(int ticks) {
        this.minWatch = ticks;
        this.priority = Math.max(priority, 3);
        return this;
    }

    public boolean isShared() { return minWatch >= 0; }

    public Cutscene priority(int value) { this.priority = value; return this; }

    public Cutscene speed(float value) { this.speed = value; return this; }

    public Cutscene clock(Clock spell) {
        this.clock = spell;
        return this;
    }

    public void advance() {
        age++;
        elapsed += speed;
    }

    /**
     * Scene time in ticks. With elapsed 10, partial 0.5, speed 2 and delay 4, this gives 10 + 1 -
     * 4 = 7.
     */
    public float time(float partial) {
        float game = clock != null ? clock.at(partial) : elapsed + partial * speed;
        return game - delay;
    }

    public boolean started() {
        // Without a clock this compares elapsed to delay, which is the same as time(0) >= 0.
        return clock != null ? time(0f) >= 0 : elapsed >= delay;
    }

    public boolean finished() {
        // Once skipped, the scene ends FADE_OUT ticks of age after the skip, even if time hasn't
        // reached end.
        return time(0f) > end || (skipped && age - skipAge > FADE_OUT);
    }

    public float weight(float partial) {
        float t = time(partial);
        if (t < 0f) return 0f;
        float in = fadeIn <= 0 ? 1f : smooth(t / (float) fadeIn);
        // With end 74 the fade-out starts at t = 60; at t = 67 smooth(0.5) gives an out weight of
        // 0.5.
        float out = 1f - smooth((t - (end - FADE_OUT)) / (float) FADE_OUT);
        // A skip fades over 8 ticks of age, faster than the normal fade-out.
        if (skipped) out = Math.min(out, 1f - smooth((age + partial - skipAge) / 8f));
        return Math.max(0f, Math.min(in, out));
    }

    /**
     * Returns the last shot whose start is at or before t, or 0 when t is before every start.
     */
    public int shotIndexAt(float t) {
        int index = 0;
        for (int i = 0; i < shots.size(); i++) {
            if (t >= shots.get(i).start()) index = i;
        }
        return index;
    }

    public CameraPose pose(float partial) {
        float t = time(partial);
        int index = shotIndexAt(t);
        Shot current = shots.get(index);
        CameraPose pose = evaluate(current, t, partial);
        // While t is within blendIn ticks of the shot start, eases from the previous shot's end
        // pose into the current one.
        if (index > 0 && current.blendIn() > 0 && t - current.start() < current.blendIn()) {
            Shot previous = shots.get(index - 1);
            CameraPose from = evaluate(previous, previous.end(), partial);
            pose = from.lerp(pose, smooth((t - current.start()) / (float) current.blendIn()));
        }
        if (subject.clears()) pose = subject.clear(pose, partial);
        return pose;
    }

    private CameraPose evaluate(Shot shot, float t, float partial) {
        // Progress through the shot from 0 to 1. The span is at least 1 tick, so a zero-length
        // shot doesn't divide by zero.
        float k = Mth.m_14036_((t - shot.start()) / Math.max(1f, (float) (shot.end() - shot.start())), 0f, 1f);
        return shot.path().pose(subject, partial, easeInOut(k));
    }

    /**
     * Smoothstep after clamping to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    public static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /**
     * Cubic ease in and out: 0.25 gives 0.0625 and 0.75 gives 0.9375.
     */
    public static float easeInOut(float x) {
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }
}
