// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** An options page: a list of option rows, filled by {@link #addOptions}. */
public abstract class OptionsSubScreen extends Screen {

    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList();
        addOptions();
    }

    protected abstract void addOptions();

    /** Stand-in: the option rows, null before the screen is opened. */
    public OptionsList list() {
        return list;
    }
}
