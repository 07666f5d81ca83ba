// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player; a dead player stays in the level until it respawns. */
public abstract class Player extends LivingEntity {

    private final Inventory inventory = new Inventory(this);

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Shows a message above the hotbar; a player without a screen sees nothing. */
    public void sendOverlayMessage(Component message) {
    }

    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    @Override
    public void tick() {
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
    }
}
