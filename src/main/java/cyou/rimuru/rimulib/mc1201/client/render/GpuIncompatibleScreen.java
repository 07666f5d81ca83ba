/*
 * Shows a full-screen notice built from a GpuCheck.Result. Initialisation adds an exit button and
 * an ignore button; the ignore button calls GpuCheck.ignore, so later GpuCheck.result calls report
 * no problems, then opens the title screen. Rendering paints an opaque background, then the
 * widgets, then stacks the title, body, one bullet per problem, a renderer and version line, and a
 * hint downward, with paragraph returning the next free y each time.
 */
package cyou.rimuru.rimulib.mc1201.client.render;

import cyou.rimuru.rimulib.mc1201.Rimulib;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Notice listing the problems {@link GpuCheck} found. The player gets two buttons: leave the game,
 * or ignore the problems and continue to the title screen.
 */
public final class GpuIncompatibleScreen extends Screen {

    private static final int RED = 0xFFFF3348;

    private final GpuCheck.Result result;

    public GpuIncompatibleScreen(GpuCheck.Result result) {
        super(Component.m_237110_("gui.rimulib.gpu.title", Rimulib.names()));
        this.result = result;
    }

    @Override
    protected void m_7856_() {
        // The two 150-wide buttons sit 8 px apart around the centre, from cx-154 to cx-4 and from
        // cx+4 to cx+154, 44 px above the bottom edge.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.rimulib.gpu.exit"),
                button -> f_96541_.m_91395_())
                .m_252987_(f_96543_ / 2 - 154, f_96544_ - 44, 150, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.rimulib.gpu.ignore"),
                button -> {
                    GpuCheck.ignore();
                    f_96541_.m_91152_(new TitleScreen());
                })
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - 44, 150, 20)
                .m_253136_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        // No accidental escape past this notice — the player must choose.
        return false;
    }

    private void background(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF07060E);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first so that super's widgets are drawn over it.
        background(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int cx = f_96543_ / 2;
        // Text wraps at 360 px, or at 40 px less than the screen width when the screen is
        // narrower; a 300-wide screen gives 260.
        int wrap = Math.min(360, f_96543_ - 40);
        // The text block starts 90 px above centre but never above y=28; a 240-high screen gives
        // 30.
        int y = Math.max(28, f_96544_ / 2 - 90);

        graphics.m_280653_(f_96547_, f_96539_, cx, y, RED);
        y += 18;

        y = paragraph(graphics, Component.m_237115_("gui.rimulib.gpu.body"), cx, y, wrap, 0xFFE8E6F0) + 8;

        for (Component problem : result.problems()) {
            y = paragraph(graphics, Component.m_237113_("\u2022 ").m_7220_(problem), cx, y, wrap, 0xFFFFB0B8) + 2;
        }

        y += 8;
        y = paragraph(graphics, Component.m_237110_("gui.rimulib.gpu.card",
                result.renderer(), result.version()), cx, y, wrap, 0xFF8C88A8) + 10;
        paragraph(graphics, Component.m_237110_("gui.rimulib.gpu.hint", Rimulib.names()),
                cx, y, wrap, 0xFFB8B4CC);
    }

    /**
     * Each wrapped line advances y by the font height plus 1, and the y below the last line is
     * returned; text that wraps to no lines returns y unchanged.
     */
    private int paragraph(GuiGraphics graphics, Component text, int cx, int y, int wrap, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(text, wrap)) {
            graphics.m_280364_(f_96547_, line, cx, y, color);
            y += f_96547_.f_92710_ + 1;
        }
        return y;
    }
}
