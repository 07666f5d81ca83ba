// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** One state of a block; compared by identity. */
public class BlockState {

    private final Block block;
    private final boolean air;
    private final boolean randomlyTicking;
    private final boolean blocksMotion;
    private final boolean blockEntity;
    private final FluidState fluid;
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values;

    public BlockState(Block block, BlockBehaviour.Properties properties) {
        this(block, properties, java.util.Map.of());
    }

    public BlockState(Block block, BlockBehaviour.Properties properties,
            java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        this.values = values;
        this.block = block;
        this.air = properties.air;
        this.randomlyTicking = properties.randomTicks;
        this.blocksMotion = properties.collision;
        this.blockEntity = properties.blockEntity;
        this.fluid = properties.fluid == 0 ? FluidState.EMPTY : properties.fluid == 1 ? FluidState.STILL : FluidState.TICKING;
    }

    public java.util.Collection<net.minecraft.world.level.block.state.properties.Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + this);
        return (T) values.get(property);
    }

    /** The block's state with this value for the property and the same values otherwise. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set " + property + " to " + value + " on " + this);
        }
        for (BlockState other : block.getPossibleStates()) {
            boolean same = true;
            for (var e : values.entrySet()) {
                Object want = e.getKey() == property ? value : e.getValue();
                if (!want.equals(other.values.get(e.getKey()))) {
                    same = false;
                    break;
                }
            }
            if (same) return other;
        }
        throw new IllegalStateException("No state of " + block + " with " + property + "=" + value);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isRandomlyTicking() {
        return randomlyTicking;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public boolean hasBlockEntity() {
        return blockEntity;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    /** A full cube for a block that blocks motion, else nothing. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        // Unlike the game, which returns each state's own shape (a bottom slab gives a half-height
        // box), this stub gives a full cube to every state that blocks motion, whatever its
        // property values.
        return blocksMotion ? net.minecraft.world.phys.shapes.Shapes.block() : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    /** What the camera cannot see through: the same full cube or nothing. */
    public net.minecraft.world.phys.shapes.VoxelShape getVisualShape(net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    /** Whether a fluid flowing in may take this block's place: anything that does not block motion. */
    public boolean canBeReplaced(net.minecraft.world.level.material.Fluid fluid) {
        return !blocksMotion;
    }

    @Override
    public String toString() {
        // The game prints the namespaced registry id and the property values in square brackets,
        // such as Block{minecraft:stone}; here the bare name and the map's own brace form appear.
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
