// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The properties the stand-in's blocks carry. */
public final class BlockStateProperties {

    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);

    private BlockStateProperties() {
    }
}
