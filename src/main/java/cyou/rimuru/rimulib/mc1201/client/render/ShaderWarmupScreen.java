package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.client.text.Overlay;
import cyou.rimuru.rimulib.mc1201.client.text.TessType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Screen shown while shaders warm up; it advances the warmup each frame.
 */
public final class ShaderWarmupScreen extends Screen {
    /** How much of a frame may be spent compiling before yielding it. */
    private static final long BUDGET_NANOS = 4_000_000L;

    private final Screen next;
    private final WarmupLook look = new WarmupLook();

    /** Whether the hand-off already happened. */
    private boolean left;
    private boolean under;

    public ShaderWarmupScreen(Screen next) {
        super(Component.m_237110_("gui.rimulib.warmup.compiling", new Object[]{"rimulib"}));
        this.next = next;
    }

    @Override
    protected void m_7856_() {
        // Clearing this makes the next render call set up the screen underneath again with the
        // current size.
        under = false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Space skips the look and is consumed, so it is not passed on.
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            look.skip();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        leave();
    }

    @Override
    public void m_7861_() {
        // Removed before finishing: let the warmup be offered again.
        if (!left && !ShaderWarmup.done()) ShaderWarmup.offerAgain();
    }

    @Override
    public void m_86600_() {
        // Leave once the look is gone, or as soon as broken shaders must be reported.
        if (look.gone() || (ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty()
                && !GpuCheck.ignored())) {
            leave();
        }
    }

    /** Hands over to the next screen, or to the GPU incompatibility screen when shaders broke. */
    private void leave() {
        if (left) return;
        left = true;
        // An unfinished warmup never counts as broken, so leaving early always goes to next.
        boolean broken = ShaderWarmup.done() && !ShaderWarmup.broken().isEmpty()
                && !GpuCheck.ignored();
        f_96541_.m_91152_(
                broken
                        ? new GpuIncompatibleScreen(GpuCheck.withBrokenShaders(ShaderWarmup.broken()))
                        : next);
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Once the look is skipped, no further entries are compiled from this screen.
        if (!ShaderWarmup.done() && !look.skipped()) ShaderWarmup.step(BUDGET_NANOS);

        // Draw the next screen underneath once the look asks for it, with the mouse kept off-screen.
        if (look.menuUnder() && next != null) {
            if (!under) {
                under = true;
                next.m_6575_(f_96541_, this.f_96543_, this.f_96544_);
            }
            next.m_280264_(gfx, -1, -1, partialTick);
            gfx.m_280262_();
        }

        Overlay.begin(gfx);
        look.draw(new WarmupLook.Canvas() {
            @Override public void fill(int x0, int y0, int x1, int y1, int argb) {
                gfx.m_280509_(x0, y0, x1, y1, argb);
            }

            @Override public void type(WarmupLook.Type which, String text, float x, float y, float at,
                    float size, int argb) {
                TessType.draw(gfx, face(which), text, x, y, at, size, 0f,
                        TessType.Paint.flat(argb | 0xFF000000), (argb >>> 24) / 255f, 1f);
            }

            @Override public float typeWidth(WarmupLook.Type which, String text, float size) {
                return TessType.width(gfx, face(which), text, size, 0f);
            }

            @Override public void veil(float cx, float cy, float rx, float ry, float alpha) {
                TessType.veil(gfx, cx, cy, rx, ry, alpha);
            }

            @Override public void push(float s) {
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_85841_(s, s, 1f);
            }

            @Override public void pop() {
                gfx.m_280168_().m_85849_();
            }
        }, Overlay.width(gfx), Overlay.height(gfx), f_96541_.m_91268_().m_85442_() / 710f);
        Overlay.end(gfx);
    }

    private static TessType.Face face(WarmupLook.Type which) {
        return switch (which) {
            case TITLE -> TessType.Face.DISPLAY;
            case LABEL -> TessType.Face.LABEL;
            case FIGURE -> TessType.Face.MONO;
        };
    }
}
