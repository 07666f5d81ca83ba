// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

/** What the server has told players about one entity. */
public class ServerEntity {

    private final Entity entity;

    public ServerEntity(Entity entity) {
        this.entity = entity;
    }

    /** Tells the player to forget the entity. */
    public void removePairing(ServerPlayer player) {
        player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
    }
}
