// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A kind of item. */
public class Item {

    public Item(Properties properties) {
    }

    /** {@code item.<namespace>.<path>} of the id it is registered under. */
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static class Properties {
    }
}
