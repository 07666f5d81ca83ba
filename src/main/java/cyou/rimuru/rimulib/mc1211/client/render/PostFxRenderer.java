package cyou.rimuru.rimulib.mc1211.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import cyou.rimuru.rimulib.mc1211.ModLog;
import cyou.rimuru.rimulib.mc1211.RimuMod;
import cyou.rimuru.rimulib.mc1211.Rimulib;
import cyou.rimuru.rimulib.mc1211.client.bulwark.BulwarkView;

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
 * Per-mod post-processing. Owns the framebuffers, textures and VAO behind one
 * namespace's spell screen effects.
 */
public final class PostFxRenderer {

    private final String namespace;
    private final Map<String, String> qualified = new HashMap<>();
    private final Map<String, ShaderProgram> programs = new HashMap<>();
    /** Qualified names whose earlier build failed, so we never retry a broken shader. */
    private final Set<String> broken = new HashSet<>();

    private static final int BLOOM_LEVELS = 5;
    /** Pixel count the effect shaders render at, scaled by the dynamic budget. */
    private static final double PIXEL_BUDGET = 2_300_000d;
    private final int[] framebuffers = new int[2];
    private final int[] textures = new int[2];
    private final int[] bloomDownFbo = new int[BLOOM_LEVELS];
    private final int[] bloomDownTex = new int[BLOOM_LEVELS];
    private final int[] bloomUpFbo = new int[BLOOM_LEVELS];
    private final int[] bloomUpTex = new int[BLOOM_LEVELS];
    private final int[][] bloomSize = new int[BLOOM_LEVELS][2];
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private final Binder binder = new Binder();

    // -- Rewind tape: a ring of colour frames captured while the tape is on --
    private static final int TAPE_FRAMES = 64;
    private static final long TAPE_STEP_NS = 33_000_000L; // ~30fps capture
    private final int[] tapeTex = new int[TAPE_FRAMES];
    private final long[] tapeAt = new long[TAPE_FRAMES];
    private int tapeFbo;
    private int tapeW, tapeH;
    private int tapeHead;
    private int tapeCount;
    private long tapeLast;
    private int tapeIdle;

    // -- Game state the present pass reconstructs depth from -----------------
    private int mainFramebuffer;   // the vanilla target we read from
    private int snapshotFramebuffer;
    private int snapshotColor;     // scene colour copy, for post passes
    private int snapshotDepth;     // scene depth copy, for depth reconstruction
    private int depthSampler;      // nearest sampler so the depth copy stays exact

    // -- Scene depth kept across the frame -----------------------------------
    private int keptDepthFbo;
    private int keptDepth;
    private int keptWidth, keptHeight;
    private boolean depthKept;

    /** Full-screen triangle. */
    private int vao;
    private int width, height;

    /** Width/height the effect shaders run at; may sit below screen size. */
    private int fxWidth, fxHeight;
    /** Scene at fxWidth, blitted from the full-res snapshot once per frame. */
    private int sceneLowFbo, sceneLowTex;
    /** Depth layout the targets were created for. */
    private int depthFormat;

    // -- Freeze frame ---------------------------------------------------------
    private int holdFbo, holdTex;
    private int keepFbo, keepTex;
    private int keepW, keepH;
    private boolean holding;

    /** Game time in seconds, so shaders animate without importing the clock. */
    private float gameTime;
    private boolean diagnosed;

    /** Tiny scratch targets a shader is pre-run onto, so a spell's first
        real use never eats its shader compiles mid-cast. */
    private int warmVao;
    private final int[] warmFbo = new int[2];
    private final int[] warmTex = new int[2];

    /** Fraction of full post-processing quality this frame can afford. Steps
        down when the GPU is slow and creeps back as it recovers. A plain
        field: the render thread is the only one that reads or writes it. */
    private double dynamic = 1d;
    /** The last fraction actually acted on, so a level change is logged once
        instead of every frame it is held. */
    private double lastStep = 1d;

    /** Last effect pass GPU time in ms, sampled occasionally so the log shows
        why quality was reduced without stalling the pipeline every frame. */
    private double gpuMs;
    private long gpuStart;
    private int gpuFrame;
    private int gpuSamples;
    private boolean timing;
    /** RIMULIB_PASS_TIMING (or the legacy AINZ_PASS_TIMING) times EVERY
        effect pass with a GPU sync and averages the cost by pass name, so the
        slow effect is named in the log instead of guessed at. */
    private static final boolean PASS_TIMING = System.getenv("RIMULIB_PASS_TIMING") != null
            || System.getenv("AINZ_PASS_TIMING") != null;
    /** Passes already drawn this session, so their first-draw cost is logged
        once; the first draw of an effect shader is what stutters in play. */
    private final Set<String> drawn = new HashSet<>();
    private final Map<String, double[]> passMs = new LinkedHashMap<>();
    private long passLog;
    private long lastFrame;
    private double frameMsSum;
    private double frameMsMax;
    private int frameCount;

