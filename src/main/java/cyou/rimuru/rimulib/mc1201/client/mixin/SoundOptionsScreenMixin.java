package cyou.rimuru.rimulib.mc1201.client.mixin;

import cyou.rimuru.rimulib.mc1201.client.sound.SoundChannel;
import cyou.rimuru.rimulib.mc1201.client.sound.SoundSliders;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.SoundOptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a Rimulib section with the channel sliders (master, music, effects, UI) to the vanilla
 * Sound settings screen, below a heading row.
 */
@Mixin(SoundOptionsScreen.class)
public abstract class SoundOptionsScreenMixin extends OptionsSubScreen {

    @Shadow private OptionsList f_244146_;

    /** Hidden spacer row whose position the section heading is drawn at. */
    @Unique private AbstractWidget rimulib$heading;

    private SoundOptionsScreenMixin(Screen parent, Options options, Component title) {
        super(parent, options, title);
    }

    /** Appends the heading row and the channel sliders once the vanilla list exists. */
    @Inject(method = "m_7856_", at = @At("TAIL"))
    private void rimulib$sliders(CallbackInfo ci) {
        // Without the vanilla list there is nowhere to append, so the whole section is skipped.
        if (f_244146_ == null) {
            return;
        }
        // An invisible, inactive row reserves the space for the heading label.
        OptionInstance<Boolean> spacer = OptionInstance.m_231525_("options.rimulib.sound", false);
        f_244146_.m_232528_(spacer);
        // The row widget is looked up from the same OptionInstance just added, so the spacer must
        // be added first.
        rimulib$heading = f_244146_.m_232535_(spacer);
        if (rimulib$heading != null) {
            // Hidden and inactive, the row shows no control and takes no clicks. Only its position
            // is used, for the heading label.
            rimulib$heading.f_93624_ = false;
            rimulib$heading.f_93623_ = false;
        }
        f_244146_.m_232528_(SoundSliders.get(SoundChannel.MASTER));
        // Music and effects share one row. UI sits alone, and the null leaves its second column
        // empty.
        f_244146_.m_232530_(SoundSliders.get(SoundChannel.MUSIC), SoundSliders.get(SoundChannel.EFFECTS));
        f_244146_.m_232530_(SoundSliders.get(SoundChannel.UI), null);
    }

    /** Draws the heading label on the spacer row while that row lies inside the list's visible area. */
    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void rimulib$heading(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                                 CallbackInfo ci) {
        AbstractWidget heading = rimulib$heading;
        // The label is drawn only when the whole 20 px row fits between the 32 px top and bottom
        // margins. Example: at height 240, the row's y must lie in 32..188, else it would overlap
        // the list edges.
        if (heading == null || !(heading.m_252907_() >= 32
                && heading.m_252907_() + 20 <= f_96544_ - 32)) {
            return;
        }
        // The label sits at the row's left edge, 11 px down inside the row.
        graphics.m_280430_(f_96547_, Component.m_237115_("options.rimulib.sound"),
                heading.m_252754_(), heading.m_252907_() + 11, 0xFFFFFF);
    }
}
