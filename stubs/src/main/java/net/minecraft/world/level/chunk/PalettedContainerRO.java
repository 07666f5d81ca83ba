// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import net.minecraft.network.FriendlyByteBuf;

/** A paletted container read only. */
public interface PalettedContainerRO<T> {

    T get(int x, int y, int z);

    void write(FriendlyByteBuf buf);

    int getSerializedSize();

    boolean maybeHas(Predicate<T> predicate);

    PalettedContainer<T> copy();

    /** An empty container of the same kind. */
    PalettedContainer<T> recreate();

    /** Palette entries and the cells' packed palette indices at bitsPerEntry (none when 0). */
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage, int bitsPerEntry) {
    }
}
