/*
 * Adds the library's own sound sliders to the vanilla sound options screen. The hook runs at the
 * end of the screen's option setup, so the vanilla entries are already in the list. It then
 * appends a left-aligned heading, a full-width MASTER slider, and a row of small MUSIC, EFFECTS
 * and UI sliders.
 */
package cyou.rimuru.rimulib.mc1211.client.mixin;

import cyou.rimuru.rimulib.mc1211.client.sound.SoundChannel;
import cyou.rimuru.rimulib.mc1211.client.sound.SoundSliders;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundOptionsScreen.class)
public abstract class SoundOptionsScreenMixin extends OptionsSubScreen {
    /**
     * This only matches the OptionsSubScreen constructor so the class compiles; Mixin does not use
     * it.
     */
    private SoundOptionsScreenMixin(Screen parent, Options options, Component title) {
        super(parent, options, title);
    }

    /** Appends the library's sound sliders at the end of the vanilla list. */
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void rimulib$sliders(CallbackInfo ci) {
        // When the screen built no options list, nothing is appended.
        if (list == null) {
            return;
        }
        // The heading is 310 wide and 20 tall.
        StringWidget heading = new StringWidget(310, 20, Component.translatable("options.rimulib.sound"), font);
        list.addSmall(heading.alignLeft(), null);
        list.addBig(SoundSliders.get(SoundChannel.MASTER));
        list.addSmall(
                SoundSliders.get(SoundChannel.MUSIC),
                SoundSliders.get(SoundChannel.EFFECTS),
                SoundSliders.get(SoundChannel.UI));
    }
}