    // -- Sync-step hold: a one-frame-exposure snapshot ------------------------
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
        return Rimulib.mod(namespace).map(RimuMod::log).orElse(Rimulib.log());
    }

    /**
     * Apply the post-passes over the scene and composite onto the main target.
     *
     * @param passes  enabled passes in order; empty skips straight to present
     * @param screen  scalar screen effects for this mod
     * @param view    the view matrix of the frame being rendered
     * @param time    game time in seconds
     */
    public void render(List<PostPass> passes, ScreenFx screen, Matrix4f projection, Matrix4f view, float time) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        int mainColor = main.getColorTextureId();
        int mainDepth = main.getDepthTextureId();
        if (mainColor <= 0 || mainDepth <= 0) return;
        RenderSystem.assertOnRenderThread();
        gameTime = time;

        GlState saved = GlState.capture();
        try {
            long nowNs = System.nanoTime();

            // The capture sync step may be holding this frame: re-present the
            // held snapshot instead of running anything.
            boolean stepping = screen.stepFps > 0.5f && stepHeld && width == main.width && height == main.height;
            // stepAt plus one step period is how long the held frame stays up. For example,
            // stepFps 12 holds each snapshot for about 83 ms before a new frame is rendered.
            if (stepping && nowNs - stepAt < (long) (1_000_000_000d / screen.stepFps)) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, mainColor, 0);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, stepFbo);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                return;
            }
            // Budget pacing only runs while the sync step is off. Held frames would otherwise feed
            // it timings of frames that never rendered.
            if (screen.stepFps <= 0.5f) {
                pace(!passes.isEmpty(), screen.priority);
            }
            // Quality steps in 1/16 notches: a fraction that wanders every
            // frame would reallocate the fx targets on every change.
            double step = Math.ceil(dynamic * 16) / 16;
            if (step != lastStep) {
                lastStep = step;
                log().info("Spell FX budget {}%", Math.round(step * 100));
            }
            double budget = PIXEL_BUDGET * step;
            // The shaders run at a square-root scale, so that width times height lands on the
            // pixel budget. For example, at 3840x2160 (8,294,400 px) with the full budget, scale =
            // sqrt(2.3M / 8.29M) ≈ 0.527, which gives fx targets of about 2023x1138. Screens
            // already under the budget keep scale 1.
            double scale = Math.min(1d, Math.sqrt(budget / Math.max(1d, (double) main.width * main.height)));
            // The fx size is never below 2x2, so a tiny window or a very low budget still gets
            // valid targets.
            ensureTargets(main.width, main.height,
                    Math.max(2, (int) (main.width * scale)),
                    Math.max(2, (int) (main.height * scale)),
                    mainColor, mainDepth);
            boolean upscaled = fxWidth != width || fxHeight != height;

            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            snapshot(mainDepth);
            if (!diagnosed) {
                diagnosed = true;
                diagnose(mainColor, mainDepth);
            }

            beginTimer(!passes.isEmpty());

            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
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

            // source and target ping-pong. After each pass, source is the texture just written,
            // and framebuffers[1 - target] is the framebuffer holding it.
            int source = snapshotColor;
            // target starts at 0 because source begins as the snapshot, which is not one of the
            // ping-pong textures.
            int target = 0;

            // Freeze: with the hold flag up and a held frame to re-present,
            // every pass is skipped and the held frame feeds the composite
            // instead.
            boolean frozen = screen.freeze > 0.5f && holding;
            if (frozen) {
                source = holdTex;
                // Clearing the pass list also keeps the ward mask from being appended and the
                // timers from treating the frame as busy.
                passes = List.of();
            }

            // When this mod's wards mask effects, append the ward mask pass,
            // which gets the untouched scene to restore inside the wards.
            if (!passes.isEmpty() && BulwarkView.masks(namespace)) {
                List<PostPass> augmented = new ArrayList<>(passes);
                int scene = snapshotColor;
                // The scene texture id is captured in a local variable, so the lambda binds this
                // frame's snapshot.
                augmented.add(new PostPass("rimulib:ward_mask", u -> u.glTexture("SceneSampler", scene)));
                passes = augmented;
            }

            if (PASS_TIMING) timeFrame(nowNs);
            for (PostPass pass : passes) {
                ShaderProgram program = program(pass.program());
                // A pass whose shader failed to build is skipped without swapping ping-pong. The
                // next pass then reads the same source.
                if (program == null) continue;
                // The first draw of an effect shader is timed once,
                // unconditionally, so a first-cast stutter is explained in the log.
                boolean firstDraw = drawn.add(pass.program());
                long passStart = 0;
                if (PASS_TIMING || firstDraw) {
                    // glFinish drains earlier GPU work, so the timing that follows counts only
                    // this pass.
                    GL11.glFinish();
                    passStart = System.nanoTime();
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[target]);
                bind(program, source, invProjection, invView, viewProjection);
                pass.setup().accept(binder);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                if (firstDraw) {
                    GL11.glFinish();
                    log().info("First draw of spell shader {}: {} ms", pass.program(), (System.nanoTime() - passStart) / 1_000_000L);
                }
                if (PASS_TIMING) {
                    GL11.glFinish();
                    // acc holds [total ms, draw count, worst ms] for each pass name. timeFrame
                    // averages it as acc[0]/acc[1].
                    double[] acc = passMs.computeIfAbsent(pass.program(), k -> new double[3]);
                    double ms = (System.nanoTime() - passStart) / 1_000_000d;
                    acc[0] += ms;
                    acc[1]++;
                    acc[2] = Math.max(acc[2], ms);
                }
                source = textures[target];
                target = 1 - target;
            }

            // Record: keep the finished frame before bloom and composite run.
            if (screen.keep > 0.5f && !frozen) {
                if (keepFbo == 0) {
                    keepFbo = GL30.glGenFramebuffers();
                    keepTex = GL11.glGenTextures();
                }
                // The keep texture is reallocated only when the fx size changes. The unpack buffer
                // is cleared around it so the data=0 upload does not read from a bound buffer.
                if (keepW != fxWidth || keepH != fxHeight) {
                    int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                    colorTexture(keepTex, fxWidth, fxHeight);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                    attachColor(keepFbo, keepTex);
                    keepW = fxWidth;
                    keepH = fxHeight;
                }
                // When no pass ran, source is still the full-resolution snapshot. The blit reads
                // it at width x height and scales it down to fx size. A pass output is already at
                // fx size.
                boolean zeroPassed = source == snapshotColor;
                // framebuffers[1 - target] is the framebuffer that owns the current source
                // texture, because target was flipped after the last draw.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, zeroPassed ? snapshotFramebuffer : framebuffers[1 - target]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keepFbo);
                GL30.glBlitFramebuffer(0, 0, zeroPassed ? width : fxWidth, zeroPassed ? height : fxHeight,
                        0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // Freeze capture: latch the most recent fully-effected frame, once.
            // Later frames re-present it.
            if (screen.freeze > 0.5f && !holding) {
                boolean zeroPassed = source == snapshotColor;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, zeroPassed ? snapshotFramebuffer : framebuffers[1 - target]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                GL30.glBlitFramebuffer(0, 0, zeroPassed ? width : fxWidth, zeroPassed ? height : fxHeight,
                        0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                holding = true;
            } else if (screen.freeze <= 0.5f && screen.afterimage <= 0.001f) {
                holding = false;
            }

            // Bloom over the most recent scene.
            int bloomColor = 0;
            // Bloom is skipped while frozen because the held frame already contains its effects.
            if (screen.bloom > 0.001f && !frozen) {
                bloomColor = bloom(source, screen, invProjection, invView, viewProjection);
            }

            // When the effects ran below screen size, give composite the scene
            // at that reduced size too.
            if (upscaled) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneLowFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, fxWidth, fxHeight,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // Composite onto the real scene and present.
            ShaderProgram composite = program("composite");

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
            GL11.glViewport(0, 0, width, height);
            if (composite != null) {
                bind(composite, source, invProjection, invView, viewProjection);
                bindAux(bloomColor);
                binder.glTexture("SceneSampler", snapshotColor);
                bindUnit(3, sceneLowTex, "SceneLowSampler");
                // The smallest bloom down level serves as the exposure input. When bloom did not
                // run, 0 is bound, and AutoExposure is 0 to match.
                bindUnit(4, bloomColor != 0 ? bloomDownTex[BLOOM_LEVELS - 1] : 0, "ExposureSampler");
                bindUnit(5, holdTex, "HoldSampler");
                binder.f1("AutoExposure", bloomColor != 0 ? 1f : 0f);
                // Upscaled fades out as the synthetic factor reaches 1, and is always 0 while
                // frozen.
                binder.f1("Upscaled", upscaled && !frozen ? 1f - Math.min(1f, screen.synthetic) : 0f);
                binder.f4("Grade", screen.contrast, screen.grain, holding && !frozen ? screen.afterimage : 0f,
                        screen.keepHot);
                binder.f2("OutSize", width, height);
                binder.f1("Bloom", bloomColor != 0 ? screen.bloom : 0f);
                binder.f4("Impact", screen.impact, screen.impactMode, screen.impactX, screen.impactY);
                binder.f1("Shake", screen.shake);
                binder.f1("Aberration", screen.aberration);
                binder.f1("Desaturate", screen.desaturate);
                binder.f1("ZoomBlur", screen.zoomBlur);
                binder.f4("Flash", screen.flashR, screen.flashG, screen.flashB, screen.flash);
                binder.f4("Vignette", screen.vignetteR, screen.vignetteG, screen.vignetteB, screen.vignette);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (source != snapshotColor) {
                // No composite program: copy the last pass's output across.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffers[1 - target]);
                GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, width, height,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }
            // endTimer only acts if beginTimer chose this frame. The measured span covers passes,
            // bloom and composite.
            endTimer(!passes.isEmpty());

            // -- Rewind tape -------------------------------------------------
            tape(screen, nowNs, invProjection, invView, viewProjection);

            // -- Sync-step hold: latch the finished frame for re-presentation --
            if (screen.stepFps > 0.5f) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, stepFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                stepHeld = true;
                stepAt = nowNs;
            } else {
                // Clearing stepHeld when stepping turns off means a later re-enable cannot
                // re-present a stale frame.
                stepHeld = false;
            }
        } catch (RuntimeException exception) {
            log().error("{} post-processing failed", namespace, exception);
            EffectProblems.report(namespace, "the effects renderer", String.valueOf(exception));
        } finally {
            saved.restore();
        }
    }

    /** Capture and playback for the rewind pass. */
    private void tape(ScreenFx screen, long nowNs, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        if (screen.tape < 0.5f) {
            // Hold the ring for a while, but free its GPU memory after a
            // long idle stretch.
            if (tapeFbo != 0 && ++tapeIdle > 600) releaseTape();
            return;
        }
        tapeIdle = 0;
        // The tape records at quarter resolution, keeping 64 frames cheap. For example, 1920x1080
        // is stored as 480x270.
        int targetW = Math.max(2, width / 4);
        int targetH = Math.max(2, height / 4);
        // Any size change drops the whole ring, because older frames at another size cannot be
        // blended with new ones.
        if (tapeFbo == 0 || tapeW != targetW || tapeH != targetH) {
            releaseTape();
            tapeFbo = GL30.glGenFramebuffers();
            int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            for (int i = 0; i < TAPE_FRAMES; i++) {
                tapeTex[i] = GL11.glGenTextures();
                colorTexture(tapeTex[i], targetW, targetH);
            }
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            tapeW = targetW;
            tapeH = targetH;
            tapeHead = 0;
            tapeCount = 0;
        }

        // A negative rewind means record. Zero or more means play back that many seconds behind
        // the newest capture. Playback needs at least one frame.
        if (screen.rewind >= 0f && tapeCount > 0) {
            // Playback: both styles seek by seconds behind the newest frame.
            boolean yog = screen.tapeStyle > 0.5f;
            ShaderProgram program = program(yog ? "yog_replay" : "ton_rewind");
            if (program == null) return;
            int frame = tapeFrame(screen.rewind);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
            GL11.glViewport(0, 0, width, height);
            bind(program, tapeTex[frame], invProjection, invView, viewProjection);
            float blend = 0f;
            if (yog) {
                // older is the slot captured just before frame in ring order.
                int older = (frame - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                // Interpolate between the two captures straddling the cursor,
                // so the scrub renders continuously whatever the tape fps is.
                int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                long wanted = tapeAt[newest] - (long) (screen.rewind * 1_000_000_000d);
                long span = tapeAt[frame] - tapeAt[older];
                // tapeHead is the oldest slot once the ring is full. Its predecessor is the newest
                // frame, so no blend is made across that wrap. A zero or negative span also falls
                // back to the single frame.
                if (span > 0 && frame != (tapeHead - tapeCount + TAPE_FRAMES) % TAPE_FRAMES) {
                    // blend is 0 at frame's capture time and reaches 1 at older's. For example,
                    // captures at 100 ms and 67 ms with the cursor at 80 ms give (100 - 80) / 33 ≈
                    // 0.61.
                    blend = Mth.clamp((float) (tapeAt[frame] - wanted) / span, 0f, 1f);
                    binder.glTexture("OlderSampler", tapeTex[older]);
                } else {
                    binder.glTexture("OlderSampler", tapeTex[frame]);
                }
            }
            binder.f4("R0", gameTime, screen.rewindTear, screen.rewind, blend);
            binder.f2("OutSize", width, height);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            return;
        }

        // Recording: take a colour frame at the tape fps.
        long interval = screen.tapeHz > 0.5f ? (long) (1_000_000_000d / screen.tapeHz) : TAPE_STEP_NS;
        if (nowNs - tapeLast < interval) return;
        tapeLast = nowNs;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tapeFbo);
        // One framebuffer is shared by all tape slots, so the slot texture is re-attached before
        // each capture.
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tapeTex[tapeHead], 0);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, tapeW, tapeH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        tapeAt[tapeHead] = nowNs;
        tapeHead = (tapeHead + 1) % TAPE_FRAMES;
        // tapeCount saturates at 64. After that, each capture overwrites the oldest slot.
        tapeCount = Math.min(tapeCount + 1, TAPE_FRAMES);
    }

    /** Ring index of the frame closest to seconds-before-newest ago. */
    private int tapeFrame(float secondsAgo) {
        // tapeHead points at the next slot to write, so the newest frame is one slot behind it.
        int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
        long wanted = tapeAt[newest] - (long) (secondsAgo * 1_000_000_000d);
        int best = newest;
        // The walk goes from newest toward older captures and stops at the first one taken before
        // the wanted time. The result is the oldest capture at or after that time. If the request
        // reaches past the ring, it is the oldest frame recorded.
        for (int i = 0; i < tapeCount; i++) {
            int index = (newest - i + TAPE_FRAMES) % TAPE_FRAMES;
            if (tapeAt[index] < wanted) break;
            best = index;
        }
        return best;
    }

    private void releaseTape() {
        if (tapeFbo == 0) return;
        GL30.glDeleteFramebuffers(tapeFbo);
        for (int i = 0; i < TAPE_FRAMES; i++) {
            GL11.glDeleteTextures(tapeTex[i]);
            tapeTex[i] = 0;
        }
        tapeFbo = 0;
        tapeCount = 0;
    }

    /**
     * Steer the post-processing budget by what the last sampled frame cost
     * the GPU. The target frame time and the floor both rise with the play's
     * priority; the budget drops straight to what the target allows and
     * climbs back a third of the way per sample, so it converges instead of
     * ringing. With no passes it recovers gradually toward full quality.
     */
    private void pace(boolean hadPasses, float priority) {
        // With priority 0 the target is 16 ms and the floor is 25%. Each priority unit adds 4 ms
        // and 5%.
        double frameTarget = 16d + priority * 4d;
        double floor = 0.25d + priority * 0.05d;
        if (!hadPasses) {
            // With no passes there is nothing to measure, so the budget regrows 5% per frame. From
            // 0.5 it reaches full in about 15 frames.
            dynamic = Math.min(1d, dynamic * 1.05d);
            return;
        }
        // The floor is applied before measuring, so a priority rise takes effect at once.
        dynamic = Math.max(dynamic, floor);
        // gpuMs is only set on sync-timed frames and is cleared after use, so most frames leave
        // the budget unchanged.
        if (gpuMs <= 0d) return;
        // want scales the budget by target over measured time. For example, dynamic 1 at 32 ms
        // against 16 ms gives 0.5.
        double want = Mth.clamp(dynamic * frameTarget / gpuMs, floor, 1d);
        // A drop is taken in full, while recovery covers a third of the gap per sample. For
        // example, from 0.5 toward 1 the next value is 0.665.
        dynamic = Mth.clamp(want < dynamic ? want : dynamic + (want - dynamic) * 0.33d, floor, 1d);
        gpuSamples++;
        // The log line comes every sixth measured sample, which is about one per 48 busy frames.
        if (gpuSamples % 6 == 0) {
            log().info("Spell FX gpu {} ms at {}% budget", Math.round(gpuMs * 10) / 10d, Math.round(dynamic * 100));
        }
        gpuMs = 0d;
    }

    /** Per-frame wall time and per-pass GPU cost, aggregated so the once-a-
        couple-seconds summary shows where the milliseconds go by effect. */
    private void timeFrame(long now) {
        // The first call only records a timestamp, so the average covers intervals between frames.
        if (lastFrame != 0L) {
            double ms = (now - lastFrame) / 1_000_000d;
            frameMsSum += ms;
            frameMsMax = Math.max(frameMsMax, ms);
            frameCount++;
        }
        lastFrame = now;
        // About every two seconds the accumulated numbers are printed and reset. passMs is a
        // LinkedHashMap, so passes print in first-seen order.
        if (now - passLog > 2_000_000_000L && frameCount > 0) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                    "Pass timing: frame avg %.1f ms max %.1f ms at %dx%d;",
                    frameMsSum / frameCount, frameMsMax, fxWidth, fxHeight));
            passMs.forEach((name, acc) -> line.append(String.format(Locale.ROOT,
                    " %s %.1f/%.1f ms", name, acc[0] / Math.max(acc[1], 1d), acc[2])));
            log().info(line.toString());
            passMs.clear();
            frameMsSum = 0d;
            frameMsMax = 0d;
            frameCount = 0;
            passLog = now;
        }
    }

    // -- GPU timing -----------------------------------------------------------
    //
    // One busy frame in eight is sync-timed, so the budget is steered by a
    // recent measurement.

    private void beginTimer(boolean active) {
        // Only every eighth busy frame is sync-timed, because glFinish stalls the CPU on the GPU.
        timing = active && ++gpuFrame % 8 == 0;
        if (timing) {
            GL11.glFinish();
            gpuStart = System.nanoTime();
        }
    }

    private void endTimer(boolean active) {
        if (!timing) return;
        GL11.glFinish();
        gpuMs = (System.nanoTime() - gpuStart) / 1_000_000d;
        timing = false;
    }

    /**
     * Progressive bloom: prefilter-and-downsample through the mip chain, then
     * upsample back level by level, so energy spreads far without the cost of
     * a large full-resolution blur.
     *
     * @return the upsampled level 0 texture, or 0 if a bloom shader is missing
     */
    private int bloom(int source, ScreenFx screen, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection) {
        ShaderProgram down = program("bloom_down");
        ShaderProgram up = program("bloom_up");
        // Both shaders are needed. If either is missing, bloom returns 0 and composite disables
        // bloom and auto exposure.
        if (down == null || up == null) return 0;

        int input = source;
        int inputW = source == snapshotColor ? width : fxWidth;
        int inputH = source == snapshotColor ? height : fxHeight;

        // Each down level halves the previous one. For example, a 1920-wide fx gives 960, 480,
        // 240, 120 and 60.
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbo[level]);
            GL11.glViewport(0, 0, bloomSize[level][0], bloomSize[level][1]);
            bind(down, input, invProjection, invView, viewProjection);
            // The down shader also gets the raw scene on the aux unit, next to the input it
            // reduces.
            bindAux(snapshotColor);
            // TexelSize describes the input being sampled, not the level being written.
            binder.f2("TexelSize", 1f / inputW, 1f / inputH);
            binder.f1("Prefilter", level == 0 ? 1f : 0f);
            binder.f1("Synthetic", screen.synthetic);
            // The pass output's alpha is only a mask once a pass has run.
            binder.f1("MaskAlpha", source != snapshotColor ? 1f : 0f);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomDownTex[level];
            inputW = bloomSize[level][0];
            inputH = bloomSize[level][1];
        }

        // Upsample back toward level 0, combining with each downsampled level.
        for (int level = BLOOM_LEVELS - 2; level >= 0; level--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbo[level]);
            GL11.glViewport(0, 0, bloomSize[level][0], bloomSize[level][1]);
            bind(up, input, invProjection, invView, viewProjection);
            bindAux(bloomDownTex[level]);
            binder.f2("TexelSize", 1f / inputW, 1f / inputH);
            // The radius is clamped to at least 1.
            binder.f1("Radius", Math.max(1f, screen.bloomRadius));
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            input = bloomUpTex[level];
            inputW = bloomSize[level][0];
            inputH = bloomSize[level][1];
        }
        return input;
    }

    /**
     * The texture is bound on its own unit, and then unit 0 is made active again. Later binds to
     * unit 0 rely on that.
     */
    private void bindUnit(int unit, int texture, String sampler) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // binder.program must already be set by bind. Samplers the shader lacks are skipped.
        int slot = binder.program.location(sampler);
        if (slot >= 0) GL20.glUniform1i(slot, unit);
    }

    /** Secondary input on unit 2 that some passes sample. */
    private void bindAux(int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int slot = binder.program.location("AuxSampler");
        if (slot >= 0) GL20.glUniform1i(slot, 2);
    }

    /**
     * One-shot read-back at the first rendered frame: a depth difference
     * between the main target and the snapshot is the copy bug, reported once.
     */
    private void diagnose(int mainColor, int mainDepth) {
        FloatBuffer sample = BufferUtils.createFloatBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        // One pixel at the horizontal centre, a third of the way up, is compared between main's
        // depth and the snapshot's.
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, sample);
        float mainDepthSample = sample.get(0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
        sample.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, sample);
        float snapshotDepthSample = sample.get(0);
        sample.clear();
        // This read still targets the snapshot framebuffer, so the logged colour is the snapshot's
        // colour at that pixel.
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, sample);
        log().info("Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} snapshotColor=[{}, {}, {}] glError=0x{}",
                width, height, fxWidth, fxHeight, Integer.toHexString(depthFormat),
                mainDepthSample, snapshotDepthSample,
                sample.get(0), sample.get(1), sample.get(2), Integer.toHexString(GL11.glGetError()));

        // The 1e-3 tolerance allows for format rounding between the two depth layouts.
        if (Math.abs(mainDepthSample - snapshotDepthSample) > 1.0e-3f) {
            EffectProblems.report(namespace, "the depth copy",
                    "main " + mainDepthSample + " copy " + snapshotDepthSample);
        }
    }

    /**
     * Build a shader and draw it once into tiny scratch targets, so a spell's
     * first real use does not pay the compile and first-draw cost. Returns
     * false when the program cannot be built.
     */
    public boolean warm(String bareName) {
        GlState saved = GlState.capture();
        try {
            ShaderProgram program = program(bareName);
            if (program == null) return false;
            // Warm targets are created once, at 1x1. One is RGBA16F and one is RGBA8, so the
            // shader is drawn against both target formats that passes write.
            if (warmVao == 0) {
                warmVao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    warmFbo[i] = GL30.glGenFramebuffers();
                    warmTex[i] = GL11.glGenTextures();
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
            // No uniforms are set. The draw only forces the driver to finish building the program.
            GL20.glUseProgram(program.id);
            for (int fbo : warmFbo) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // glFinish makes the compile and draw cost land here rather than at first use.
            GL11.glFinish();
            return true;
        } finally {
            saved.restore();
        }
    }

    public void clearPrograms() {
        // Closing every program and clearing broken and drawn lets the next use rebuild shaders
        // and time their first draws again.
        programs.values().forEach(ShaderProgram::close);
        programs.clear();
        qualified.clear();
        broken.clear();
        drawn.clear();
    }

    /** A failed build is logged once and remembered, not retried every frame. */
    private ShaderProgram program(String bareName) {
        // Bare names are qualified by namespace, and the result is cached per bare name.
        String key = qualified.computeIfAbsent(bareName, b -> ShaderProgram.qualify(namespace, b));
        ShaderProgram program = programs.get(key);
        // A key listed in broken returns null without another attempt.
        if (program != null || broken.contains(key)) return program;
        try {
            long compileStart = System.nanoTime();
            program = ShaderProgram.compile(key, ShaderProgram.readSource(key));
            programs.put(key, program);
            log().info("Compiled spell shader {} in {} ms", key, (System.nanoTime() - compileStart) / 1_000_000L);
        } catch (Exception exception) {
            // The failure is remembered, so later frames return null at once instead of
            // recompiling and logging again.
            broken.add(key);
            log().error("Could not build spell shader {}: {}", key, exception.getMessage());
            EffectProblems.report(namespace, "effect " + key, String.valueOf(exception.getMessage()));
        }
        return program;
    }

    private void bind(
            ShaderProgram program, int colorTexture, Matrix4f invProjection, Matrix4f invView, Matrix4f viewProjection
    ) {
        GL20.glUseProgram(program.id);
        binder.program = program;
        // Every bind resets texture units back to 6, so a pass's extra textures never pile up
        // across passes.
        binder.nextUnit = Binder.FIRST_TEXTURE_UNIT;
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        // Unit 1 always carries the snapshot depth, never main's live depth.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        set1i(program.location("DiffuseSampler"), 0);
        set1i(program.location("DepthSampler"), 1);

        setMatrix(program.location("InvProj"), invProjection);
        setMatrix(program.location("InvView"), invView);
        setMatrix(program.location("ViewProj"), viewProjection);
        binder.f2("OutSize", fxWidth, fxHeight);
        binder.f1("GTime", gameTime);

        // The current wards' centres, shapes and sizes, for shaders that
        // treat pixels inside a ward differently.
        int wardCount = BulwarkView.count();
        // WardCount is always set, even at zero, so a shader never loops over stale ward data.
        set1i(program.location("WardCount"), wardCount);
        if (wardCount > 0) {
            binder.vec4s("Wards", BulwarkView.centres());
            binder.vec4s("WardShape", BulwarkView.shapes());
            binder.vec4s("WardSize", BulwarkView.sizes());
        }
    }

    private void ensureTargets(int w, int h, int fxW, int fxH, int mainColor, int mainDepth) {
        // Unbind any pixel unpack buffer for our work, so texture allocations
        // with data=0 take the host-memory path instead of reading from a
        // stale buffer offset.
        int savedUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            // vao doubles as the "created" flag: every framebuffer and texture id below is
            // generated once, on the first call.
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
                depthSampler = GL33.glGenSamplers();
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL33.glSamplerParameteri(depthSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // No depth comparison: the copy samples raw depth values.
                GL33.glSamplerParameteri(depthSampler, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                sceneLowFbo = GL30.glGenFramebuffers();
                sceneLowTex = GL11.glGenTextures();
                holdFbo = GL30.glGenFramebuffers();
                holdTex = GL11.glGenTextures();
                for (int level = 0; level < BLOOM_LEVELS; level++) {
                    bloomDownFbo[level] = GL30.glGenFramebuffers();
                    bloomDownTex[level] = GL11.glGenTextures();
                    bloomUpFbo[level] = GL30.glGenFramebuffers();
                    bloomUpTex[level] = GL11.glGenTextures();
                }
            }

            // Reallocate on a depth-layout change too, so the snapshot depth
            // keeps matching main's.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
            int currentDepthFormat = GL11.glGetTexLevelParameteri(
                    GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            // A change to screen size, fx size or main's depth format reallocates every target.
            if (w != width || h != height || currentDepthFormat != depthFormat
                    || fxW != fxWidth || fxH != fxHeight) {
                width = w;
                height = h;
                fxWidth = fxW;
                fxHeight = fxH;
                depthFormat = currentDepthFormat;
                allocate();
            }

            // Wrap main's colour and depth textures in our own framebuffer.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, mainColor, 0);
            // Main's textures are re-attached every frame, because the vanilla target can swap
            // them, for example on resize.
            attachDepth(mainDepth, isDepthStencil(depthFormat));
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("main");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, savedUnpack);
        }
    }

    private void allocate() {
        // The ping-pong targets are RGBA8 at fx size.
        for (int i = 0; i < 2; i++) {
            colorTexture(textures[i], fxWidth, fxHeight);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffers[i]);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textures[i], 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("ping-pong");
        }
        for (int level = 0; level < BLOOM_LEVELS; level++) {
            // Bloom levels start at half the fx size and halve each time, with a minimum of 1
            // pixel per side.
            int lw = Math.max(1, fxWidth >> (level + 1));
            int lh = Math.max(1, fxHeight >> (level + 1));
            bloomSize[level][0] = lw;
            bloomSize[level][1] = lh;
            hdrTexture(bloomDownTex[level], lw, lh);
            attachColor(bloomDownFbo[level], bloomDownTex[level]);
            hdrTexture(bloomUpTex[level], lw, lh);
            attachColor(bloomUpFbo[level], bloomUpTex[level]);
        }
        colorTexture(sceneLowTex, fxWidth, fxHeight);
        attachColor(sceneLowFbo, sceneLowTex);
        colorTexture(holdTex, fxWidth, fxHeight);
        attachColor(holdFbo, holdTex);
        if (stepFbo == 0) {
            stepFbo = GL30.glGenFramebuffers();
            stepTex = GL11.glGenTextures();
        }
        // Full resolution: the capture step shows the frame as it really was.
        colorTexture(stepTex, width, height);
        attachColor(stepFbo, stepTex);
        // Reallocation discards the held and stepped frames, since their textures were just
        // replaced.
        stepHeld = false;
        holding = false;

        colorTexture(snapshotColor, width, height);
        boolean depthStencil = isDepthStencil(depthFormat);
        // Match main's depth layout; unknown formats fall back to 32-bit float depth.
        int matchedDepthFormat = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                    GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        int snapshotDepthFormat = matchedDepthFormat;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        if (depthStencil) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, snapshotDepthFormat, width, height, 0,
                    GL30.GL_DEPTH_STENCIL,
                    snapshotDepthFormat == GL30.GL_DEPTH32F_STENCIL8
                            ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, snapshotDepthFormat, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, snapshotColor, 0);
        attachDepth(snapshotDepth, depthStencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("snapshot");
    }

    /** HDR RGBA16F target. */
    private static void hdrTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    /**
     * The label is always "bloom", even for non-bloom targets, so an error names bloom whichever
     * framebuffer failed.
     */
    private static void attachColor(int framebuffer, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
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
        // Colour is blitted NEAREST at the same size, giving an exact copy.
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

        // When the scene's depth was kept at the current size, copy from OUR
        // buffer instead of main's, so later depth writes to main do not leak
        // into the snapshot.
        boolean useKept = depthKept && keptWidth == width && keptHeight == height;
        // copyDepth draws into the snapshot framebuffer, which is still bound for drawing.
        copyDepth(useKept ? keptDepth : mainDepth, width, height);
        // Kept depth serves a single snapshot. It has to be kept again before the next frame.
        depthKept = false;
    }

    /** Drops any kept depth, so the next snapshot copies main's depth. */
    public void forgetKeptDepth() {
        depthKept = false;
    }

    /**
     * Copy the main target's current depth into our own texture and flag it
     * for the next snapshot.
     */
    public void keepSceneDepth() {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        int mainDepth = main.getDepthTextureId();
        // vao == 0 means the targets have not been made yet. copyDepth would have no triangle VAO
        // to draw with.
        if (mainDepth <= 0 || vao == 0 || program("depth_copy") == null) return;

        GlState saved = GlState.capture();
        int savedUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
            if (keptDepthFbo == 0) {
                keptDepthFbo = GL30.glGenFramebuffers();
                keptDepth = GL11.glGenTextures();
            }
            if (keptWidth != main.width || keptHeight != main.height) {
                keptWidth = main.width;
                keptHeight = main.height;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, keptDepth);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                // The kept depth is always 32F, whatever main's format is. This works because the
                // copy writes depth through a shader, not a blit.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, keptWidth, keptHeight, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, keptDepthFbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, keptDepth, 0);
                // The framebuffer is depth only, so colour draw and read buffers are turned off to
                // keep it complete.
                GL11.glDrawBuffer(GL11.GL_NONE);
                GL11.glReadBuffer(GL11.GL_NONE);
                check("kept depth");
            }
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keptDepthFbo);
            copyDepth(mainDepth, keptWidth, keptHeight);
            depthKept = true;
        } catch (RuntimeException exception) {
            log().error("{} could not keep the scene's depth", namespace, exception);
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, savedUnpack);
            saved.restore();
        }
    }

    /** Depth copy by a full-screen pass into the bound draw framebuffer; a blit without the copy shader. */
    private void copyDepth(int sourceDepth, int copyWidth, int copyHeight) {
        ShaderProgram copy = program("depth_copy");
        // The blit fallback copies from the bound read framebuffer, and needs matching depth
        // formats on both sides.
        if (copy == null) {
            GL30.glBlitFramebuffer(0, 0, copyWidth, copyHeight, 0, 0, copyWidth, copyHeight, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            return;
        }

        int savedDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        GL11.glViewport(0, 0, copyWidth, copyHeight);
        // With colour writes off, depth test on and the function set to ALWAYS, every fragment's
        // shader depth is stored unconditionally.
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDepthMask(true);
        GL20.glUseProgram(copy.id);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, sourceDepth);
        // The nearest sampler on unit 1 overrides the texture's own filtering, so raw depth values
        // are copied exactly.
        GL33.glBindSampler(1, depthSampler);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        set1i(copy.location("DepthSampler"), 1);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        // The sampler is unbound again, so later passes that sample unit 1 use the texture's own
        // parameters.
        GL33.glBindSampler(1, 0);
        GL11.glDepthFunc(savedDepthFunc);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glColorMask(true, true, true, true);
    }

    private static boolean isDepthStencil(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    private static void attachDepth(int depthTexture, boolean depthStencil) {
        if (depthStencil) {
            // The other attachment point is cleared first, so a texture is never left attached
            // both as depth and as depth-stencil.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        }
    }

    private static void check(String label) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete " + label + " framebuffer: " + status);
        }
    }

    private static void set1i(int location, int value) {
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    private void setMatrix(int location, Matrix4f matrix) {
        if (location < 0) return;
        matrixBuffer.clear();
        matrix.get(matrixBuffer);
        GL20.glUniformMatrix4fv(location, false, matrixBuffer);
    }

    /** Sets a pass's uniforms, handing out texture units from the first free one up. */
    private final class Binder implements Uniforms {
        /**
         * Units 0 to 5 are fixed by bind and composite. Extra pass textures start at 6 and stop
         * before 16, the number of units GlState saves.
         */
        static final int FIRST_TEXTURE_UNIT = 6; // units 0 diffuse, 1 depth, 2 aux, 3 scene-low, 4 exposure, 5 hold
        ShaderProgram program;
        int nextUnit;

        @Override
        public void texture(String uniform, String location) {
            int slot = program.location(uniform);
            // Past unit 15 the request is dropped silently, and the shader samples whatever that
            // sampler last had.
            if (slot < 0 || nextUnit >= 16) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                    FxTextures.get(FxTextures.qualify(namespace, location)));
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(slot, unit);
        }

        @Override
        public void glTexture(String uniform, int textureId) {
            int slot = program.location(uniform);
            // Texture id 0 is ignored, so a missing texture leaves the sampler unset rather than
            // binding nothing.
            if (slot < 0 || nextUnit >= 16 || textureId == 0) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(slot, unit);
        }

        @Override
        public void kept(String uniform) {
            glTexture(uniform, keepTex);
        }

        @Override
        public void tape(String uniform, float secondsAgo) {
            boolean ready = tapeFbo != 0 && tapeCount > 0;
            // Before any frame is recorded, the tape falls back to the current snapshot.
            glTexture(uniform, ready ? tapeTex[tapeFrame(secondsAgo)] : snapshotColor);
        }

        @Override
        public void f1(String uniform, float x) {
            int location = program.location(uniform);
            if (location >= 0) GL20.glUniform1f(location, x);
        }

        @Override
        public void f2(String uniform, float x, float y) {
            int location = program.location(uniform);
            if (location >= 0) GL20.glUniform2f(location, x, y);
        }

        @Override
        public void f3(String uniform, float x, float y, float z) {
            int location = program.location(uniform);
            if (location >= 0) GL20.glUniform3f(location, x, y, z);
        }

        @Override
        public void f4(String uniform, float x, float y, float z, float w) {
            int location = program.location(uniform);
            if (location >= 0) GL20.glUniform4f(location, x, y, z, w);
        }

        @Override
        public void vec4s(String uniform, float[] values) {
            // Arrays are looked up as name[0] first, because drivers may report array uniforms
            // under that name.
            int location = program.location(uniform + "[0]");
            if (location < 0) location = program.location(uniform);
            if (location >= 0) GL20.glUniform4fv(location, values);
        }
    }

    /** The GL state our passes touch, captured before and restored after them. */
    public record GlState(
            int drawFbo,
            int readFbo,
            int program,
            int vao,
            int activeTexture,
            int[] textures,
            int[] samplers,
            int[] viewport,
            boolean depthTest,
            boolean blend,
            boolean cull,
            boolean scissor,
            boolean depthMask,
            boolean[] colorMask
    ) {
        /**
         * 16 units covers every unit Binder can hand out.
         */
        static final int UNITS = 16;

        public static GlState capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] textures = new int[UNITS];
            int[] samplers = new int[UNITS];
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            GL13.glActiveTexture(active);
            ByteBuffer mask = BufferUtils.createByteBuffer(UNITS);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            // Only the first four bytes carry the RGBA write mask.
            boolean[] colorMask = {
                    mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0
            };
            return new GlState(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    active,
                    textures,
                    samplers,
                    new int[]{viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    colorMask
            );
        }

        public void restore() {
            if (depthTest) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (blend) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            // Restoring every unit's texture and sampler undoes the units the passes rebind,
            // including sampler objects cleared to 0.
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
    }
}
