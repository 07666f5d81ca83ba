// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** The client's gui: the in-game overlay and the open screen, if any. */
public class Gui {

    public final Hud hud = new Hud();
    private Screen screen;
    private Overlay overlay;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen and opens {@code screen}, laid out at the gui's size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) old.removed();
        if (screen != null) {
            Window window = Minecraft.getInstance().getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The overlay drawn over everything (loading), or null. */
    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** Draws the HUD: every registered HUD element, in order. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElementRegistry.render(graphics, deltaTracker);
    }
}
