// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk position; packs into a long as x in the low and z in the high 32 bits. */
public record ChunkPos(int x, int z) {

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long pack(BlockPos pos) {
        return pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long pack() {
        return pack(x, z);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos(getX(packed), getZ(packed));
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }
}
