// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<Object> {
}
