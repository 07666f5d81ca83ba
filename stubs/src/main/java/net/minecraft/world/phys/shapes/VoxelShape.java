// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.phys.shapes;

/** A block's shape: here either a full cube or nothing. */
public final class VoxelShape {

    final boolean full;

    VoxelShape(boolean full) {
        this.full = full;
    }

    public boolean isEmpty() {
        return !full;
    }
}
