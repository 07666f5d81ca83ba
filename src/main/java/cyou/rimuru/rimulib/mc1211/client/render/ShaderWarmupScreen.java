package cyou.rimuru.rimulib.mc1211.client.render;

import com.mojang.blaze3d.platform.InputConstants;

import cyou.rimuru.rimulib.mc1211.client.text.Overlay;
import cyou.rimuru.rimulib.mc1211.client.text.TessType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows the progress of {@link ShaderWarmup} while it compiles a few programs each frame, then
 * moves on to the next screen, or to the GPU warning when shaders broke.
 */
public final class ShaderWarmupScreen extends Screen {

    /** Time a frame may spend compiling. */
    private static final long BUDGET_NANOS = 4_000_000L;

    /**
     * May be null. It is then never drawn underneath, and leaving switches to no screen.
     */
    private final Screen next;
    private final WarmupLook look = new WarmupLook();

    private boolean left;
    /** Whether {@link #next} has been initialised for drawing underneath. */
    private boolean under;

    public ShaderWarmupScreen(final Screen next) {
        super(Component.translatable("gui.rimulib.warmup.compiling", "rimulib"));
        this.next = next;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the next screen is reinitialised at the new size before it
        // is drawn again.
        this.under = false;
    }

    @Override
    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        /* Space skips the animation. */
        if (key == InputConstants.KEY_SPACE) {
            this.look.skip();
            return true;
        }

        // Escape reaches onClose through the default handling.
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape leaves for the next screen. */
    @Override
    public void onClose() {
        this.leave();
    }

    @Override
    public void removed() {
        /* Closed from outside before the walk finished: let the warmup be offered again. */
        if (!this.left && !ShaderWarmup.done()) {
            // removed also runs after leave, and left keeps that case from offering the screen
            // again.
            ShaderWarmup.offerAgain();
        }
    }

    @Override
    public void tick() {
        /* Leave once the look is gone, or right away when the finished walk found broken shaders. */
        if (this.look.gone() || ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty() && !GpuCheck.ignored()) {
            this.leave();
        }
    }

    private void leave() {
        if (this.left) {
            return;
        }
        this.left = true;

        final boolean broken = ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty() && !GpuCheck.ignored();
        // Repeats the check from tick, so leaving by Escape or by the look ending still goes to
        // the GPU warning when shaders broke.
        this.minecraft.setScreen(broken ? new GpuIncompatibleScreen(GpuCheck.withBrokenShaders(ShaderWarmup.broken())) : this.next);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partial) {
        // Once the look is skipped, this screen compiles no further programs.
        if (!ShaderWarmup.done() && !this.look.skipped()) {
            ShaderWarmup.step(BUDGET_NANOS);
        }

        /* The next screen is drawn underneath once the look asks for it, initialised the first time. */
        if (this.look.menuUnder() && this.next != null) {
            if (!this.under) {
                this.under = true;
                this.next.init(this.minecraft, this.width, this.height);
            }
            // With the mouse at -1,-1, nothing underneath shows a hover state. The flush draws the
            // next screen before the overlay.
            this.next.renderWithTooltip(graphics, -1, -1, partial);
            graphics.flush();
        }

        Overlay.begin(graphics);
        // The last argument scales the look by window height in pixels over 710, so 710 gives 1.0
        // and 1420 gives 2.0.
        this.look.draw(new WarmupLook.Canvas() {

            @Override
            public void fill(final int x0, final int y0, final int x1, final int y1, final int argb) {
                graphics.fill(x0, y0, x1, y1, argb);
            }

            @Override
            public void type(
                final WarmupLook.Type type, final String text, final float x, final float y,
                final float align, final float size, final int argb
            ) {
                // The colour is forced opaque and the alpha byte is passed on its own. The
                // unsigned shift keeps 0xFF from turning negative, so 0x80FFFFFF gives 128/255,
                // about 0.5.
                TessType.draw(
                    graphics, face(type), text, x, y, align, size, 0f,
                    TessType.Paint.flat(argb | 0xff000000), (argb >>> 24) / 255f, 1f
                );
            }

            @Override
            public float typeWidth(final WarmupLook.Type type, final String text, final float size) {
                return TessType.width(graphics, face(type), text, size, 0f);
            }

            @Override
            public void veil(final float cx, final float cy, final float hw, final float hh, final float a) {
                TessType.veil(graphics, cx, cy, hw, hh, a);
            }

            @Override
            public void push(final float scale) {
                graphics.pose().pushPose();
                graphics.pose().scale(scale, scale, 1f);
            }

            @Override
            public void pop() {
                graphics.pose().popPose();
            }
        }, Overlay.width(graphics), Overlay.height(graphics), this.minecraft.getWindow().getHeight() / 710f);
        Overlay.end(graphics);
    }

    private static TessType.Face face(final WarmupLook.Type type) {
        return switch (type) {
            case TITLE -> TessType.Face.DISPLAY;
            case LABEL -> TessType.Face.LABEL;
            case FIGURE -> TessType.Face.MONO;
        };
    }
}
