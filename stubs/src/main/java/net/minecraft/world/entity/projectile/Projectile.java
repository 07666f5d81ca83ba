// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Something shot or thrown, with the entity that shot it. */
public abstract class Projectile extends Entity {

    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner;
    }
}
