// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag implements Tag {

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putInt(String key, int value) {
        tags.put(key, new PlainTag(value));
    }

    /**
     * Only an int stored by putInt is found here, whereas the game's class also reads a byte or
     * any other number tag as an int.
     */
    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof PlainTag(Integer i) ? Optional.of(i) : Optional.empty();
    }

    public void putByte(String key, byte value) {
        tags.put(key, new PlainTag(value));
    }

    public Optional<Byte> getByte(String key) {
        return tags.get(key) instanceof PlainTag(Byte b) ? Optional.of(b) : Optional.empty();
    }

    public void putString(String key, String value) {
        tags.put(key, new PlainTag(value));
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof PlainTag(String s) ? s : fallback;
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new PlainTag(value));
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof PlainTag(int[] a) ? Optional.of(a) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }
}
