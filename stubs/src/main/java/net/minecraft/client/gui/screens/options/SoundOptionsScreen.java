// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The Music and Sounds page. */
public class SoundOptionsScreen extends OptionsSubScreen {

    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.sounds.title"));
    }

    @Override
    protected void addOptions() {
        list.addHeader(Component.translatable("options.sounds.title"));
    }
}
