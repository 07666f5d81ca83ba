/*
 * Runs at the end of the vanilla sound screen's addOptions and adds one header plus four sliders,
 * one per channel, all fetched from SoundSliders. Nothing is added when the screen has no option
 * list yet.
 */
package cyou.rimuru.rimulib.client.mixin;

import cyou.rimuru.rimulib.client.sound.SoundChannel;
import cyou.rimuru.rimulib.client.sound.SoundSliders;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends the Sound section after the vanilla sound options: a full-width master slider on its
 * own row, then music, effects and UI as small sliders beneath it.
 */
@Mixin(SoundOptionsScreen.class)
public abstract class SoundOptionsScreenMixin extends OptionsSubScreen {

    /**
     * This constructor only satisfies OptionsSubScreen, which has no no-argument constructor;
     * Mixin merges this class into SoundOptionsScreen rather than constructing it.
     */
    private SoundOptionsScreenMixin(Screen parent, Options options, Component title) {
        super(parent, options, title);
    }

    /**
     * TAIL places the section below every option vanilla has already added.
     */
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void rimulib$sliders(CallbackInfo ci) {
        // The inherited option list can be null, and then there is nowhere to add rows.
        if (list == null) {
            return;
        }
        list.addHeader(Component.translatable("options.rimulib.sound"));
        list.addBig(SoundSliders.get(SoundChannel.MASTER));
        // One addSmall call takes music, effects and UI, so their order here is their order on
        // screen.
        list.addSmall(SoundSliders.get(SoundChannel.MUSIC),
                SoundSliders.get(SoundChannel.EFFECTS), SoundSliders.get(SoundChannel.UI));
    }
}
