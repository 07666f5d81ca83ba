// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block with one state; the state is numbered in {@link #BLOCK_STATE_REGISTRY} when the block is made. */
public class Block extends BlockBehaviour {

    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final BlockState defaultState;
    private final java.util.List<BlockState> states = new java.util.ArrayList<>();
    private String name = "";

    public Block(BlockBehaviour.Properties properties) {
        this(properties, new net.minecraft.world.level.block.state.properties.Property<?>[0]);
    }

    /** A block with one state per combination of the properties' values; the first is the default. */
    public Block(BlockBehaviour.Properties properties, net.minecraft.world.level.block.state.properties.Property<?>... stateProperties) {
        super(properties);
        java.util.List<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>> combos =
                java.util.List.of(java.util.Map.of());
        for (var property : stateProperties) {
            var next = new java.util.ArrayList<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>>();
            for (var combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    var more = new java.util.LinkedHashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        for (var combo : combos) {
            BlockState state = new BlockState(this, properties, combo);
            states.add(state);
            BLOCK_STATE_REGISTRY.add(state);
        }
        defaultState = states.getFirst();
    }

    public java.util.List<BlockState> getPossibleStates() {
        return states;
    }

    Block named(String name) {
        this.name = name;
        return this;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public static boolean isFaceFull(net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.core.Direction face) {
        return net.minecraft.world.phys.shapes.Shapes.isFaceFull(shape, face);
    }

    /** 0 (air's id) for a null state, as the game does. */
    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    /** Air for an id out of range. */
    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public String toString() {
        return name;
    }
}
