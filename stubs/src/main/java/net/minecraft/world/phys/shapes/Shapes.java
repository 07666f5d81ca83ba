// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.phys.shapes;

public final class Shapes {

    private static final VoxelShape BLOCK = new VoxelShape(true);
    private static final VoxelShape EMPTY = new VoxelShape(false);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** Whether the shape covers the whole face (any side of a full cube does). */
    public static boolean isFaceFull(VoxelShape shape, net.minecraft.core.Direction face) {
        return shape.full;
    }
}
