package cyou.rimuru.rimulib.world;

import cyou.rimuru.rimulib.Rimulib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Vertical flipping of block states.
 *
 * <p>Every registered state is flipped once into a table on first use; overrides and settles must
 * be registered before that.
 */
public final class VerticalFlip {

    /**
     * These maps and SETTLE must be complete before Table is first touched. Entries added later
     * only reach states missing from the table.
     */
    private static final Map<Block, UnaryOperator<BlockState>> OVERRIDES = new ConcurrentHashMap<>();
    /** Blocks that are replaced by another block's default state once flipped. */
    private static final Map<Block, Block> SETTLE = new ConcurrentHashMap<>();

    static {
        // Loose blocks become their solid counterparts when flipped.
        settle(Blocks.SAND, Blocks.SANDSTONE);
        settle(Blocks.SUSPICIOUS_SAND, Blocks.SANDSTONE);
        settle(Blocks.RED_SAND, Blocks.RED_SANDSTONE);
        settle(Blocks.GRAVEL, Blocks.ANDESITE);
        settle(Blocks.SUSPICIOUS_GRAVEL, Blocks.ANDESITE);
    }

    private VerticalFlip() {
    }

    /**
     * Flip every state of {@code block} with {@code flip} instead of the property scan. Must be
     * called before the table is built.
     */
    public static void override(Block block, UnaryOperator<BlockState> flip) {
        // A late entry is still stored. It is used only for states missing from the table.
        if (built) {
            Rimulib.log().warn("A flip for {} came after the table was built and is ignored", block);
        }
        OVERRIDES.put(block, flip);
    }

    /**
     * Replace {@code from} with the default state of {@code to} once flipped. Must be called before
     * the table is built.
     */
    public static void settle(Block from, Block to) {
        if (built) {
            Rimulib.log().warn("A settle for {} came after the table was built and is ignored", from);
        }
        SETTLE.put(from, to);
    }

