// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

import java.util.function.Supplier;

/** How one kind of saved data is made new and read and written; the data fixer type is unused here. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
