// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** How an entity tells the books of its level that it moved or was removed. */
public interface EntityInLevelCallback {

    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
