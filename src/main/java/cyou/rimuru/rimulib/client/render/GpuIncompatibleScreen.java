/*
 * Draws a red title, a body text, one bullet per problem, the detected card line and a hint,
 * stacked from top to bottom with wrapping. Exit stops the client. Ignore calls GpuCheck.ignore,
 * which replaces the cached result with one that has no problems, and then opens the title screen.
 */
package cyou.rimuru.rimulib.client.render;

import cyou.rimuru.rimulib.Rimulib;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Lists the problems {@link GpuCheck} found with the renderer and offers two choices: Exit Game,
 * or Ignore to continue knowingly.
 */
public final class GpuIncompatibleScreen extends Screen {

    /** Title colour. */
    private static final int RED = 0xFFFF3348;

    /**
     * Shown exactly as passed, so a result from GpuCheck.withBrokenShaders also lists its shader
     * problem.
     */
    private final GpuCheck.Result result;

    public GpuIncompatibleScreen(GpuCheck.Result result) {
        super(Component.translatable("gui.rimulib.gpu.title", Rimulib.names()));
        this.result = result;
    }

    @Override
    protected void init() {
        // Two 150-wide buttons with an 8-pixel gap between them, centred. For a width of 400, Exit
        // spans 46 to 196 and Ignore spans 204 to 354, both 44 pixels above the bottom edge.
        addRenderableWidget(Button.builder(Component.translatable("gui.rimulib.gpu.exit"),
                button -> minecraft.stop()).bounds(width / 2 - 154, height - 44, 150, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.rimulib.gpu.ignore"),
                button -> {
                    // Ignoring first means later GpuCheck.result() calls already report a pass
                    // when the title screen opens.
                    GpuCheck.ignore();
                    minecraft.gui.setScreen(new TitleScreen());
                }).bounds(width / 2 + 4, height - 44, 150, 20).build());
    }

    /** Escape would silently dodge the choice; only the two buttons should decide. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Flat dark backdrop. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF07060E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int cx = width / 2;
        // The text is at most 360 wide and keeps 20-pixel margins on narrow windows; a width of
        // 300 gives 260.
        int wrap = Math.min(360, width - 40);
        // The block starts 90 above the vertical centre but never above y = 28; a height of 200
        // gives 10, which is raised to 28.
        int y = Math.max(28, height / 2 - 90);

        graphics.centeredText(font, title, cx, y, RED);
        y += 18;

        y = paragraph(graphics, Component.translatable("gui.rimulib.gpu.body"), cx, y, wrap, 0xFFE8E6F0);
        y += 8;
        for (Component problem : result.problems()) {
            y = paragraph(graphics, Component.literal("• ").append(problem), cx, y, wrap, 0xFFFFB0B8);
            y += 2;
        }
        y += 8;

        y = paragraph(graphics, result.card(), cx, y, wrap, 0xFF8C88A8);
        y += 10;
        paragraph(graphics, Component.translatable("gui.rimulib.gpu.hint", Rimulib.names()), cx, y, wrap,
                0xFFB8B4CC);
    }

    private int paragraph(GuiGraphicsExtractor graphics, Component text, int cx, int y, int wrap,
            int color) {
        for (FormattedCharSequence line : font.split(text, wrap)) {
            graphics.centeredText(font, line, cx, y, color);
            // Each wrapped line advances by the font height plus one pixel. The returned y lies
            // just below the last line, so the next paragraph can continue from it.
            y += font.lineHeight + 1;
        }
        return y;
    }
}
