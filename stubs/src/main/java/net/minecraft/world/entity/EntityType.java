// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity;

/** A kind of entity; here only its size. */
public class EntityType<T extends Entity> {

    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>(0.6f, 1.8f);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>(0.25f, 0.25f);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = new EntityType<>(0.5f, 1.975f);
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = new EntityType<>(16f, 8f);

    private final float width;
    private final float height;

    /** Stand-in: a kind with this box size. */
    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public EntityDimensions getDimensions() {
        return new EntityDimensions(width, height);
    }

    public float getHeight() {
        return height;
    }
}
