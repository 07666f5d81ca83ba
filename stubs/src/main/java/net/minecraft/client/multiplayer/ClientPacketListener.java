// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.multiplayer;

/** The client's end of the connection to a server. */
public class ClientPacketListener {
}
