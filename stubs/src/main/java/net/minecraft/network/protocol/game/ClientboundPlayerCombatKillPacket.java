// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Opens the death screen of the player with this id. */
public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<Object> {
}
