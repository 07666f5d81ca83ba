/*
 * Full-screen notice shown for a failed GpuCheck result. It draws a dark fill, a red title, a body
 * text, one bullet per problem, the renderer and version, and a hint, each wrapped and centred and
 * stacked downward. Two buttons are the only way out: one stops the client, the other calls
 * GpuCheck.ignore and opens a new title screen. Esc is disabled and the screen does not pause the
 * game.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import cyou.rimuru.rimulib.mc1211.Rimulib;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GpuIncompatibleScreen extends Screen {
    private static final int RED = 0xFFFF3348;
    private final GpuCheck.Result result;

    public GpuIncompatibleScreen(GpuCheck.Result result) {
        super(Component.translatable("gui.rimulib.gpu.title", Rimulib.names()));
        this.result = result;
    }

    @Override
    protected void init() {
        // Both buttons are 150 wide with an 8-pixel gap around the centre: exit spans cx-154 to
        // cx-4, ignore spans cx+4 to cx+154, and both sit 44 px above the bottom.
        addRenderableWidget(Button.builder(Component.translatable("gui.rimulib.gpu.exit"), button -> minecraft.stop())
                .bounds(width / 2 - 154, height - 44, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.rimulib.gpu.ignore"), button -> {
            // The cached result is replaced first, so any later GpuCheck.result() call sees no
            // problems.
            GpuCheck.ignore();
            minecraft.setScreen(new TitleScreen());
        }).bounds(width / 2 + 4, height - 44, 150, 20).build());
    }

    /** Never close without the decision -- no Esc escape hatch. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The dark fill from render is the whole background; the default menu background is not drawn over it. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
    }

    /** Solid dark fill as the screen background. */
    private void background(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0xFF07060E);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The fill must come before super.render, or it would cover the buttons.
        background(graphics);
        super.render(graphics, mouseX, mouseY, partial);
        int cx = width / 2;
        // The text wraps at 360 px, narrowed to keep 20 px margins on small windows; for example,
        // width 300 gives 260.
        int wrap = Math.min(360, width - 40);
        // The block starts 90 px above the middle but no higher than y=28; for example, height 240
        // gives max(28, 30) = 30.
        int y = Math.max(28, height / 2 - 90);

        graphics.drawCenteredString(font, title, cx, y, RED);
        y += 18;
        // Gaps down the screen are 18 after the title, 8 after the body, 2 after each bullet, 8
        // more before the card line and 10 after it.
        y = paragraph(graphics, Component.translatable("gui.rimulib.gpu.body"), cx, y, wrap, 0xFFE8E6F0) + 8;
        for (Component problem : result.problems()) {
            y = paragraph(graphics, Component.literal("• ").append(problem), cx, y, wrap, 0xFFFFB0B8) + 2;
        }
        y += 8;
        y = paragraph(graphics, Component.translatable("gui.rimulib.gpu.card", result.renderer(), result.version()),
                cx, y, wrap, 0xFF8C88A8) + 10;
        paragraph(graphics, Component.translatable("gui.rimulib.gpu.hint", Rimulib.names()), cx, y, wrap, 0xFFB8B4CC);
    }

    private int paragraph(GuiGraphics graphics, Component text, int cx, int y, int wrap, int color) {
        // Each wrapped line moves down by lineHeight + 1, and the returned y lies below the last
        // line, so calls can be chained.
        for (FormattedCharSequence line : font.split(text, wrap)) {
            graphics.drawCenteredString(font, line, cx, y, color);
            y += font.lineHeight + 1;
        }
        return y;
    }
}
