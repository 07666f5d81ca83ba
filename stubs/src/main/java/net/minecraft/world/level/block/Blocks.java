// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The blocks the callers name; AIR comes first, so its state id is 0. */
public final class Blocks {

    public static final Block AIR = block("air", Properties.of().air());
    public static final Block CAVE_AIR = block("cave_air", Properties.of().air());
    public static final Block VOID_AIR = block("void_air", Properties.of().air());
    public static final Block STONE = block("stone", Properties.of());
    public static final Block DIRT = block("dirt", Properties.of());
    public static final Block GRASS_BLOCK = new SpreadingSnowyDirtBlock(Properties.of().randomTicks()).named("grass_block");
    public static final Block ANDESITE = block("andesite", Properties.of());
    public static final Block SAND = block("sand", Properties.of());
    public static final Block RED_SAND = block("red_sand", Properties.of());
    public static final Block GRAVEL = block("gravel", Properties.of());
    public static final Block SANDSTONE = block("sandstone", Properties.of());
    public static final Block RED_SANDSTONE = block("red_sandstone", Properties.of());
    public static final Block SUSPICIOUS_SAND = block("suspicious_sand", Properties.of().blockEntity());
    public static final Block SUSPICIOUS_GRAVEL = block("suspicious_gravel", Properties.of().blockEntity());
    public static final Block CHEST = block("chest", Properties.of().blockEntity());
    public static final Block WATER = block("water", Properties.of().liquid(false));
    public static final Block LAVA = block("lava", Properties.of().liquid(true));
    /**
     * Each of these three has only the one property named, while in the game a slab and a lantern
     * also have a waterlogged property and a piston an extended one, so their state counts and ids
     * differ here.
     */
    public static final Block OAK_SLAB = new Block(Properties.of(), BlockStateProperties.SLAB_TYPE).named("oak_slab");
    public static final Block LANTERN = new Block(Properties.of(), BlockStateProperties.HANGING).named("lantern");
    public static final Block PISTON = new Block(Properties.of(), BlockStateProperties.FACING).named("piston");

    private Blocks() {
    }

    private static Block block(String name, Properties properties) {
        return new Block(properties).named(name);
    }
}
