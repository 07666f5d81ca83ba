// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A stack of one kind of item. */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack((Item) null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** The item, null for the empty stack. */
    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    /** The item's name in the language. */
    public Component getHoverName() {
        return isEmpty() ? Component.translatable("block.minecraft.air") : Component.translatable(item.getDescriptionId());
    }
}
