/*
 * Brackets the HUD render pass with whitespace hooks. WhiteSpace.beforeHud runs at the head of
 * Gui.render, before any vanilla HUD element draws. WhiteSpace.render runs at its tail, so its
 * layer is drawn over everything else. The raised priority sets where these injections fall among
 * other mixins on Gui.
 */
package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.magic.WhiteSpace;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Renders the whitespace layer on top of the whole HUD. */
@Mixin(value = Gui.class, priority = 1500)
abstract class GuiMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void rimulib$whiteSpaceMirror(GuiGraphics guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        WhiteSpace.beforeHud();
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void rimulib$whiteSpace(GuiGraphics guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // The layer is interpolated with the frame's game-time partial tick.
        WhiteSpace.render(guiGraphics, deltaTracker.getGameTimeDeltaPartialTick(true));
    }
}