    /** The state turned upside down and then settled. */
    public static BlockState flip(BlockState state) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        // The first read of Table loads it and builds both arrays.
        var table = Table.FLIPPED;
        // States missing from the table, including a -1 id, are worked out directly instead.
        if (id >= 0 && id < table.length && table[id] != null) {
            return table[id];
        }
        return settled(mirror(state));
    }

    /** The state turned upside down, without settling. */
    public static BlockState turn(BlockState state) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        var table = Table.MIRRORED;
        if (id >= 0 && id < table.length && table[id] != null) {
            return table[id];
        }
        return mirror(state);
    }

    /** The default state of the block {@code state} settles into, or {@code state} itself. */
    private static BlockState settled(BlockState state) {
        var to = SETTLE.get(state.getBlock());
        return to == null ? state : to.defaultBlockState();
    }

    private static BlockState mirror(BlockState state) {
        var own = OVERRIDES.get(state.getBlock());
        if (own != null) {
            return own.apply(state);
        }
        BlockState out = state;
        // The "up" and "down" properties are swapped with each other after the scan.
        BooleanProperty up = null;
        BooleanProperty down = null;
        for (var property : state.getProperties()) {
            // The up and down booleans are only collected here. Flipping each one alone would not
            // move them, so they are swapped after the loop.
            if (property instanceof BooleanProperty bool && bool.getName().equals("up")) {
                up = bool;
                continue;
            }
            if (property instanceof BooleanProperty bool && bool.getName().equals("down")) {
                down = bool;
                continue;
            }
            // HANGING is toggled: hanging becomes standing and the reverse.
            if (property == BlockStateProperties.HANGING) {
                out = out.setValue(BlockStateProperties.HANGING, !out.getValue(BlockStateProperties.HANGING));
                continue;
            }
            out = flipValue(out, property);
        }
        // A state with only one of the two keeps that value. For example, up=true, down=false
        // becomes up=false, down=true.
        if (up != null && down != null) {
            boolean wasUp = out.getValue(up);
            out = out.setValue(up, out.getValue(down)).setValue(down, wasUp);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState flipValue(BlockState state, Property<T> property) {
        T value = state.getValue(property);
        // Only the vertical part flips. Horizontal directions stay, a DOUBLE slab stays, and
        // values of other types fall to default unchanged. After the switch, a value the property
        // does not allow is not set. For example, DOWN is not set on a horizontal-only facing, and
        // the state is kept.
        Object to = switch (value) {
            case Direction d -> d == Direction.UP ? Direction.DOWN
                    : d == Direction.DOWN ? Direction.UP : d;
            case Half h -> h == Half.TOP ? Half.BOTTOM : Half.TOP;
            case DoubleBlockHalf h -> h == DoubleBlockHalf.UPPER ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
            case SlabType s -> s == SlabType.TOP ? SlabType.BOTTOM
                    : s == SlabType.BOTTOM ? SlabType.TOP : s;
            case AttachFace f -> f == AttachFace.FLOOR ? AttachFace.CEILING
                    : f == AttachFace.CEILING ? AttachFace.FLOOR : f;
            case BellAttachType b -> b == BellAttachType.FLOOR ? BellAttachType.CEILING
                    : b == BellAttachType.CEILING ? BellAttachType.FLOOR : b;
            case FrontAndTop o -> orientation(o);
            case RailShape r -> rail(r);
            default -> value;
        };
        // Only values the property allows are set.
        return to == value || !property.getPossibleValues().contains(to)
                ? state : state.setValue(property, (T) to);
    }

    private static FrontAndTop orientation(FrontAndTop o) {
        // Only vertical parts flip. For example, front UP with top NORTH becomes front DOWN with
        // top NORTH. A pairing the type rejects keeps the old value.
        Direction front = o.front().getAxis() == Direction.Axis.Y ? o.front().getOpposite() : o.front();
        Direction top = o.top().getAxis() == Direction.Axis.Y ? o.top().getOpposite() : o.top();
        try {
            FrontAndTop flipped = FrontAndTop.fromFrontAndTop(front, top);
            return flipped == null ? o : flipped;
        } catch (RuntimeException e) {
            return o;
        }
    }

    private static RailShape rail(RailShape r) {
        // Upside down, a rail that rises toward east rises toward west. Flat shapes do not change.
        return switch (r) {
            case ASCENDING_EAST -> RailShape.ASCENDING_WEST;
            case ASCENDING_WEST -> RailShape.ASCENDING_EAST;
            case ASCENDING_NORTH -> RailShape.ASCENDING_SOUTH;
            case ASCENDING_SOUTH -> RailShape.ASCENDING_NORTH;
            default -> r;
        };
    }

    /** The turned and flipped state of every registered state, built on first use. */
    private static final class Table {
        static final BlockState[] MIRRORED;
        static final BlockState[] FLIPPED;

        static {
            // Set first, so any override or settle made while the table is built is warned about.
            built = true;

            int size = Block.BLOCK_STATE_REGISTRY.size();
            MIRRORED = new BlockState[size];
            FLIPPED = new BlockState[size];
            int odd = 0;
            for (int id = 0; id < size; id++) {
                BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);
                // Gaps in the ids stay null and fall back to direct computation.
                if (state == null) {
                    continue;
                }
                BlockState mirrored = mirror(state);
                MIRRORED[id] = mirrored;
                FLIPPED[id] = settled(mirrored);
                // States are shared instances, so != is an identity test. odd counts states that a
                // second turn does not bring back. Overrides and restricted property values can
                // cause this.
                if (mirror(mirrored) != state) {
                    odd++;
                }
            }
            Rimulib.log().info("Upside down table built for {} block states ({} do not turn back the same)",
                    size, odd);
        }
    }

    /** Whether the table has been built; overrides and settles added later do not reach it. */
    private static volatile boolean built;
}
