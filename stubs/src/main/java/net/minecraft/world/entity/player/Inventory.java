// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/** A player's slots: the selected hotbar slot is the main hand, slot 40 the off hand. */
public class Inventory {

    public static final int SLOT_OFFHAND = 40;

    private final Player player;
    private final ItemStack[] items = new ItemStack[41];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        if (slot == selected) return player.getMainHandItem();
        if (slot == SLOT_OFFHAND) return player.getOffhandItem();
        return items[slot];
    }
}
