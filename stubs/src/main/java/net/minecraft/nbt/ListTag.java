// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ListTag implements Tag {

    private final List<Tag> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    public Tag get(int index) {
        return list.get(index);
    }

    /**
     * A negative index throws here, whereas the game's list gives the fallback for any index out
     * of range.
     */
    public double getDoubleOr(int index, double fallback) {
        return index < list.size() && list.get(index) instanceof DoubleTag d ? d.value() : fallback;
    }

    public float getFloatOr(int index, float fallback) {
        return index < list.size() && list.get(index) instanceof FloatTag f ? f.value() : fallback;
    }

    public Stream<CompoundTag> compoundStream() {
        return list.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.add(t.copy()));
        return copy;
    }
}
