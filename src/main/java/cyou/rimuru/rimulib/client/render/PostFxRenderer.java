package cyou.rimuru.rimulib.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import cyou.rimuru.rimulib.ModLog;
import cyou.rimuru.rimulib.RimuMod;
import cyou.rimuru.rimulib.Rimulib;
import cyou.rimuru.rimulib.client.Photosensitive;
import cyou.rimuru.rimulib.client.bulwark.BulwarkView;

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
 * Screen-space post-processing for one namespace: runs the queued shader passes
 * through a ping-pong pair of off-screen targets, then bloom, a composite onto the
 * main target and the rewind tape. Each namespace owns its own programs and targets.
 */
public final class PostFxRenderer {

    private final String namespace;
    private final Map<String, String> qualified = new HashMap<>();
    private final Map<String, ShaderProgram> programs = new HashMap<>();
    private final Set<String> broken = new HashSet<>();

    /** Bloom pyramid depth: the standard path and the wide path. */
    private static final int BLOOM_LEVELS = 5;
    private static final int BLOOM_WIDE_LEVELS = 7;
    /** Pixels the effects render at under a full budget. */
    private static final double PIXEL_BUDGET = 2.3E06;

    private final int[] framebuffers = new int[2];
    private final int[] textures = new int[2];
    /** bloom_down targets from half resolution to the smallest level. */
    private final int[] bloomDownFbo = new int[BLOOM_WIDE_LEVELS];
    private final int[] bloomDownTex = new int[BLOOM_WIDE_LEVELS];
    /** bloom_up targets; bloomUpTex[0] is the half-resolution result the composite reads. */
    private final int[] bloomUpFbo = new int[BLOOM_WIDE_LEVELS];
    private final int[] bloomUpTex = new int[BLOOM_WIDE_LEVELS];
    private final int[][] bloomSize = new int[BLOOM_WIDE_LEVELS][2];
    private final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
    private final Binder binder = new Binder();

    /** The rewind tape: rolling frames of the finished scene, next slot at tapeHead. */
    private static final int TAPE_FRAMES = 64;
    /**
     * The default recording interval, about 30 frames per second.
     */
    private static final long TAPE_STEP_NS = 33_000_000L;
    private final int[] tapeTex = new int[TAPE_FRAMES];
    private final long[] tapeAt = new long[TAPE_FRAMES];
    private int tapeFbo;
    private int tapeW, tapeH, tapeHead, tapeCount;
    private long tapeLast;
    /** Frames since the tape was last on; the ring is dropped after 600 of them. */
    private int tapeIdle;

    private int mainFramebuffer;
    private int attachedColor;
    /** The tape-only check already paced this frame. */
    private boolean paced;
    private int snapshotFramebuffer;
    private int snapshotColor;
    private int snapshotDepth;
    private int vao;
    private int width;
    private int height;
    /** The size every effect renders at: the frame scaled by the adaptive budget. */
    private int fxWidth;
    private int fxHeight;
    /** The scene copied down to the FX size; refreshed only when the frame is upscaled. */
    private int sceneLowFbo;
    private int sceneLowTex;
    private int depthFormat;

    /** The freeze: a copy of the scene taken when it flips on and held until it flips off. */
    private int holdFbo;
    private int holdTex;
    /** The last pass result, kept at the FX size for passes that sample it. */
    private int keepFbo;
    private int keepTex;
    private int keepW;
    private int keepH;
    private boolean holding;
    private float gameTime;
    /** Whether the one-time depth diagnostic has run. */
    private boolean diagnosed;
    /** Scratch targets for shader warm-up, separate from the real ping-pong pair. */
    private int warmVao;
    private final int[] warmFbo = new int[2];
    private final int[] warmTex = new int[2];

    // The adaptive budget: a scale on the pixel budget, at most 1.0, steered from GPU timings.
    private double dynamic = 1.0;
    /** The scale actually applied, held to sixteenths so a drifting estimate cannot resize every frame. */
    private double lastStep = 1.0;
    private double gpuMs;
    private long gpuStart;
    private int gpuFrame;
    private int gpuSamples;
    private boolean timing;
    private static final int TIMER_SLOTS = 4;
    private final int[] timerStart = new int[TIMER_SLOTS];
    private final int[] timerEnd = new int[TIMER_SLOTS];
    private final boolean[] timerBusy = new boolean[TIMER_SLOTS];
    private int timerSlot;
    /** Whether timer queries are usable; null until first checked. */
    private static Boolean timestamps;
    /** The budget floor is at full scale while passes run, so no timing is taken. */
    private boolean pinned;

    // Per-pass timing, enabled through an environment variable.
    private static final boolean PASS_TIMING = System.getenv("RIMULIB_PASS_TIMING") != null
            || System.getenv("AINZ_PASS_TIMING") != null;
    private final Set<String> drawn = new HashSet<>();
    private final Map<String, double[]> passMs = new LinkedHashMap<>();
    private long passLog;
    private long lastFrame;
    private double frameMsSum;
    private double frameMsMax;
    private int frameCount;

    /** The step-fps scratch target: holds the last composited frame between step boundaries. */
    private int stepFbo;
    private int stepTex;
    private boolean stepHeld;
    private long stepAt;
    /** The photosensitivity clamp's own flash level, carried between frames. */
    private float calmFlash;
    private long calmAt;

    private ModLog log() {
        return Rimulib.mod(namespace).map(RimuMod::log).orElse(Rimulib.log());
    }

    /**
     * Reduce the screen effects for photosensitive players: the flash is limited over
     * time, impact, shake, aberration, zoom blur and stepping are removed and the
     * afterimage is capped.
     */
    private void calm(ScreenFx screen, long now) {
        // The first call counts as one second. A gap over 0.25 s resets the flash before it is
        // limited.
        float delta = calmAt == 0 ? 1F : (now - calmAt) / 1_000_000_000F;
        calmAt = now;
        if (delta > 0.25F) calmFlash = 0F; // long gap: start from zero
        calmFlash = Photosensitive.flash(screen.flash, calmFlash, delta);
        screen.flash = calmFlash;
        screen.impact = 0F;
        screen.shake = 0F;
        screen.aberration = 0F;
        screen.zoomBlur = 0F;
        screen.stepFps = 0F;
        screen.afterimage = Math.min(screen.afterimage, Photosensitive.AFTERIMAGE_CAP);
    }

