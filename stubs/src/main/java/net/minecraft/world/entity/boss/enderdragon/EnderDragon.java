// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** The dragon, with part hit boxes that move with it. */
public class EnderDragon extends LivingEntity {

    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level, 200f);
        subEntities = new EnderDragonPart[] {
                new EnderDragonPart(this, "head", 1f, 1f),
                new EnderDragonPart(this, "body", 5f, 3f),
                new EnderDragonPart(this, "tail", 2f, 2f)};
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (subEntities != null) {
            for (EnderDragonPart part : subEntities) part.setPos(x, y, z);
        }
    }
}
