// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** One hit box of the dragon; damage to it goes to the dragon. */
public class EnderDragonPart extends Entity {

    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(new EntityType<>(width, height), parentMob.level());
        this.parentMob = parentMob;
        this.name = name;
    }
}
