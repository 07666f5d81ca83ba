package cyou.rimuru.rimulib.mc1201.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.rimulib.mc1201.ModLog;
import cyou.rimuru.rimulib.mc1201.RimuMod;
import cyou.rimuru.rimulib.mc1201.Rimulib;
import cyou.rimuru.rimulib.mc1201.client.bulwark.BulwarkView;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Runs a namespace's post-processing passes over Minecraft's main target.
 *
 * The scene is snapshotted, the passes ping-pong at a reduced effect scale
 * chosen from a pixel budget that adapts to the measured GPU time, then bloom
 * and the {@code composite} program write the result back at full size. The
 * frame freeze, keep, step and tape features of {@code ScreenFx} live here too.
 *
 * <b>Render thread only.</b>
 */
public final class PostFxRenderer {

    private final String namespace;
    private final Map<String, String> qualified = new HashMap<>();
    private final Map<String, ShaderProgram> programs = new HashMap<>();
    /**
     * Programs whose build failed, by qualified name, so they are not re-read
     * and recompiled every frame.
     */
    private final Set<String> broken = new HashSet<>();

    // levels of the bloom pyramid
    private static final int BLOOM_LEVELS = 5;

    // ping-pong chain targets at the effect scale
    private final int[] framebuffers = new int[2];
    private final int[] textures = new int[2];

    private final int[] bloomDownFbo = new int[BLOOM_LEVELS];
    private final int[] bloomDownTex = new int[BLOOM_LEVELS];
    private final int[] bloomUpFbo = new int[BLOOM_LEVELS];
    private final int[] bloomUpTex = new int[BLOOM_LEVELS];
    /** Width and height of each pyramid level. */
    private final int[][] bloomSize = new int[BLOOM_LEVELS][2];
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private final Binder binder = new Binder();

    // ring of recent frames at quarter size, so a rewind can reach back
    // about two seconds
    private static final int TAPE_FRAMES = 64;
    private static final long TAPE_STEP_NS = 33_000_000L; // ~30fps cadence
    private final int[] tapeTex = new int[TAPE_FRAMES];
    private final long[] tapeAt = new long[TAPE_FRAMES];
    private int tapeFbo;
    private int tapeW, tapeH;
    private int tapeHead;
    private int tapeCount;
    private long tapeLast;
    private int tapeIdle;

    // targets
    private int mainFramebuffer;
    /** Full-resolution colour and depth at the start of the post chain. */
    private int snapshotFramebuffer, snapshotColor, snapshotDepth;
    private int depthSampler;
    /** Scene depth kept by {@link #keepSceneDepth()} for the next snapshot. */
    private int keptDepthFbo, keptDepth, keptWidth, keptHeight;
    private boolean depthKept;
    private int vao;
    private int width, height;
    private int fxWidth, fxHeight;
    private int sceneLowFbo, sceneLowTex;
    private int depthFormat, holdFbo, holdTex;
    private int keepFbo, keepTex, keepW, keepH;
    private boolean holding;

    /** The time passed to the current render. */
    private float gameTime;

    /** Set after the one-time diagnostic read-back. */
    private boolean diagnosed;

    // tiny targets used to draw a program once before it is needed
    private int warmVao;
    private final int[] warmFbo = new int[2];
    private final int[] warmTex = new int[2];

    /** The share of the effect area currently shaded, 1.0 being all of it. */
    private double dynamic = 1.0;
    /** Quantised {@link #dynamic} last logged, to report real changes once. */
    private double lastStep = 1;
    private boolean timing;
    /** Milliseconds the last timed frame of effects took on the GPU. */
    private double gpuMs;

    /**
     * Set when {@code RIMULIB_PASS_TIMING} or {@code AINZ_PASS_TIMING} is on:
     * each pass is finished and timed on its own. Off otherwise, since the
     * finishes cost frame time.
     */
    private static final boolean PASS_TIMING = System.getenv("RIMULIB_PASS_TIMING") != null
            || System.getenv("AINZ_PASS_TIMING") != null;
    /** Programs already drawn once — the first draw is the one that stalls. */
    private final Set<String> drawn = new HashSet<>();
    /** Per-program sums, counts and maximums, logged every two seconds. */
    private final Map<String, double[]> passMs = new LinkedHashMap<>();
    private long passLog;
    private long lastFrame;
    private double frameMsSum;
    private double frameMsMax;
    private int frameCount;

    // frame step: the held frame replayed while stepping
    private int stepFbo, stepTex;
    private boolean stepHeld;
    private long stepAt;

    public PostFxRenderer(String namespace) {
        this.namespace = namespace;
    }

    public String namespace() {
        return namespace;
    }

    private ModLog log() {
        return Rimulib.mod(namespace)
                .map(RimuMod::log)
                .orElse(Rimulib.log());
    }

    /**
     * Runs the given passes in order over the framebuffer, reading the scene
     * from a snapshot of it, then composites the result back. Does nothing
     * without a colour and depth texture on the main target.
     */
    public void render(List<PostPass> passes,
                       ScreenFx screen,
                       Matrix4f projection,
                       Matrix4f view,
                       float time) {
        final var mc = Minecraft.m_91087_();
        final var main = mc.m_91385_();
        final int color = main.m_83975_();
        final int depth = main.m_83980_();
        if (color <= 0 || depth <= 0) return;
        RenderSystem.assertOnRenderThread();
        this.gameTime = time;
        GlState saved = GlState.capture();
        try {
            long frameNs = System.nanoTime();
            // step: with a rate set, the held frame is replayed instead of the
            // live one until the interval comes round, then the hold jumps. A
            // resized window drops the hold rather than blitting a stale size.
            boolean replay = screen.stepFps > 0.5f
                    && stepHeld
                    && width == main.f_83915_ && height == main.f_83916_;
            // Replay only while the step interval has not elapsed. At stepFps 8 the held frame is
            // blitted for 125 ms, then a fresh frame is rendered and held.
            if (replay && frameNs - stepAt < (long) (1_000_000_000.0 / screen.stepFps)) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                // The live colour texture is reattached here because ensureTargets, which normally
                // does it, is skipped on a replayed frame.
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, stepFbo);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                return;
            }

