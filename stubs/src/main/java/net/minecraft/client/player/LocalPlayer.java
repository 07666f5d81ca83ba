// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's own player. */
public class LocalPlayer extends Player {

    public LocalPlayer(Level level) {
        super(level);
    }

    /** The chat lines this client was shown, oldest first. */
    public final java.util.List<Component> chat = new java.util.ArrayList<>();

    /** A line in this client's chat. */
    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    /** Shown above the hotbar of this client's hud. */
    @Override
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(message);
    }
}
