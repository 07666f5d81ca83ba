/*
 * Each frame it spends up to 4 ms stepping ShaderWarmup, draws the screen it leads to underneath
 * once the look asks for it, and paints the WarmupLook through a canvas that maps fills, text and
 * veils onto the gui graphics and TessType. When the look is gone, or warmup has finished with
 * broken programs while the GPU check is not ignored, leave switches screens exactly once, to the
 * incompatibility screen or to the next one. Being removed before that, with warmup unfinished,
 * lets ShaderWarmup be offered again.
 */
package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.client.text.Overlay;
import cyou.rimuru.rimulib.client.text.TessType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Warms spell shaders a slice of each frame behind a loading look, then moves on to the next screen.
 */
public final class ShaderWarmupScreen extends Screen {
    // Time spent compiling per frame.
    private static final long BUDGET_NANOS = 4_000_000L;

    /**
     * The screen shown afterwards; when null, nothing is drawn underneath the look.
     */
    private final Screen next;
    private final WarmupLook look = new WarmupLook();
    /**
     * Set by the first leave, so tick and onClose can both call it without switching screens
     * twice, and so removed can tell a normal exit from an early close.
     */
    private boolean left;
    /**
     * Whether next has been initialised at the current size; init clears it after a resize.
     */
    private boolean under;

    public ShaderWarmupScreen(Screen next) {
        super(Component.translatable("gui.rimulib.warmup.compiling", "rimulib"));
        this.next = next;
        WarmupBackdrop.deferred = true;
    }

    @Override
    protected void init() {
        // A resize re-inits, so the menu underneath is set up again at the new size.
        under = false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Comma skips the look.
        if (event.key() == GLFW.GLFW_KEY_COMMA) {
            look.skip();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        leave();
    }

    @Override
    public void removed() {
        // Closed before finishing, so the warmup may be offered again.
        if (!left && !ShaderWarmup.done()) {
            ShaderWarmup.offerAgain();
        }
    }

    @Override
    public void tick() {
        if (look.gone()) {
            leave();
            return;
        }
        // Leave early when shaders failed, so the incompatibility screen shows.
        if (ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty() && !GpuCheck.ignored()) {
            leave();
        }
    }

    private void leave() {
        if (left) {
            return;
        }
        left = true;
        // Recomputed rather than taken from tick, since onClose also lands here; an unfinished
        // warmup never counts as broken.
        boolean broken = ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty() && !GpuCheck.ignored();
        minecraft.gui.setScreen(
            broken ? new GpuIncompatibleScreen(GpuCheck.withBrokenShaders(ShaderWarmup.broken())) : next
        );
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Draws no background.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Compile until done or skipped.
        if (!ShaderWarmup.done() && !look.skipped()) {
            // Each step builds at least one program even if that alone overruns the 4 ms, so a
            // slow driver still makes progress.
            ShaderWarmup.step(BUDGET_NANOS);
        }
        if (look.menuUnder() && next != null) {
            // Set the menu underneath up once before drawing it.
            if (!under) {
                under = true;
                // Sizes the following screen to this one's width and height before its first draw.
                next.init(width, height);
            }
            next.extractRenderStateWithTooltipAndSubtitles(graphics, -1, -1, partial);
            graphics.nextStratum();
        }
        Overlay.begin(graphics);
        look.draw(
            new WarmupLook.Canvas() {
                @Override
                public void fill(int x0, int y0, int x1, int y1, int argb) {
                    graphics.fill(x0, y0, x1, y1, argb);
                }

                @Override
                public void type(WarmupLook.Type type, String text, float x, float y, float align, float scale, int argb) {
                    // The colour's alpha byte is split off: the RGB is drawn opaque and the top
                    // byte becomes a 0 to 1 opacity, so 0x80FFFFFF draws white at 128/255, about
                    // 0.5.
                    TessType.draw(
                        graphics, face(type), text, x, y, align, scale, 0f,
                        TessType.Paint.flat(argb | 0xFF000000), (argb >>> 24) / 255f, 1f
                    );
                }

                @Override
                public void veil(float cx, float cy, float halfW, float halfH, float alpha) {
                    TessType.veil(graphics, cx, cy, halfW, halfH, alpha);
                }

                @Override
                public float typeWidth(WarmupLook.Type type, String text, float scale) {
                    return TessType.width(graphics, face(type), text, scale, 0f);
                }

                @Override
                public void push(float scale) {
                    graphics.pose().pushMatrix();
                    graphics.pose().scale(scale, scale);
                }

                @Override
                public void pop() {
                    graphics.pose().popMatrix();
                }
            },
            Overlay.width(graphics),
            Overlay.height(graphics),
            minecraft.getWindow().getHeight() / 710f
        );
        Overlay.end(graphics);
    }

    private static TessType.Face face(WarmupLook.Type type) {
        // Every look type maps to one face; the switch covers all three, so a new type needs a
        // case here.
        return switch (type) {
            case TITLE -> TessType.Face.DISPLAY;
            case LABEL -> TessType.Face.LABEL;
            case FIGURE -> TessType.Face.MONO;
        };
    }
}