            // While stepping, the pacer is left alone, so replayed frames do not move the budget.
            if (screen.stepFps <= 0.5f) {
                pace(!passes.isEmpty(), screen.priority);
            }

            // The share is rounded up to sixteenths so the log only fires on real steps. A dynamic
            // of 0.70 becomes ceil(11.2)/16 = 0.75.
            double applied = Math.ceil(dynamic * 16) / 16;
            if (applied != lastStep) {
                lastStep = applied;
                log().info("Spell FX budget {}%", Math.round(applied * 100));
            }

            // shade at most the budgeted share of the pixel budget
            double area = PIXEL_BUDGET * applied;
            // The side scale is the square root of the area ratio. At 2560x1440 (3,686,400 px)
            // with the full budget of 2,300,000, the scale is about 0.79, giving a 2022x1137
            // effect target. Smaller windows are never scaled up.
            double scale = Math.min(1,
                    Math.sqrt(area / Math.max(1, (double) main.f_83915_ * main.f_83916_)));
            // Effect sizes are kept at least 2x2 so the bloom halving and the ping-pong targets
            // never reach zero.
            ensureTargets(main.f_83915_, main.f_83916_,
                    Math.max(2, (int) (main.f_83915_ * scale)),
                    Math.max(2, (int) (main.f_83916_ * scale)),
                    color, depth);
            // The pass is upscaled whenever either effect dimension differs from the main target,
            // which drives the sceneLow copy and the composite's Upscaled uniform.
            boolean upscale = fxWidth != width || fxHeight != height;
            // The snapshot must follow ensureTargets, since that call may reallocate the snapshot
            // textures and reattach the main target.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            snapshot(depth);
            if (!diagnosed) {
                diagnosed = true;
                diagnose(color, depth);
            }
            // The GPU timer wraps only the passes, bloom and composite. The snapshot above is
            // outside the timed span.
            beginTimer(!passes.isEmpty());

            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            // Sampler objects on units 0 to 5 are cleared so the textures' own filtering applies.
            // copyDepth may leave a depth sampler on unit 1 otherwise.
            GL33.glBindSampler(0, 0);
            GL33.glBindSampler(1, 0);
            GL33.glBindSampler(2, 0);
            GL33.glBindSampler(3, 0);
            GL33.glBindSampler(4, 0);
            GL33.glBindSampler(5, 0);

            GL30.glBindVertexArray(vao);

            Matrix4f invProjection = new Matrix4f(projection).invert();
            Matrix4f invView = new Matrix4f(view).invert();
            Matrix4f viewProjection = new Matrix4f(projection).mul(view);

            // the snapshot is the input of the first pass
            int input = snapshotColor;
            int targetIndex = 0;

            // While a freeze is held, the held frame stands in for the scene and no passes run.
            boolean hold = screen.freeze > 0.5f && holding;
            if (hold) {
                input = holdTex;
                passes = List.of();
            }

            // wards mask the passes: a ward mask pass is appended that reads
            // the untouched scene
            if (!passes.isEmpty()
                    && BulwarkView.masks(namespace)) {
                // The caller's list is copied, not appended to, so the ward mask pass is never
                // added to a list the caller keeps.
                List<PostPass> fed = new ArrayList<>(passes);
                // A local copy is made for the lambda, which needs an effectively final value.
                int scene = snapshotColor;
                fed.add(new PostPass("rimulib:ward_mask",
                        u -> u.glTexture("SceneSampler", scene)));
                passes = fed;
            }

            if (PASS_TIMING) {
                timeFrame(frameNs);
            }

