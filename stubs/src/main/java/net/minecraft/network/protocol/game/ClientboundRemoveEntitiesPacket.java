// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

/** Tells a client to forget entities by id. */
public record ClientboundRemoveEntitiesPacket(IntList entityIds) implements Packet<Object> {

    public ClientboundRemoveEntitiesPacket(IntList entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this(IntList.of(entityIds));
    }

    public IntList getEntityIds() {
        return entityIds;
    }
}
