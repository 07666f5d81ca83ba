// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A chunk's light, sent to a client; keeps which chunk it was. */
public class ClientboundLightUpdatePacket implements Packet<Object> {

    private final int x;
    private final int z;

    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = pos.x();
        this.z = pos.z();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