            for (PostPass pass : passes) {
                // A null program means the build failed once. It is never retried until
                // clearPrograms.
                ShaderProgram program = program(pass.program());
                // a broken pass simply does not run; the chain carries on with
                // whatever the last good pass left in the target
                if (program == null) continue;

                // the first draw of each program is timed and logged; with
                // PASS_TIMING every draw is
                boolean fresh = drawn.add(pass.program());
                long began = 0L;
                if (PASS_TIMING || fresh)
                    { GL11.glFinish(); began = System.nanoTime(); }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[targetIndex]);
                bind(program, input, invProjection, invView, viewProjection);
                pass.setup().accept(binder);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                if (fresh) {
                    GL11.glFinish();
                    log().info("First draw of spell shader {}: {} ms",
                            pass.program(), (System.nanoTime() - began) / 1_000_000);
                }
                if (PASS_TIMING) {
                    GL11.glFinish();
                    double[] acc = passMs.computeIfAbsent(
                            pass.program(), k -> new double[3]);
                    double ms = (System.nanoTime() - began) / 1e6;
                    acc[0] += ms;
                    acc[1] += 1;
                    acc[2] = Math.max(acc[2], ms);
                }
                // The target just drawn becomes the next input, and the index flips between the
                // two ping-pong targets. After the loop, framebuffers[targetIndex ^ 1] holds the
                // last result.
                input = textures[targetIndex];
                targetIndex ^= 1;
            }

            // keep: copy this frame's result so later frames can sample it
            // through the binder's kept()
            if (screen.keep > 0.5f && !hold) {
                if (keepFbo == 0) {
                    keepFbo = GL30.glGenFramebuffers();
                    keepTex = GL11.glGenTextures();
                }
                // The keep texture is reallocated only when the effect size changes, so a steady
                // size costs only the blit.
                if (keepW != fxWidth || keepH != fxHeight) {
                    // a bound pixel-unpack buffer would turn the empty upload
                    // into a read from that buffer
                    int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                    colorTexture(keepTex, fxWidth, fxHeight);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                    attachColor(keepFbo, keepTex);
                    keepW = fxWidth;
                    keepH = fxHeight;
                }
                // With no pass run, input is still the full-size snapshot, so the blit reads width
                // x height and scales it down to the effect size.
                boolean clean = input == snapshotColor;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                        clean ? snapshotFramebuffer : framebuffers[targetIndex ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keepFbo);
                GL30.glBlitFramebuffer(0, 0, clean ? width : fxWidth, clean ? height : fxHeight,
                        0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // freeze: hold this frame; it is shown while the freeze lasts and
            // the afterimage fades from it afterwards
            if (screen.freeze > 0.5f && !holding) {
                boolean clean = input == snapshotColor;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,
                        clean ? snapshotFramebuffer : framebuffers[targetIndex ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                GL30.glBlitFramebuffer(0, 0, clean ? width : fxWidth, clean ? height : fxHeight,
                        0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                holding = true;
            } else if (screen.freeze <= 0.5f && screen.afterimage <= 0.001f) {
                holding = false;
            }

            // A bloom result of 0 means off: disabled, frozen, or a bloom program missing. The
            // composite keys several uniforms off it.
            int bloom = screen.bloom > 0.001f && !hold
                    ? bloom(input, screen, invProjection, invView, viewProjection) : 0;

            // a copy of the scene at the effect scale for the composite
            if (upscale) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneLowFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, fxWidth, fxHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // composite the result back onto the main target
            ShaderProgram composite = program("composite");
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
            GL11.glViewport(0, 0, width, height);
            if (composite != null) {
                bind(composite, input, invProjection, invView, viewProjection);
                bindAux(bloom);
                binder.glTexture("SceneSampler", snapshotColor);
                bindUnit(3, sceneLowTex, "SceneLowSampler");
                // the smallest bloom level stands in for the scene's brightness
                bindUnit(4, bloom != 0 ? bloomDownTex[4] : 0, "ExposureSampler");
                bindUnit(5, holdTex, "HoldSampler");
                binder.f1("AutoExposure", bloom != 0 ? 1f : 0f);
                // Upscale sharpening fades out as synthetic rises to 1, and is off on a frozen
                // frame.
                binder.f1("Upscaled", upscale && !hold ? 1f - Math.min(1f, screen.synthetic) : 0f);
                binder.f4("Grade", screen.contrast, screen.grain,
                        holding && !hold ? screen.afterimage : 0f, screen.keepHot);
                binder.f2("OutSize", width, height);
                binder.f1("Bloom", bloom != 0 ? screen.bloom : 0f);
                binder.f4("Impact", screen.impact, screen.impactMode, screen.impactX, screen.impactY);
                binder.f1("Shake", screen.shake);
                binder.f1("Aberration", screen.aberration);
                binder.f1("Desaturate", screen.desaturate);
                binder.f1("ZoomBlur", screen.zoomBlur);
                binder.f4("Flash", screen.flashR, screen.flashG, screen.flashB, screen.flash);
                binder.f4("Vignette", screen.vignetteR, screen.vignetteG, screen.vignetteB, screen.vignette);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (input != snapshotColor) {
                // no composite, so copy the chain's result back directly
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffers[targetIndex ^ 1]);
                GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, width, height,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            endTimer(!passes.isEmpty());
            // Recording or rewinding happens after the composite, so the tape sees the final image
            // and a rewind overwrites it.
            tape(screen, frameNs, invProjection, invView, viewProjection);
            // The finished frame is stored as the step hold, and its time starts the next
            // interval.
            if (screen.stepFps > 0.5f) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, stepFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                stepHeld = true;
                stepAt = frameNs;
            } else {
                stepHeld = false;
            }
        } catch (RuntimeException error) {
            // a render-path exception must never escape into the frame
            log().error("{} post-processing failed", namespace, error);
            EffectProblems.report(namespace, "the effects renderer", String.valueOf(error));
        } finally {
            saved.restore();
        }
    }

    /** Records the frame tape, or draws a rewind or replay from it. */
    private void tape(ScreenFx screen, long now,
                      Matrix4f invProjection,
                      Matrix4f invView,
                      Matrix4f viewProjection) {
        if (screen.tape < 0.5f) {
            // After 600 consecutive frames without the tape, its 64 textures are freed.
            if (tapeFbo != 0 && ++tapeIdle > 600) {
                releaseTape();
            }
            return;
        }
        tapeIdle = 0;
        // the tape is kept at quarter size
        int w = Math.max(2, width / 4);
        int h = Math.max(2, height / 4);
        // A size change drops the whole ring, since older frames at the old size cannot be blitted
        // alike.
        if (tapeFbo == 0 || tapeW != w || tapeH != h) {
            releaseTape();
            tapeFbo = GL30.glGenFramebuffers();
            int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int i = 0; i < TAPE_FRAMES; i++) {
                tapeTex[i] = GL11.glGenTextures();
                colorTexture(tapeTex[i], w, h);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            tapeW = w;
            tapeH = h;
            tapeHead = 0;
            tapeCount = 0;
        }

        // Any rewind of zero or more seconds draws from the tape. A negative value records
        // instead.
        if (screen.rewind >= 0 && tapeCount > 0) {
            boolean replay = screen.tapeStyle > 0.5f;
            ShaderProgram program = program(replay ? "yog_replay" : "ton_rewind");
            if (program != null) {
                int frame = tapeFrame(screen.rewind);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                GL11.glViewport(0, 0, width, height);
                bind(program, tapeTex[frame], invProjection, invView, viewProjection);
                // the frame before the chosen one, with how far the target
                // time sits between them, so the replay blends between frames
                float blend = 0;
                if (replay) {
                    // Ring arithmetic adds TAPE_FRAMES before the modulo so index 0 wraps to 63,
                    // not to -1.
                    int older = (frame - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                    int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                    // The target time is measured back from the newest frame. For example, rewind
                    // 0.5 s gives a target 500,000,000 ns before it.
                    long target = tapeAt[newest] - (long) (screen.rewind * 1_000_000_000.0);
                    long span = tapeAt[frame] - tapeAt[older];
                    // The oldest frame has no older neighbour, so it blends with itself. When the
                    // ring is full, the oldest slot is tapeHead.
                    if (span > 0 && frame != (tapeHead - tapeCount + TAPE_FRAMES) % TAPE_FRAMES) {
                        // The blend is the fraction of the gap between the older and chosen frames
                        // that lies before the chosen frame, clamped to [0, 1].
                        blend = Mth.m_14036_((float) (tapeAt[frame] - target) / span, 0, 1);
                        binder.glTexture("OlderSampler", tapeTex[older]);
                    } else {
                        binder.glTexture("OlderSampler", tapeTex[frame]);
                    }
                }
                binder.f4("R0", gameTime, screen.rewindTear, screen.rewind, blend);
                binder.f2("OutSize", width, height);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            return; // nothing is recorded while rewinding
        }

        long step = screen.tapeHz > 0.5f
                ? (long) (1_000_000_000.0 / screen.tapeHz) : TAPE_STEP_NS;
        if (now - tapeLast < step) return;
        tapeLast = now;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tapeFbo);
        // One framebuffer serves every slot. The current head texture is reattached before each
        // blit.
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tapeTex[tapeHead], 0);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, tapeW, tapeH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        tapeAt[tapeHead] = now;
        // The head always points at the next slot to write, so the newest frame is head - 1.
        tapeHead = (tapeHead + 1) % TAPE_FRAMES;
        // The count saturates at 64. After that, each write overwrites the oldest frame.
        tapeCount = Math.min(tapeCount + 1, TAPE_FRAMES);
    }

    /**
     * The oldest recorded frame captured no earlier than {@code secondsAgo}
     * before the newest one.
     */
    private int tapeFrame(float secondsAgo) {
        int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
        // If no frame is old enough, the loop runs to the oldest recorded frame and returns it.
        long want = tapeAt[newest] - (long) (secondsAgo * 1_000_000_000.0);
        int best = newest;
        for (int i = 0; i < tapeCount; i++) {
            int index = (newest - i + TAPE_FRAMES) % TAPE_FRAMES;
            // The walk goes from newest to older and stops at the first frame captured before the
            // wanted time, so best is the oldest frame at or after it.
            if (tapeAt[index] < want) break;
            best = index;
        }
        return best;
    }

    /** Frees the tape's framebuffer and textures. */
    private void releaseTape() {
        if (tapeFbo != 0) {
            GL30.glDeleteFramebuffers(tapeFbo);
            for (int i = 0; i < TAPE_FRAMES; i++) {
                GL11.glDeleteTextures(tapeTex[i]);
                tapeTex[i] = 0;
            }
            tapeFbo = 0;
            tapeCount = 0;
        }
    }

    /**
     * Moves the shaded share toward what keeps the effects within the target
     * GPU time: it drops at once when over and closes a third of the gap when
     * under. With no effects running it grows back 5% a frame.
     */
    private void pace(boolean active, float priority) {
        // At priority 1, the target is 20 ms of GPU time and the floor is a 30% share.
        double target = 16 + 4.0 * priority;
        double floor = 0.25 + 0.05 * priority;
        if (!active) {
            // An idle frame grows the share by 5%, so from 0.5 it takes about 15 idle frames to
            // reach 1.
            dynamic = Math.min(1, dynamic * 1.05);
            return;
        }
        dynamic = Math.max(dynamic, floor);
        // gpuMs is only non-zero after a sampled frame, and it is reset below so each sample is
        // used once.
        if (gpuMs > 0) {
            // The share needed scales inversely with the measured time. At dynamic 0.8 with 32 ms
            // against a 16 ms target, continuous is 0.4.
            double continuous = Mth.m_14008_(dynamic * target / gpuMs, floor, 1);
            // A cut is taken at once to shed load. A rise closes only a third of the gap to avoid
            // oscillating.
            dynamic = Mth.m_14008_(continuous < dynamic
                    ? continuous : dynamic + (continuous - dynamic) * 0.33,
                    floor, 1);
            if (++gpuSamples % 6 == 0) {
                log().info("Spell FX gpu {} ms at {}% budget",
                        Math.round(gpuMs * 10.0) / 10.0, Math.round(dynamic * 100));
            }
            gpuMs = 0;
        }
    }

    /** Busy frames between GPU samples. */
    private static final int SAMPLE_EVERY = 8;
    /** Busy frames seen, to space the samples. */
    private int gpuFrame;
    private int gpuSamples;

    /**
     * Starts timing on every {@link #SAMPLE_EVERY}th busy frame. The GPU is
     * drained with {@code glFinish} so the CPU clock measures its work.
     */
    private void beginTimer(boolean active) {
        // Every eighth busy frame is sampled, since glFinish on every frame would cost throughput.
        timing = active && ++gpuFrame % SAMPLE_EVERY == 0;
        if (timing) {
            GL11.glFinish();
            gpuStart = System.nanoTime();
        }
    }

    private long gpuStart;

    /** Drains the GPU and records how long the effects took. */
    private void endTimer(boolean active) {
        if (!timing) return;
        GL11.glFinish();
        gpuMs = (System.nanoTime() - gpuStart) / 1_000_000.0;
        timing = false;
    }

    /**
     * Logs the average and worst frame time and each pass's average and worst
     * cost every two seconds.
     */
    private void timeFrame(long now) {
        if (lastFrame != 0) {
            double ms = (now - lastFrame) / 1_000_000.0;
            frameMsSum += ms;
            frameMsMax = Math.max(frameMsMax, ms);
            ++frameCount;
        }
        lastFrame = now;
        // The first call only seeds lastFrame, so frameCount stays 0 and nothing is logged until a
        // second frame arrives.
        if (now - passLog > 2_000_000_000L && frameCount > 0) {
            StringBuilder line = new StringBuilder(java.lang.String.format(
                    Locale.ROOT, "Pass timing: frame avg %.1f ms max %.1f ms at %dx%d;",
                    frameMsSum / frameCount, frameMsMax, fxWidth, fxHeight));
            passMs.forEach((id, acc) -> line.append(java.lang.String.format(
                    Locale.ROOT, " %s %.1f/%.1f ms", id, acc[0] / Math.max(acc[1], 1), acc[2])));
            log().info(line.toString());
            passMs.clear();
            frameMsSum = 0;
            frameMsMax = 0;
            frameCount = 0;
            passLog = now;
        }
    }

    /** Pixels shaded per frame at the full budget. */
    private static final double PIXEL_BUDGET = 2_300_000;

    /**
     * The bloom pyramid: the input is filtered down the levels and summed
     * back up, then {@code composite} reads the result.
     *
     * @return the top level of the up pass, or 0 when a bloom program is missing
     */
    private int bloom(int source,
                      ScreenFx screen,
                      Matrix4f invProjection,
                      Matrix4f invView,
                      Matrix4f viewProjection) {
        ShaderProgram down = program("bloom_down");
        ShaderProgram up = program("bloom_up");
        // Both programs are needed. If either is missing, bloom is skipped entirely rather than
        // half-run.
        if (down == null || up == null) return 0;

        int input = source;
        int inWidth = source == snapshotColor ? width : fxWidth;
        int inHeight = source == snapshotColor ? height : fxHeight;
        // Each down level reads the level above it, starting from the chain result at the effect
        // size, or the full-size snapshot when no pass ran. TexelSize is that of the input, not
        // the target.
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbo[i]);
            GL11.glViewport(0, 0, bloomSize[i][0], bloomSize[i][1]);
            bind(down, input, invProjection, invView, viewProjection);
            bindAux(snapshotColor);
            binder.f2("TexelSize", 1f / inWidth, 1f / inHeight);
            // Only the first downsample applies the prefilter threshold.
            binder.f1("Prefilter", i == 0 ? 1 : 0);
            binder.f1("Synthetic", screen.synthetic);
            // Alpha is only a mask when passes have written into it. The raw snapshot does not
            // carry one.
            binder.f1("MaskAlpha", source != snapshotColor ? 1 : 0);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomDownTex[i];
            inWidth = bloomSize[i][0];
            inHeight = bloomSize[i][1];
        }

        // The up pass starts from the smallest down level and writes levels 3 to 0, each blending
        // in the down level of the same size through AuxSampler.
        for (int i = BLOOM_LEVELS - 2; i >= 0; i--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbo[i]);
            GL11.glViewport(0, 0, bloomSize[i][0], bloomSize[i][1]);
            bind(up, input, invProjection, invView, viewProjection);
            bindAux(bloomDownTex[i]);
            binder.f2("TexelSize", 1f / inWidth, 1f / inHeight);
            binder.f1("Radius", Math.max(1, screen.bloomRadius));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomUpTex[i];
            inWidth = bloomSize[i][0];
            inHeight = bloomSize[i][1];
        }
        return input;
    }

    private void bindUnit(int unit, int texture, java.lang.String sampler) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Unit 0 is made active again because later binds in bind() and the passes assume it.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int at = binder.program.location(sampler);
        if (at >= 0) GL20.glUniform1i(at, unit);
    }

    private void bindAux(int texture) {
        bindUnit(2, texture, "AuxSampler");
    }

    /**
     * Reads back the main and snapshot depth and the snapshot colour at one
     * point, logs them, and reports when the depth copy disagrees.
     */
    private void diagnose(int mainColor, int mainDepth) {
        FloatBuffer px = BufferUtils.createFloatBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        // The sample point is the horizontal centre, a third of the way up from the bottom. It
        // runs once, after the first snapshot.
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, px);
        float main = px.get(0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
        px.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, px);
        float snap = px.get(0);
        // The colour read reuses the snapshot framebuffer bound above.
        px.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        log().info("Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} "
                        + "snapshotColor=[{}, {}, {}] glError=0x{}",
                width, height, fxWidth, fxHeight, Integer.toHexString(depthFormat),
                main, snap, px.get(0), px.get(1), px.get(2), Integer.toHexString(GL11.glGetError()));
        // A difference above 0.001 is reported as a broken depth copy.
        if (Math.abs(main - snap) > 0.001f) {
            EffectProblems.report(namespace, "the depth copy",
                    "main " + main + " copy " + snap);
        }
    }

    /**
     * Draws one trivial triangle through the named program into two 1x1
     * targets so the driver finishes preparing the shader before its first
     * real use.
     *
     * @return false when the program could not be built
     */
    public boolean warm(java.lang.String name) {
        GlState saved = GlState.capture();
        try {
            ShaderProgram program = program(name);
            if (program == null) return false;
            if (warmVao == 0) {
                warmVao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    warmFbo[i] = GL30.glGenFramebuffers();
                    warmTex[i] = GL11.glGenTextures();
                    // One HDR and one 8-bit target are drawn so the driver prepares the shader for
                    // both output formats the passes use.
                    if (i == 0) hdrTexture(warmTex[i], 1, 1);
                    else colorTexture(warmTex[i], 1, 1);
                    attachColor(warmFbo[i], warmTex[i]);
                }
            }
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glViewport(0, 0, 1, 1);
            GL30.glBindVertexArray(warmVao);
            GL20.glUseProgram(program.id);
            for (int fbo : warmFbo) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // The GPU is drained so the preparation stall happens here, not in the first real
            // frame.
            GL11.glFinish();
            return true;
        } finally {
            saved.restore();
        }
    }

    /** Drops the compiled programs so a reload recompiles them from source. */
    public void clearPrograms() {
        programs.values().forEach(ShaderProgram::close);
        programs.clear();
        // The qualified names are cleared as well, so a reload re-resolves the names.
        qualified.clear();
        // Clearing broken lets failed programs be retried after a reload.
        broken.clear();
        drawn.clear();
    }

    private ShaderProgram program(java.lang.String bare) {
        // Bare names are qualified once per name and cached.
        java.lang.String name = qualified.computeIfAbsent(bare,
                b -> ShaderProgram.qualify(namespace, b));
        ShaderProgram program = programs.get(name);
        if (program == null && !broken.contains(name)) {
            try {
                long began = System.nanoTime();
                program = ShaderProgram.compile(name, ShaderProgram.readSource(name));
                programs.put(name, program);
                log().info("Compiled spell shader {} in {} ms", name, (System.nanoTime() - began) / 1_000_000);
            } catch (Exception exception) {
                // A failed build is remembered so it is reported once, not every frame.
                broken.add(name);
                log().error("Could not build spell shader {}: {}", name, exception.getMessage());
                EffectProblems.report(namespace, "effect " + name,
                        String.valueOf(exception.getMessage()));
                return null;
            }
        }
        return program;
    }

    /** Binds {@code program} and the inputs every pass expects. */
    private void bind(ShaderProgram program,
                      int colorTexture,
                      Matrix4f invProjection,
                      Matrix4f invView,
                      Matrix4f viewProjection) {
        GL20.glUseProgram(program.id);
        binder.program = program;
        // Pass textures restart at unit 6 for each program. Units 0 to 5 are fixed inputs.
        binder.nextUnit = Binder.FIRST_TEXTURE_UNIT;

        // the pass input on unit 0, the snapshot depth on unit 1
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        set1i(program.location("DiffuseSampler"), 0);
        set1i(program.location("DepthSampler"), 1);

        setMatrix(program.location("InvProj"), invProjection);
        setMatrix(program.location("InvView"), invView);
        setMatrix(program.location("ViewProj"), viewProjection);
        binder.f2("OutSize", fxWidth, fxHeight);
        binder.f1("GTime", gameTime);

        // the active wards, for passes that mask against them
        int wards = BulwarkView.count();
        set1i(program.location("WardCount"), wards);
        // With no wards, the arrays are left as they were and only WardCount of 0 is set.
        if (wards > 0) {
            binder.vec4s("Wards", BulwarkView.centres());
            binder.vec4s("WardShape", BulwarkView.shapes());
            binder.vec4s("WardSize", BulwarkView.sizes());
        }
    }

    private void ensureTargets(int w, int h, int effectWidth, int effectHeight,
                               int mainColor, int mainDepth) {
        // a bound pixel-unpack buffer would turn the empty texture uploads
        // into reads from that buffer
        int boundUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {

        // vao doubles as the "created" flag. Every other target is generated with it on first use.
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            for (int i = 0; i < 2; i++) {
                framebuffers[i] = GL30.glGenFramebuffers();
                textures[i] = GL11.glGenTextures();
            }
            mainFramebuffer = GL30.glGenFramebuffers();
            snapshotFramebuffer = GL30.glGenFramebuffers();
            snapshotColor = GL11.glGenTextures();
            snapshotDepth = GL11.glGenTextures();
            // nearest, clamped, comparison off: raw depth values for the copy
            depthSampler = GL33.glGenSamplers();
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            sceneLowFbo = GL30.glGenFramebuffers();
            sceneLowTex = GL11.glGenTextures();
            holdFbo = GL30.glGenFramebuffers();
            holdTex = GL11.glGenTextures();
            for (int i = 0; i < BLOOM_LEVELS; i++) {
                bloomDownFbo[i] = GL30.glGenFramebuffers();
                bloomDownTex[i] = GL11.glGenTextures();
                bloomUpFbo[i] = GL30.glGenFramebuffers();
                bloomUpTex[i] = GL11.glGenTextures();
            }
        }

        // the main target's depth format decides the snapshot's format
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
        // The depth internal format is queried each frame, since the game may swap its depth
        // texture for another format.
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        // Any change in main size, effect size or depth format reallocates all targets.
        if (w != width || h != height || format != depthFormat
                || effectWidth != fxWidth || effectHeight != fxHeight) {
            width = w;
            height = h;
            fxWidth = effectWidth;
            fxHeight = effectHeight;
            depthFormat = format;
            allocate();
        }
        // the main target's textures are reattached every frame, since the
        // game may have replaced them
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, mainColor, 0);
        // The attachment point follows the format. A depth-stencil texture must go on
        // DEPTH_STENCIL.
        attachDepth(mainDepth, isDepthStencil(depthFormat));
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("main");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, boundUnpack);
        }
    }

    private void allocate() {
        for (int i = 0; i < 2; i++) {
            colorTexture(textures[i], fxWidth, fxHeight);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffers[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textures[i], 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("ping-pong");
        }

        // the pyramid, halving from the effect scale
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            // Level i is the effect size shifted right by i + 1, never below 1. A 1920-wide effect
            // gives 960, 480, 240, 120, 60.
            int levelWidth = Math.max(1, fxWidth >> (i + 1));
            int levelHeight = Math.max(1, fxHeight >> (i + 1));
            bloomSize[i][0] = levelWidth;
            bloomSize[i][1] = levelHeight;
            hdrTexture(bloomDownTex[i], levelWidth, levelHeight);
            attachColor(bloomDownFbo[i], bloomDownTex[i]);
            hdrTexture(bloomUpTex[i], levelWidth, levelHeight);
            attachColor(bloomUpFbo[i], bloomUpTex[i]);
        }

        colorTexture(sceneLowTex, fxWidth, fxHeight);
        attachColor(sceneLowFbo, sceneLowTex);
        colorTexture(holdTex, fxWidth, fxHeight);
        attachColor(holdFbo, holdTex);

        // the step hold is full resolution
        if (stepFbo == 0) {
            stepFbo = GL30.glGenFramebuffers();
            stepTex = GL11.glGenTextures();
        }
        colorTexture(stepTex, width, height);
        attachColor(stepFbo, stepTex);
        // Reallocating invalidates the step, freeze and hold contents, so they are marked unheld.
        stepHeld = false;

        holding = false;

        colorTexture(snapshotColor, width, height);
        // a depth-stencil main target gets a depth-stencil snapshot
        boolean stencil = isDepthStencil(depthFormat);
        // Known depth formats are matched exactly so the blit and the copy stay format-compatible.
        // Others fall back to 32-bit float depth.
        int internal = switch (depthFormat) {
            case GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH32F_STENCIL8,
                    GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                    GL30.GL_DEPTH_COMPONENT32F, GL14.GL_DEPTH_COMPONENT16 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        if (stencil) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0,
                    GL30.GL_DEPTH_STENCIL, internal == GL30.GL_DEPTH32F_STENCIL8
                            ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, snapshotColor, 0);
        attachDepth(snapshotDepth, stencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("snapshot");
    }

    /** An RGBA16F texture, as the bloom pyramid uses. */
    private static void hdrTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    /** Makes {@code texture} the framebuffer's only colour attachment. */
    private static void attachColor(int fbo, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // The "bloom" label is used for every target attached here, not just the pyramid.
        check("bloom");
    }

    private static void colorTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }

    private void snapshot(int mainDepth) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // a depth kept earlier at this size is used instead of the live one
        boolean keptDepth = depthKept && keptWidth == width && keptHeight == height;
        // A kept depth is used only at the current size, and only once. It is dropped after every
        // snapshot.
        copyDepth(keptDepth ? this.keptDepth : mainDepth, width, height);
        depthKept = false;
    }

    /** Drops a kept depth so the next snapshot copies the live one. */
    public void forgetKeptDepth() {
        depthKept = false;
    }

    /**
     * Copies the main target's current depth so the next render uses it
     * instead of the depth at that time. Does nothing before the first render
     * or without the {@code depth_copy} program.
     */
    public void keepSceneDepth() {
        final var main = Minecraft.m_91087_().m_91385_();
        int mainDepth = main.m_83980_();
        // vao == 0 means no render has created the shared targets yet.
        if (mainDepth <= 0 || vao == 0 || program("depth_copy") == null) return;
        GlState saved = GlState.capture();
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (keptDepthFbo == 0) {
                keptDepthFbo = GL30.glGenFramebuffers();
                keptDepth = GL11.glGenTextures();
            }
            // The kept texture is always 32-bit float depth, whatever the main format, which is
            // why it is copied by drawing, not blitted.
            if (keptWidth != main.f_83915_ || keptHeight != main.f_83916_) {
                keptWidth = main.f_83915_;
                keptHeight = main.f_83916_;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, keptDepth);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, keptWidth, keptHeight,
                        0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, keptDepthFbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D, keptDepth, 0);
                GL11.glDrawBuffer(GL11.GL_NONE);
                GL11.glReadBuffer(GL11.GL_NONE);
                check("kept depth");
            }
            // copyDepth writes into the bound draw framebuffer, so the kept one is bound first.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keptDepthFbo);
            copyDepth(mainDepth, keptWidth, keptHeight);
            depthKept = true;
        } catch (RuntimeException error) {
            log().error("{} could not keep the scene's depth", namespace, error);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            saved.restore();
        }
    }

    /**
     * Copies depth into the bound draw framebuffer by drawing with the
     * {@code depth_copy} program, or with a plain depth blit when that
     * program is missing.
     */
    private void copyDepth(int mainDepth, int width, int height) {
        ShaderProgram program = program("depth_copy");
        if (program == null) {
            // The fallback blit copies from whatever read framebuffer is bound. In snapshot() that
            // is the main target.
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            return;
        }
        // The depth test is enabled with ALWAYS so every fragment's depth is written unchanged.
        // The caller's depth function is put back afterwards.
        int priorDepthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        GL11.glViewport(0, 0, width, height);
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);
        GL20.glUseProgram(program.id);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
        // The sampler forces nearest filtering with comparison off, whatever the depth texture's
        // own parameters are.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(program.location("DepthSampler"), 1);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL33.glBindSampler(1, 0);
        GL11.glDepthFunc(priorDepthFunction);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    private static boolean isDepthStencil(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    /**
     * Attaches {@code texture} as depth-stencil or as depth only, clearing the
     * other attachment point.
     */
    private static void attachDepth(int texture, boolean stencil) {
        if (stencil) {
            // The other attachment point is cleared first, so a format switch never leaves both
            // depth attachments set.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, texture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, texture, 0);
        }
    }

    private static void check(java.lang.String label) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + label + " framebuffer: " + status);
        }
    }

    private static void set1i(int location, int value) {
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    private void setMatrix(int location, Matrix4f value) {
        if (location >= 0) {
            matrixBuffer.clear();
            value.get(matrixBuffer);
            GL20.glUniformMatrix4fv(location, false, matrixBuffer);
        }
    }

    /**
     * Feeds a pass's setup onto the program being drawn. Textures take units
     * 6 to 15; samplers the program does not declare are skipped.
     */
    private final class Binder implements Uniforms {
        private static final int FIRST_TEXTURE_UNIT = 6;

        private ShaderProgram program;
        private int nextUnit;

        @Override
        public void texture(java.lang.String sampler, java.lang.String path) {
            int location = program.location(sampler);
            // Units stop at 15. Any further textures in a pass are silently skipped.
            if (location < 0 || nextUnit >= 16) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                    FxTextures.get(FxTextures.qualify(namespace, path)));
            // no sampler object, so the texture's own parameters apply
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void glTexture(java.lang.String sampler, int texture) {
            int location = program.location(sampler);
            // A zero texture is skipped, so kept() before any keep, or an OlderSampler of 0, binds
            // nothing.
            if (location < 0 || nextUnit >= 16 || texture == 0) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void kept(java.lang.String sampler) {
            glTexture(sampler, keepTex);
        }

        @Override
        public void tape(java.lang.String sampler, float secondsAgo) {
            // Before any frame has been recorded, the tape falls back to the current snapshot.
            glTexture(sampler, tapeFbo != 0 && tapeCount > 0
                    ? tapeTex[tapeFrame(secondsAgo)] : snapshotColor);
        }

        @Override
        public void f1(java.lang.String name, float x) {
            int l = program.location(name);
            if (l >= 0) GL20.glUniform1f(l, x);
        }

        @Override
        public void f2(java.lang.String name, float x, float y) {
            int l = program.location(name);
            if (l >= 0) GL20.glUniform2f(l, x, y);
        }

        @Override
        public void f3(java.lang.String name, float x, float y, float z) {
            int l = program.location(name);
            if (l >= 0) GL20.glUniform3f(l, x, y, z);
        }

        @Override
        public void f4(java.lang.String name, float x, float y, float z, float w) {
            int l = program.location(name);
            if (l >= 0) GL20.glUniform4f(l, x, y, z, w);
        }

        @Override
        public void vec4s(java.lang.String name, float[] values) {
            // an array uniform is looked up by its first element, falling
            // back to the bare name
            int l = program.location(name + "[0]");
            if (l < 0) l = program.location(name);
            if (l >= 0) GL20.glUniform4fv(l, values);
        }
    }

    /** The GL state the renderer changes, captured so it can be put back. */
    public record GlState(
            int drawFbo, int readFbo, int program, int vao, int activeTexture,
            int[] textures, int[] samplers, int[] viewport,
            boolean depthTest, boolean blend, boolean cull, boolean scissor,
            boolean depthMask, boolean[] colorMask
    ) {
        static final int UNITS = 16;

        public static GlState capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] textures = new int[UNITS];
            int[] samplers = new int[UNITS];
            // All 16 units are saved because passes bind up to unit 15.
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                // sampler objects are saved too, since the passes rebind them
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            // The loop changes the active unit, so the caller's active unit is restored.
            GL13.glActiveTexture(activeTexture);
            ByteBuffer colorMask = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            return new GlState(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    activeTexture,
                    textures,
                    samplers,
                    new int[] {viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    new boolean[] {
                            colorMask.get(0) != 0, colorMask.get(1) != 0,
                            colorMask.get(2) != 0, colorMask.get(3) != 0
                    }
            );
        }

        public void restore() {
            toggle(GL11.GL_DEPTH_TEST, depthTest);
            toggle(GL11.GL_BLEND, blend);
            toggle(GL11.GL_CULL_FACE, cull);
            toggle(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            // Textures and samplers are restored per unit before the active unit, which is set
            // last.
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                GL33.glBindSampler(i, samplers[i]);
            }
            GL13.glActiveTexture(activeTexture);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        private static void toggle(int capability, boolean enabled) {
            if (enabled) GL11.glEnable(capability);
            else GL11.glDisable(capability);
        }
    }
}
