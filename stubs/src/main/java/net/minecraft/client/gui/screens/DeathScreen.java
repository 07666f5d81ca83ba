// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The screen shown when the player has died. */
public class DeathScreen extends Screen {

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
    }
}