    public PostFxRenderer(String namespace) {
        this.namespace = namespace;
    }

    public String namespace() {
        return namespace;
    }

    /**
     * Render every queued shader pass over the frame, then the screen effects
     * {@code screen} carries, onto the main target.
     */
    public void render(List<PostPass> passes, ScreenFx screen, Matrix4f projection, Matrix4f view, float time) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
        // A main target not backed by GL textures skips post-processing entirely.
        if (!(main.getColorTexture() instanceof GlTexture color) || !(main.getDepthTexture() instanceof GlTexture depth)) return;
        RenderSystem.assertOnRenderThread();
        gameTime = time;
        // Calming runs before the fast-path check so the calmed values decide which path runs.
        if (Photosensitive.on()) calm(screen, System.nanoTime());
        // Only the tape is active: record the finished frame and skip the pipeline.
        if (tapeOnly(passes, screen, main.width, main.height, color.glId())) return;
        GlState state = GlState.capture();
        try {
            // Between step-interval boundaries replay the last captured frame instead
            // of running the pipeline again.
            long now = System.nanoTime();
            // The step target is sized to width x height, so a resized main target must run the
            // full path before a held frame can be replayed.
            if (screen.stepFps > 0.5F && stepHeld && width == main.width && height == main.height) {
                // Example: stepFps 12 holds each frame for 83,333,333 ns. The early return still
                // restores GL state in the finally block.
                long interval = (long) (1_000_000_000D / screen.stepFps);
                if (now - stepAt < interval) {
                    // The main target's colour texture can change between frames, so the
                    // attachment is re-pointed before the blit.
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                    GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color.glId(), 0);
                    attachedColor = color.glId();
                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, stepFbo);
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                    GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                    return;
                }
            }
            // A stepped frame does not move the budget.
            if (screen.stepFps <= 0.5F && !paced) pace(!passes.isEmpty(), screen.priority);
            // The pacing flag from the fast path covers only the frame that set it.
            paced = false;
            // Rounds the scale up to sixteenths, so a dynamic of 0.70 becomes 11.2 / 16, rounded
            // up to 12 / 16 = 0.75, logged as 75%.
            double step = Math.ceil(dynamic * 16.0) / 16.0;
            if (step != lastStep) {
                lastStep = step;
                log().info("Spell FX budget {}%", Math.round(step * 100.0));
            }
            // Worked example at step 1.0: a 1920x1080 frame has 2,073,600 pixels, under the
            // budget, so the scale is 1. A 2560x1440 frame has 3,686,400, giving sqrt(0.624) =
            // 0.79 and FX 2022x1137. The max(1.0, ...) keeps a zero-sized target from dividing by
            // zero.
            double scale = Math.min(1.0, Math.sqrt(PIXEL_BUDGET * step / Math.max(1.0, (double) main.width * main.height)));
            int fxW = Math.max(2, (int) (main.width * scale));
            int fxH = Math.max(2, (int) (main.height * scale));

            ensureTargets(main.width, main.height, fxW, fxH, color.glId(), depth.glId());
            // Upscaled means effects render below the frame size and the composite scales them up.
            boolean upscaled = fxWidth != width || fxHeight != height;
            // The snapshot blits and every pass after them run without the caller's scissor.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            snapshot();
            if (!diagnosed) {
                diagnosed = true;
                diagnose(color.glId(), depth.glId());
            }

            // Timing covers the passes, bloom and composite; the snapshot and target checks before
            // it are left out.
            beginTimer(!passes.isEmpty());
            // The pass state, once for the whole frame: every pass draws one
            // fullscreen triangle with no depth test and no culling.
            GL11.glViewport(0, 0, fxWidth, fxHeight);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColorMask(true, true, true, true);
            // Clear any sampler objects left bound on the units used here.
            for (int unit = 0; unit <= 5; unit++) GL33.glBindSampler(unit, 0);
            GL30.glBindVertexArray(vao);

            Matrix4f invProj = new Matrix4f(projection).invert();
            Matrix4f invView = new Matrix4f(view).invert();
            Matrix4f viewProj = new Matrix4f(projection).mul(view);

            int scene = snapshotColor;
            int src = 0;
            // A held freeze shows the hold texture and runs no passes.
            boolean frozen = screen.freeze > 0.5F && holding;
            if (frozen) {
                scene = holdTex;
                passes = List.of();
            }
            // The ward mask runs last, over whatever the passes drew.
            if (!passes.isEmpty() && BulwarkView.masks(namespace)) {
                // Copies the list so neither the caller's list nor an immutable one is modified.
                List<PostPass> withWard = new ArrayList<>(passes);
                int sceneColor = snapshotColor;
                // The lambda captures a local because it reads the snapshot texture later, when
                // the pass is set up.
                withWard.add(new PostPass("rimulib:ward_mask", u ->
                        u.glTexture("SceneSampler", sceneColor)));
                passes = withWard;
            }
            if (PASS_TIMING) timeFrame(now);
            for (PostPass pass : passes) {
                ShaderProgram program = program(pass.program());
                if (program == null) continue; // broken shaders are already logged
                // The first draw of each shader is timed and logged on its own.
                boolean inspect = PASS_TIMING && drawn.add(pass.program());
                long started = 0L;
                if (PASS_TIMING) {
                    GL11.glFinish(); // bracket the whole pass
                    started = System.nanoTime();
                }
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffers[src]);
                bind(program, scene, invProj, invView, viewProj);
                pass.setup().accept(binder);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                if (inspect) {
                    GL11.glFinish();
                    log().info("First draw of spell shader {}: {} ms", pass.program(),
                            (System.nanoTime() - started) / 1_000_000L);
                }
                if (PASS_TIMING) {
                    GL11.glFinish();
                    double[] acc = passMs.computeIfAbsent(pass.program(), k -> new double[3]);
                    double ms = (System.nanoTime() - started) / 1_000_000D;
                    acc[0] += ms;
                    acc[1] += 1;
                    acc[2] = Math.max(acc[2], ms);
                }
                // The pass just drawn becomes the next pass's input and the other target becomes
                // the output. After the loop the latest result is therefore in framebuffers[src ^
                // 1]. A skipped broken program changes neither, so the chain passes straight over
                // it.
                scene = textures[src];
                src ^= 1;
            }

            // Keep a copy of the last result at the FX size for passes that read it.
            if (screen.keep > 0.5F && !frozen) {
                // The keep target is created the first time a pass asks for it.
                if (keepFbo == 0) {
                    keepFbo = GL30.glGenFramebuffers();
                    keepTex = GL11.glGenTextures();
                }
                if (keepW != fxWidth || keepH != fxHeight) {
                    // By this point ensureTargets has restored the caller's unpack buffer, so it
                    // is cleared again around this upload.
                    int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                    colorTexture(keepTex, fxWidth, fxHeight);
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                    attachColor(keepFbo, keepTex);
                    keepW = fxWidth;
                    keepH = fxHeight;
                }
                boolean fromMain = scene == snapshotColor;
                // With no pass drawn the source is the full-size snapshot, so the blit reads width
                // x height and scales down to the FX size. Otherwise it reads the FX-sized
                // ping-pong result one to one.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fromMain ? snapshotFramebuffer : framebuffers[src ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, keepFbo);
                GL30.glBlitFramebuffer(0, 0, fromMain ? width : fxWidth, fromMain ? height : fxHeight, 0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // The freeze texture: captured the moment the freeze flips on, held until it flips off.
            if (screen.freeze > 0.5F && !holding) {
                boolean fromMain = scene == snapshotColor;
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fromMain ? snapshotFramebuffer : framebuffers[src ^ 1]);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, holdFbo);
                GL30.glBlitFramebuffer(0, 0, fromMain ? width : fxWidth, fromMain ? height : fxHeight, 0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
                holding = true;
            } else if (screen.freeze <= 0.5F && screen.afterimage <= 0.001F) {
                holding = false;
            }

            int bloom = screen.bloom > 0.001F && !frozen ? bloom(scene, screen, invProj, invView, viewProj) : 0;

            // An upscaled frame also gives the composite the scene at the FX size.
            if (upscaled) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneLowFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, fxWidth, fxHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            // The composite lands the frame on the main target.
            ShaderProgram composite = program("composite");
            // The composite writes straight into the main colour texture through the re-pointed
            // framebuffer.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
            GL11.glViewport(0, 0, width, height);
            if (composite != null) {
                bind(composite, scene, invProj, invView, viewProj);
                bindAux(bloom);
                binder.glTexture("SceneSampler", snapshotColor);
                bindUnit(3, sceneLowTex, "SceneLowSampler");
                // The fifth bloom level feeds the auto exposure.
                bindUnit(4, bloom != 0 ? bloomDownTex[BLOOM_LEVELS - 1] : 0, "ExposureSampler");
                bindUnit(5, holdTex, "HoldSampler");
                binder.f1("AutoExposure", bloom != 0 ? 1.0f : 0.0f);
                binder.f1("Upscaled", upscaled && !frozen ? 1.0f - Math.min(1.0f, screen.synthetic) : 0.0f);
                // The afterimage reads the hold texture only after the freeze has flipped off; a
                // frozen frame shows the hold directly.
                binder.f4("Grade", screen.contrast, screen.grain, holding && !frozen ? screen.afterimage : 0.0f, screen.keepHot);
                binder.f2("OutSize", width, height);
                binder.f1("Bloom", bloom != 0 ? screen.bloom : 0.0f);
                binder.f1("Wide", bloom != 0 ? screen.bloomWide : 0.0f);
                binder.f4("Impact", screen.impact, screen.impactMode, screen.impactX, screen.impactY);
                binder.f4("ImpactTint", screen.impactTint[0], screen.impactTint[1], screen.impactTint[2], screen.impactTint[3]);
                binder.f1("Shake", screen.shake);
                binder.f1("Aberration", screen.aberration);
                binder.f1("Desaturate", screen.desaturate);
                binder.f1("ZoomBlur", screen.zoomBlur);
                binder.f4("Flash", screen.flashR, screen.flashG, screen.flashB, screen.flash);
                binder.f4("Vignette", screen.vignetteR, screen.vignetteG, screen.vignetteB, screen.vignette);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } else if (scene != snapshotColor) {
                // No composite: copy the last pass result so the effects stay visible.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffers[src ^ 1]);
                GL30.glBlitFramebuffer(0, 0, fxWidth, fxHeight, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            }

            endTimer();
            // Runs after endTimer so the tape is left out of the budget timing, and after the
            // composite so the tape records the finished frame with its effects.
            tape(screen, now, invProj, invView, viewProj);

            // The step-fps freeze records the composited frame so the held skips replay it.
            if (screen.stepFps > 0.5F) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, stepFbo);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                stepHeld = true;
                stepAt = now;
            } else {
                stepHeld = false;
            }
        } catch (RuntimeException exception) {
            // Any failure drops the rest of the frame's effects; the main target keeps whatever
            // was already drawn to it.
            log().error("{} post-processing failed", namespace, exception);
            // Also reported in game, not only in the log.
            EffectProblems.report(namespace, "the effects renderer", String.valueOf(exception));
        } finally {
            state.restore();
        }
    }

    /** Play back the rewind tape, or write the finished frame onto it at the configured rate. */
    private void tape(ScreenFx screen, long now, Matrix4f invProj, Matrix4f invView, Matrix4f viewProj) {
        if (screen.tape < 0.5F) {
            // Free the tape after 600 frames without it.
            if (tapeFbo != 0 && ++tapeIdle > 600) releaseTape();
            return;
        }
        tapeIdle = 0;
        // Quarter size: 1920x1080 records at 480x270. Sixty-four frames at the default 33 ms step
        // hold about 2.1 s.
        int w = Math.max(2, width / 4), h = Math.max(2, height / 4);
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
        // A negative rewind means no playback. Playback draws over the main target and returns
        // before recording, so a rewound image is never written back onto the tape.
        if (screen.rewind >= 0.0F && tapeCount > 0) {
            boolean replay = screen.tapeStyle > 0.5F;
            ShaderProgram program = program(screen.tapeProgram != null ? screen.tapeProgram
                    : replay ? "yog_replay" : "ton_rewind");
            if (program != null) {
                int index = tapeFrame(screen.rewind);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainFramebuffer);
                GL11.glViewport(0, 0, width, height);
                bind(program, tapeTex[index], invProj, invView, viewProj);
                // The replay blends between the frame before and the frame the playback
                // point falls on.
                float mix = 0.0F;
                if (replay) {
                    int older = (index - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                    int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
                    long point = tapeAt[newest] - (long) (screen.rewind * 1_000_000_000D);
                    long span = tapeAt[index] - tapeAt[older];
                    // The oldest frame sits tapeCount slots before tapeHead, at tapeHead once the
                    // ring is full. The slot before it is the newest or was never written, so
                    // blending would jump across the wrap; that frame is shown on its own instead.
                    if (span > 0 && index != (tapeHead - tapeCount + TAPE_FRAMES) % TAPE_FRAMES) {
                        // Example: older at 9.868 s, index at 9.901 s, playback point 9.900 s
                        // gives 0.001 / 0.033, a mix of about 0.03.
                        mix = Mth.clamp((float) (tapeAt[index] - point) / span, 0.0F, 1.0F);
                        binder.glTexture("OlderSampler", tapeTex[older]);
                    } else {
                        binder.glTexture("OlderSampler", tapeTex[index]);
                    }
                }
                // R0: game time, tear amount, rewind seconds, replay blend.
                binder.f4("R0", gameTime, screen.rewindTear, screen.rewind, mix);
                binder.f2("OutSize", width, height);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            return;
        }
        if (!tapeDue(screen, now)) return;
        record(now);
    }

    /** Has the recording interval elapsed since the last captured frame. */
    private boolean tapeDue(ScreenFx screen, long now) {
        // A tapeHz of 60 records every 16,666,666 ns; at 0.5 or below the default step applies.
        long step = screen.tapeHz > 0.5F ? (long) (1_000_000_000D / screen.tapeHz) : TAPE_STEP_NS;
        return now - tapeLast >= step;
    }

    /** Blit the main framebuffer into the next tape slot at the tape size. */
    private void record(long now) {
        tapeLast = now;
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tapeFbo);
        // One framebuffer is re-pointed at each slot in turn rather than keeping 64 framebuffers.
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tapeTex[tapeHead], 0);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, tapeW, tapeH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        tapeAt[tapeHead] = now;
        tapeHead = (tapeHead + 1) % TAPE_FRAMES;
        // The count saturates at 64 once the ring is full, and later frames overwrite the oldest
        // slot.
        tapeCount = Math.min(tapeCount + 1, TAPE_FRAMES);
    }

    /**
     * Fast path when only the tape is recording: with no passes and no screen effects,
     * and targets that already match the frame at full scale, record the main target
     * and skip the pipeline. Returns false when the full path has to run; if only the
     * scale kept it from applying, the frame counts as already paced.
     */
    private boolean tapeOnly(List<PostPass> passes, ScreenFx screen, int w, int h, int mainId) {
        if (!passes.isEmpty()
                || screen.tape < 0.5F
                || screen.rewind >= 0.0F
                || screen.bloom > 0.001F
                || screen.keepHot >= 0.0001F
                || screen.shake >= 0.0001F
                || screen.aberration >= 0.0001F
                || screen.desaturate >= 0.0001F
                || screen.zoomBlur >= 0.0001F
                || screen.flash >= 0.0001F
                || screen.vignette >= 0.0001F
                || screen.impact >= 0.0001F
                || screen.freeze >= 0.0001F
                || screen.afterimage >= 0.0001F
                || screen.contrast >= 0.0001F
                || screen.grain >= 0.0001F
                || screen.stepFps >= 0.5F
                || screen.keep >= 0.5F
                || vao == 0 || tapeFbo == 0 || width != w || height != h
                || attachedColor != mainId
                || tapeW != Math.max(2, w / 4) || tapeH != Math.max(2, h / 4)) return false;
        long now = System.nanoTime();
        pace(false, screen.priority);
        double step = Math.ceil(dynamic * 16.0) / 16.0;
        double fxScale = Math.min(1.0, Math.sqrt(PIXEL_BUDGET * step / Math.max(1.0, (double) w * h)));
        if (Math.max(2, (int) (w * fxScale)) != w || Math.max(2, (int) (h * fxScale)) != h) {
            // The fast path paced this frame but the budget would downscale, so the full path must
            // run. The flag stops render from pacing a second time in the same frame.
            paced = true;
            return false;
        }
        if (PASS_TIMING) timeFrame(now);
        holding = false;
        stepHeld = false;
        tapeIdle = 0;
        if (tapeDue(screen, now)) {
            // No state capture on this path: restore the framebuffers and scissor by hand.
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            try {
                record(now);
            } finally {
                if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            }
        }
        return true;
    }

    /** Slot for a replay the given seconds back, clamped to the oldest recorded frame. */
    private int tapeFrame(float seconds) {
        int newest = (tapeHead - 1 + TAPE_FRAMES) % TAPE_FRAMES;
        long target = tapeAt[newest] - (long) (seconds * 1_000_000_000D);
        int best = newest;
        for (int i = 0; i < tapeCount; i++) {
            int slot = (newest - i + TAPE_FRAMES) % TAPE_FRAMES;
            // Walks from the newest frame back while frames are no older than the target, so the
            // result is the oldest frame at or after it. Example: newest at 10.000 s, 0.1 s back,
            // frames 33 ms apart: 9.967, 9.934 and 9.901 pass and 9.868 stops the walk, so 9.901
            // is chosen. Asking further back than the tape holds returns the oldest recorded
            // frame.
            if (tapeAt[slot] < target) break;
            best = slot;
        }
        return best;
    }

    /** Drop the tape targets; programs and the other targets survive. */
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
     * Steer the budget scale toward a GPU time of 16 + 4 * priority milliseconds,
     * measured from earlier frames. The floor is 1/16 for a negative priority and
     * 0.25 + 0.05 * priority otherwise; an idle frame lets the scale climb.
     */
    private void pace(boolean busy, float priority) {
        if (timestamps()) collectTimers();
        double target = 16.0 + 4.0 * priority;
        // Priority 0 gives a 0.25 floor. Priority 15 gives a floor of 1.0, which pins the budget
        // at full scale and stops timing while passes run.
        double min = priority < 0 ? 1.0 / 16 : 0.25 + 0.05 * priority;
        pinned = busy && min >= 1.0;
        if (GpuCheck.adreno()) {
            // No timing on Adreno: a fixed half scale above the floor.
            dynamic = Math.max(min, 0.5);
            return;
        }
        if (!busy) {
            // An idle frame climbs 5%, so going from the 0.25 floor back to 1.0 takes 29 idle
            // frames.
            dynamic = Math.min(1.0, dynamic * 1.05);
            return;
        }
        dynamic = Math.max(dynamic, min);
        if (gpuMs <= 0) return;
        // Drop to the wanted scale at once; climb toward it with damping.
        double wanted = Mth.clamp(dynamic * target / gpuMs, min, 1.0);
        dynamic = Mth.clamp(wanted < dynamic ? wanted : dynamic + (wanted - dynamic) * 0.33, min, 1.0);
        if (++gpuSamples % 6 == 0) {
            log().info("Spell FX gpu {} ms at {}% budget", Math.round(gpuMs * 10) / 10.0, Math.round(dynamic * 100));
        }
        // Each measurement steers the budget once; frames without a fresh sample leave it where it
        // is.
        gpuMs = 0;
    }

    /** Accumulate frame times and log them with the pass timings every two seconds. */
    private void timeFrame(long now) {
        if (lastFrame != 0) {
            double frame = (now - lastFrame) / 1_000_000D;
            frameMsSum += frame;
            frameMsMax = Math.max(frameMsMax, frame);
            frameCount++;
        }
        lastFrame = now;
        if (now - passLog > 2_000_000_000L && frameCount > 0) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                    "Pass timing: frame avg %.1f ms max %.1f ms at %dx%d;",
                    frameMsSum / frameCount, frameMsMax, fxWidth, fxHeight));
            passMs.forEach((name, acc) -> line.append(String.format(Locale.ROOT,
                    " %s %.1f/%.1f ms", name, acc[0] / Math.max(acc[1], 1), acc[2])));
            log().info(line.toString());
            passMs.clear();
            frameMsSum = 0.0;
            frameMsMax = 0.0;
            frameCount = 0;
            passLog = now;
        }
    }

    /** Whether timestamp queries are available: never on macOS, elsewhere if the counter has bits. */
    private static boolean timestamps() {
        if (timestamps == null) {
            // The result is static, so one check covers every namespace's renderer.
            boolean excluded = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
            timestamps = !excluded && GL15.glGetQueryi(GL33.GL_TIMESTAMP, GL15.GL_QUERY_COUNTER_BITS) > 0;
        }
        return timestamps;
    }

    /** Start timing the pass block on every eighth busy frame. */
    private void beginTimer(boolean busy) {
        // The counter only advances on frames that pass the earlier checks, so timing falls on
        // every eighth qualifying frame.
        timing = busy && !pinned && !GpuCheck.adreno() && ++gpuFrame % 8 == 0;
        if (!timing) return;
        if (timestamps()) {
            // All four queries are still in flight; this frame goes untimed rather than reuse a
            // query whose result is pending.
            if (timerBusy[timerSlot]) {
                timing = false;
                return;
            }
            if (timerStart[timerSlot] == 0) {
                timerStart[timerSlot] = GL15.glGenQueries();
                timerEnd[timerSlot] = GL15.glGenQueries();
            }
            GL33.glQueryCounter(timerStart[timerSlot], GL33.GL_TIMESTAMP);
        } else {
            // Without timestamp queries, time with the wall clock around a finish.
            GL11.glFinish();
            gpuStart = System.nanoTime();
        }
    }

    private void endTimer() {
        if (!timing) return;
        timing = false;
        if (timestamps()) {
            GL33.glQueryCounter(timerEnd[timerSlot], GL33.GL_TIMESTAMP);
            timerBusy[timerSlot] = true;
            timerSlot = (timerSlot + 1) % TIMER_SLOTS;
        } else {
            GL11.glFinish();
            gpuMs = (System.nanoTime() - gpuStart) / 1_000_000D;
        }
    }

    /** Read back finished queries; never blocks on one the GPU has not finished. */
    private void collectTimers() {
        for (int i = 0; i < TIMER_SLOTS; i++) {
            int slot = (timerSlot + i) % TIMER_SLOTS;
            if (!timerBusy[slot]) continue;
            // Slots are visited oldest first and the walk stops at the first unfinished one, so
            // results are read in order. The last finished slot read is the newest and its value
            // wins.
            if (GL15.glGetQueryObjecti(timerEnd[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return;
            long nanos = GL33.glGetQueryObjecti64(timerEnd[slot], GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjecti64(timerStart[slot], GL15.GL_QUERY_RESULT);
            timerBusy[slot] = false;
            // The max(0) keeps a negative difference from reaching the budget.
            gpuMs = Math.max(0, nanos / 1_000_000D);
        }
    }

    /**
     * Runs the bloom: a downsample pyramid from the source with {@code bloom_down}, then
     * an upsample walk back with {@code bloom_up}; five levels standard, seven wide.
     * Returns the half-resolution result, or 0 when either program is missing.
     */
    private int bloom(int source, ScreenFx screen, Matrix4f invProj, Matrix4f invView, Matrix4f viewProj) {
        ShaderProgram down = program("bloom_down");
        ShaderProgram up = program("bloom_up");
        if (down == null || up == null) return 0;

        int levels = screen.bloomWide > 0.001F ? BLOOM_WIDE_LEVELS : BLOOM_LEVELS;
        // Downsample: source -> level0 -> ... -> levelN-1.
        int current = source;
        int w = source == snapshotColor ? width : fxWidth, h = source == snapshotColor ? height : fxHeight;
        for (int level = 0; level < levels; level++) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomDownFbo[level]);
            GL11.glViewport(0, 0, bloomSize[level][0], bloomSize[level][1]);
            bind(down, current, invProj, invView, viewProj);
            bindAux(snapshotColor);
            // TexelSize is the size of the texture being read: the FX size on level 0, or the
            // frame size when the source is the snapshot, the previous level after that.
            binder.f2("TexelSize", 1f / w, 1f / h);
            binder.f1("Prefilter", level == 0 ? 1.0f : 0.0f);
            binder.f1("Synthetic", screen.synthetic);
            // The source alpha is only a mask when a pass drew the source.
            binder.f1("MaskAlpha", source != snapshotColor ? 1.0f : 0.0f);
            binder.f1("Wide", screen.bloomWide);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            current = bloomDownTex[level];
            w = bloomSize[level][0];
            h = bloomSize[level][1];
        }
        // Upsample: walk back up, each level against its downsample twin.
        for (int level = levels - 2; level >= 0; level--) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, bloomUpFbo[level]);
            GL11.glViewport(0, 0, bloomSize[level][0], bloomSize[level][1]);
            bind(up, current, invProj, invView, viewProj);
            bindAux(bloomDownTex[level]);
            binder.f2("TexelSize", 1f / w, 1f / h);
            binder.f1("Radius", Math.max(1f, screen.bloomRadius));
            binder.f1("Wide", screen.bloomWide);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            current = bloomUpTex[level];
            w = bloomSize[level][0];
            h = bloomSize[level][1];
        }
        return current;
    }

    /** Bind a texture to a fixed unit and point the named sampler uniform at it. */
    private void bindUnit(int unit, int texture, String sampler) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = binder.program.location(sampler);
        if (location >= 0) GL20.glUniform1i(location, unit);
    }

    /** Bind the texture to unit 2 as the AuxSampler. */
    private void bindAux(int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int location = binder.program.location("AuxSampler");
        if (location >= 0) GL20.glUniform1i(location, 2);
    }

    /** One-time readback diagnostic: checks whether the snapshot actually holds the scene. */
    private void diagnose(int mainColor, int mainDepth) {
        FloatBuffer px = BufferUtils.createFloatBuffer(4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, px);
        float mainD = px.get(0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, snapshotFramebuffer);
        px.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, px);
        float snapD = px.get(0);
        px.clear();
        GL11.glReadPixels(width / 2, height / 3, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        log().info(
                "Spell FX diagnostic: {}x{} fx {}x{} depthFormat=0x{} mainDepth={} snapshotDepth={} snapshotColor=[{}, {}, {}] glError=0x{}",
                width, height, fxWidth, fxHeight, Integer.toHexString(depthFormat), mainD, snapD,
                px.get(0), px.get(1), px.get(2), Integer.toHexString(GL11.glGetError()));
        // A mismatch means the depth copy did not carry the scene's depth, so passes reading depth
        // would see something else.
        if (Math.abs(mainD - snapD) > 0.001f) {
            EffectProblems.report(namespace, "the depth copy",
                    "main " + mainD + " copy " + snapD);
        }
    }

    /**
     * Compile a program and submit one draw into 1x1 scratch targets, one HDR and one
     * 8-bit, so the first real use does not pay the compile. Returns whether the program
     * built.
     */
    public boolean warm(String name) {
        GlState state = GlState.capture();
        try {
            ShaderProgram shader = program(name);
            if (shader == null) return false;
            if (warmVao == 0) {
                warmVao = GL30.glGenVertexArrays();
                for (int i = 0; i < 2; i++) {
                    warmFbo[i] = GL30.glGenFramebuffers();
                    warmTex[i] = GL11.glGenTextures();
                    // One target of each format the passes write: RGBA16F like the bloom levels,
                    // RGBA8 like the ping-pong pair.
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
            GL20.glUseProgram(shader.id);
            for (int fbo : warmFbo) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            }
            // Blocks until the warm-up draws complete, so the cost falls here rather than on the
            // first real frame.
            GL11.glFinish();
            return true;
        } finally {
            state.restore();
        }
    }

    /** Dispose every compiled program; the next {@link #program} call recompiles. */
    public void clearPrograms() {
        programs.values().forEach(ShaderProgram::close);
        programs.clear();
        qualified.clear();
        // Clearing the broken set lets failed shaders try to build again after a reload.
        broken.clear();
        // Also resets the first-draw timing so each shader is logged again after recompiling.
        drawn.clear();
    }

    private ShaderProgram program(String name) {
        String qualifiedName = qualified.computeIfAbsent(name, value -> ShaderProgram.qualify(namespace, value));
        ShaderProgram program = programs.get(qualifiedName);
        // A shader that failed once is not retried each frame, which would recompile and report it
        // every frame.
        if (program == null && !broken.contains(qualifiedName)) {
            try {
                long compiled = System.nanoTime();
                program = ShaderProgram.compile(qualifiedName, ShaderProgram.readSource(qualifiedName));
                programs.put(qualifiedName, program);
                log().info("Compiled spell shader {} in {} ms", qualifiedName,
                        (System.nanoTime() - compiled) / 1_000_000L);
            } catch (Exception exception) {
                broken.add(qualifiedName);
                log().error("Could not build spell shader {}: {}", qualifiedName, exception.getMessage());
                EffectProblems.report(namespace, "effect " + qualifiedName,
                        String.valueOf(exception.getMessage()));
            }
        }
        return program;
    }

    private void bind(ShaderProgram program, int colorTexture,
                      Matrix4f invProj, Matrix4f invView, Matrix4f viewProj) {
        GL20.glUseProgram(program.id);
        binder.program = program;
        binder.nextUnit = Binder.FIRST_TEXTURE_UNIT;

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);

        set1i(program.location("DiffuseSampler"), 0);
        set1i(program.location("DepthSampler"), 1);

        setMatrix(program.location("InvProj"), invProj);
        setMatrix(program.location("InvView"), invView);
        setMatrix(program.location("ViewProj"), viewProj);
        // OutSize is the FX render size; the composite overrides it with the full size.
        binder.f2("OutSize", fxWidth, fxHeight);
        binder.f1("GTime", gameTime);
        // The bulwark wards ride into every pass.
        int wards = BulwarkView.count();
        set1i(program.location("WardCount"), wards);
        if (wards > 0) {
            binder.vec4s("Wards", BulwarkView.centres());
            binder.vec4s("WardShape", BulwarkView.shapes());
            binder.vec4s("WardSize", BulwarkView.sizes());
        }
        binder.f1("DepthZeroToOne", RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f);
    }

    private void ensureTargets(int newWidth, int newHeight, int newFxWidth, int newFxHeight, int mainColor, int mainDepth) {
        // Texture uploads must not read from a bound pixel unpack buffer.
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        try {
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
                sceneLowFbo = GL30.glGenFramebuffers();
                sceneLowTex = GL11.glGenTextures();
                holdFbo = GL30.glGenFramebuffers();
                holdTex = GL11.glGenTextures();
                for (int i = 0; i < BLOOM_WIDE_LEVELS; i++) {
                    bloomDownFbo[i] = GL30.glGenFramebuffers();
                    bloomDownTex[i] = GL11.glGenTextures();
                    bloomUpFbo[i] = GL30.glGenFramebuffers();
                    bloomUpTex[i] = GL11.glGenTextures();
                }
            }

            // Read the depth format back from the main depth texture.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, mainDepth);
            int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);

            // A change in frame size, FX size or depth format reallocates every target, and the
            // snapshot depth follows the new format.
            if (newWidth != width || newHeight != height || format != depthFormat || newFxWidth != fxWidth || newFxHeight != fxHeight) {
                width = newWidth;
                height = newHeight;
                fxWidth = newFxWidth;
                fxHeight = newFxHeight;
                depthFormat = format;
                allocate();
            }

            // Re-point the main attachments every call; the main target's textures can change.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, mainColor, 0);
            attachedColor = mainColor;
            attachDepth(mainDepth, isDepthStencil(depthFormat));
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            check("main");
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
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
        // The bloom pyramid is HDR and sized from the FX resolution, halving per level.
        for (int i = 0; i < BLOOM_WIDE_LEVELS; i++) {
            // Example at FX 1920x1080, levels 0 to 6: 960x540, 480x270, 240x135, 120x67, 60x33,
            // 30x16, 15x8. The max(1, ...) keeps each level at least one pixel.
            int bw = Math.max(1, fxWidth >> (i + 1));
            int bh = Math.max(1, fxHeight >> (i + 1));
            bloomSize[i][0] = bw;
            bloomSize[i][1] = bh;
            hdrTexture(bloomDownTex[i], bw, bh);
            attachColor(bloomDownFbo[i], bloomDownTex[i]);
            hdrTexture(bloomUpTex[i], bw, bh);
            attachColor(bloomUpFbo[i], bloomUpTex[i]);
        }
        // The scene copy and the freeze target, both at the FX size.
        colorTexture(sceneLowTex, fxWidth, fxHeight);
        attachColor(sceneLowFbo, sceneLowTex);
        colorTexture(holdTex, fxWidth, fxHeight);
        attachColor(holdFbo, holdTex);
        // The step-fps scratch target mirrors the full frame.
        if (stepFbo == 0) {
            stepFbo = GL30.glGenFramebuffers();
            stepTex = GL11.glGenTextures();
        }
        colorTexture(stepTex, width, height);
        attachColor(stepFbo, stepTex);
        // Freshly allocated textures hold nothing, so neither a held step frame nor a freeze can
        // be replayed from them.
        stepHeld = false;
        holding = false;
        colorTexture(snapshotColor, width, height);
        // Depth snapshot in the main depth format when it is a known one, else 32-bit float.
        boolean stencil = isDepthStencil(depthFormat);
        // Any other reported format falls back to 32-bit float depth; packed formats keep their
        // stencil layout.
        int internal = switch (depthFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32,
                 GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_COMPONENT32F, GL30.GL_DEPTH32F_STENCIL8 -> depthFormat;
            default -> GL30.GL_DEPTH_COMPONENT32F;
        };
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, snapshotDepth);
        // Depth is sampled with nearest filtering so values at geometry edges are not averaged.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // With compare mode off, a depth sampler returns stored depth values rather than
        // comparison results.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        if (stencil) {
            // Packed formats must be given DEPTH_STENCIL with a matching packed type; 0L allocates
            // storage without an upload.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, GL30.GL_DEPTH_STENCIL, internal == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL30.GL_UNSIGNED_INT_24_8, 0L);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, snapshotColor, 0);
        attachDepth(snapshotDepth, stencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("snapshot");
    }

    /** An HDR colour texture: RGBA16F so values can exceed 1.0. */
    private static void hdrTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA, GL11.GL_FLOAT, 0L);
    }

    private static void attachColor(int fbo, int texture) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        check("bloom");
    }

    private static void colorTexture(int texture, int w, int h) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamp, not repeat: reads just past an edge must not wrap to the far side.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
    }

    /** Copy the main target's colour and depth into the snapshot. */
    private void snapshot() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshotFramebuffer);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Depth blits must use nearest filtering.
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /** True for the packed depth+stencil formats (DEPTH24_STENCIL8 / DEPTH32F_STENCIL8). */
    private static boolean isDepthStencil(int format) {
        return format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
    }

    /**
     * Attach a depth texture to the bound framebuffer: packed depth+stencil textures go
     * to the combined attachment, plain depth to the depth attachment; the other one is
     * cleared.
     */
    private static void attachDepth(int texture, boolean stencil) {
        if (stencil) {
            // Clears the other depth slot first so the framebuffer never has both attached at
            // once.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        } else {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, texture, 0);
        }
    }

    private static void check(String name) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // The exception is caught in render, logged and reported, and GL state is still
            // restored.
            throw new IllegalStateException("Incomplete " + name + " framebuffer: " + status);
        }
    }

    private static void set1i(int location, int value) {
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    private void setMatrix(int location, Matrix4f matrix) {
        if (location < 0) return;
        // JOML writes column-major at the buffer's position without advancing it, which is why the
        // buffer is reset and transpose is false.
        matrixBuffer.clear();
        matrix.get(matrixBuffer);
        GL20.glUniformMatrix4fv(location, false, matrixBuffer);
    }

    /**
     * Uploads a pass setup's uniforms. Samplers bind from texture unit 6 upward so they
     * can never collide with the fixed scene/overlay/bloom units.
     */
    private final class Binder implements Uniforms {
        /**
         * Units 6 to 15 are left for pass samplers, at most ten per pass. Units 0 to 5 are fixed:
         * colour, depth, aux, scene low, exposure and hold.
         */
        static final int FIRST_TEXTURE_UNIT = 6;

        ShaderProgram program;
        int nextUnit;

        @Override
        public void texture(String sampler, String key) {
            int location = program.location(sampler);
            // Past unit 15, or for a sampler the program lacks, the binding is skipped without
            // error.
            if (location < 0 || nextUnit >= 16) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, FxTextures.get(FxTextures.qualify(namespace, key)));
            // Clear any sampler object on the unit so the texture's own filter and wrap apply.
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void glTexture(String sampler, int glTexture) {
            int location = program.location(sampler);
            if (location < 0 || nextUnit >= 16 || glTexture == 0) return;
            int unit = nextUnit++;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTexture);
            GL33.glBindSampler(unit, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, unit);
        }

        @Override
        public void kept(String sampler) {
            glTexture(sampler, keepTex);
        }

        @Override
        public void tape(String sampler, float seconds) {
            // Without recorded frames, bind the live scene instead.
            glTexture(sampler, tapeFbo == 0 || tapeCount == 0
                    ? snapshotColor : tapeTex[tapeFrame(seconds)]);
        }

        @Override
        public void f1(String name, float x) {
            int location = program.location(name);
            if (location >= 0) GL20.glUniform1f(location, x);
        }

        @Override
        public void f2(String name, float x, float y) {
            int location = program.location(name);
            if (location >= 0) GL20.glUniform2f(location, x, y);
        }

        @Override
        public void f3(String name, float x, float y, float z) {
            int location = program.location(name);
            if (location >= 0) GL20.glUniform3f(location, x, y, z);
        }

        @Override
        public void f4(String name, float x, float y, float z, float w) {
            int location = program.location(name);
            if (location >= 0) GL20.glUniform4f(location, x, y, z, w);
        }

        @Override
        public void vec4s(String name, float[] values) {
            // GLSL arrays upload through their first element; ask for "Name[0]" first,
            // falling back to the plain name.
            int location = program.location(name + "[0]");
            if (location < 0) location = program.location(name);
            // LWJGL takes the element count from the array, values.length / 4, so the array must
            // hold whole vec4s.
            if (location >= 0) GL20.glUniform4fv(location, values);
        }
    }

    /** Every GL state the renderer touches, captured before and restored after. */
    public record GlState(
            int drawFbo, int readFbo, int program, int vao, int activeTexture,
            int[] textures, int[] samplers, int[] viewport,
            boolean depthTest, boolean[] blend, boolean cull, boolean scissor,
            boolean depthMask, boolean[] colorMask) {

        static final int UNITS = 16;
        private static int drawBuffers;

        public static GlState capture() {
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int[] textures = new int[UNITS];
            int[] samplers = new int[UNITS];
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            // Querying each unit switched the active unit, so the caller's unit is put back.
            GL13.glActiveTexture(activeTexture);
            // Per-draw-buffer blend and write mask, for up to eight draw buffers.
            if (drawBuffers == 0) {
                drawBuffers = Math.min(8, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
            }
            int maxIndexed = drawBuffers;
            boolean[] blend = new boolean[maxIndexed];
            boolean[] colorMask = new boolean[maxIndexed * 4];
            ByteBuffer mask = BufferUtils.createByteBuffer(16);
            for (int i = 0; i < maxIndexed; i++) {
                blend[i] = GL30.glIsEnabledi(GL11.GL_BLEND, i);
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, mask);
                for (int c = 0; c < 4; c++) colorMask[i * 4 + c] = mask.get(c) != 0;
            }
            return new GlState(
                    GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                    GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                    GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                    activeTexture, textures, samplers,
                    new int[] {viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    blend,
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    colorMask);
        }

        public void restore() {
            toggle(GL11.GL_DEPTH_TEST, depthTest);
            toggle(GL11.GL_CULL_FACE, cull);
            toggle(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthMask(depthMask);
            for (int i = 0; i < blend.length; i++) {
                if (blend[i]) GL30.glEnablei(GL11.GL_BLEND, i);
                else GL30.glDisablei(GL11.GL_BLEND, i);
                GL30.glColorMaski(i, colorMask[i * 4], colorMask[i * 4 + 1], colorMask[i * 4 + 2], colorMask[i * 4 + 3]);
            }
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                GL33.glBindSampler(i, samplers[i]);
            }
            // Bindings went to each unit in turn, so the caller's active unit is set only after
            // the loop.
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
