// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk with its light, sent to a client; keeps which chunk it was. */
public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {

    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
