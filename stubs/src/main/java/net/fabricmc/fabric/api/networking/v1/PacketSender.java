// Stand-in for Fabric API (not served by any registry here): called members only.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to the other side of one connection (nothing here sends through it). */
public interface PacketSender {
}
