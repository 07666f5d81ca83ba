/*
 * Checks SectionCut, which clears each cell above its column's floor within one section whose
 * bottom sits at y 32. Sections are built through SectionCodec.build from single-state, linear and
 * global palettes and cut. Each cell is then checked both through the section and through
 * SectionCodec's decoded ids. Beyond the cells, the returned count must equal the non-air cells
 * cleared, the biome bytes must stay as they were, and the written bytes and ticking counts must
 * match a section rebuilt from copied states. A cut that is refused returns -1 and one with
 * nothing to clear returns 0; both leave the array slot on the same section object.
 */
package cyou.rimuru.rimulib.terrain;

import cyou.rimuru.rimulib.mixin.LevelChunkSectionAccessor;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The bulk cut patches a section's wire bytes; read back, the section holds exactly what the cut asked for. */
class SectionCutTest {

    static final PalettedContainerFactory FACTORY = PalettedContainerFactory.create();
    /**
     * The world y of the section's lowest cell, so local y 0 to 15 covers y 32 to 47.
     */
    static final int BASE = 32;
    /**
     * The floor value that marks a column the cut must leave alone.
     */
    static final int UNTOUCHED = Integer.MIN_VALUE;

    /** Floors in, below and above the section, and uncut columns. */
    static int[] floors() {
        int[] floor = new int[256];
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            // Floors run from 29 to 50, below, within and above the section; for example lx 1, lz
            // 0 gives 29 + 7 = 36, so local y 5 and up is cleared, while lx 0, lz 0 has (0 + 0) %
            // 5 == 0 and is left untouched.
            floor[lx * 16 + lz] = (lx + lz) % 5 == 0 ? UNTOUCHED : BASE - 3 + (lx * 7 + lz * 3) % 22;
        }
        return floor;
    }

    static LevelChunkSection section(List<BlockState> states) {
        int[] indices = new int[4096];
        // The index formula spreads all the states across the cells, so every palette entry is
        // used.
        for (int i = 0; i < 4096; i++) indices[i] = (i * 31 + i / 7) % states.size();
        return SectionCodec.build(FACTORY, states, indices, FACTORY.createForBiomes());
    }

    static byte[] biomes(LevelChunkSection section) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        section.getBiomes().write(buf);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    /** Cuts the section and checks every cell, the counts and the biomes against the states it held. */
    static void cutsExactly(LevelChunkSection section, int[] floor, boolean whole) {
        BlockState[] was = new BlockState[4096];
        int cleared = 0;
        for (int i = 0; i < 4096; i++) {
            // Cell i is laid out as x = i & 15, z = i >> 4 & 15, y = i >> 8, and the floor is
            // looked up by x * 16 + z.
            was[i] = section.getBlockState(i & 15, i >> 8, i >> 4 & 15);
            int f = floor[(i & 15) * 16 + (i >> 4 & 15)];
            // Only cells strictly above the floor that are not already air count as cleared.
            if (f != UNTOUCHED && BASE + (i >> 8) > f && !was[i].isAir()) cleared++;
        }
        byte[] biomes = biomes(section);
        LevelChunkSection[] sections = {section};

        // The cut may put a new section into the array, so the result is read back from
        // sections[0].
        assertEquals(cleared, new SectionCut(floor).cut(sections, 0, BASE, whole, FACTORY));

        LevelChunkSection made = sections[0];
        SectionCodec codec = new SectionCodec();
        codec.read(made);
        for (int i = 0; i < 4096; i++) {
            int f = floor[(i & 15) * 16 + (i >> 4 & 15)];
            BlockState want = f != UNTOUCHED && BASE + (i >> 8) > f ? Blocks.AIR.defaultBlockState() : was[i];
            assertSame(want, made.getBlockState(i & 15, i >> 8, i >> 4 & 15), "cell " + i);
            assertSame(want, codec.state(codec.ids()[i]), "decoded cell " + i);
        }
        assertArrayEquals(biomes, biomes(made));
        // The recounted section is built from a copy of the cut states, so its counts are computed
        // afresh and act as the reference for the cut section's counts.
        LevelChunkSection recounted = new LevelChunkSection(made.getStates().copy(), made.getBiomes());
        assertEquals(bytes(recounted), bytes(made), "block and fluid counts");
        var counts = (LevelChunkSectionAccessor) made;
        var truth = (LevelChunkSectionAccessor) recounted;
        assertEquals(truth.rimulib$tickingBlocks(), counts.rimulib$tickingBlocks());
        assertEquals(truth.rimulib$tickingFluids(), counts.rimulib$tickingFluids());
    }

    static String bytes(LevelChunkSection section) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        section.write(buf);
        return io.netty.buffer.ByteBufUtil.hexDump(buf);
    }

    static final List<BlockState> MIXED = List.of(Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
            Blocks.LAVA.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.CAVE_AIR.defaultBlockState(),
            Blocks.DIRT.defaultBlockState());

    @Test
    void aSingleStateSectionIsWidenedAndCut() {
        cutsExactly(section(List.of(Blocks.GRASS_BLOCK.defaultBlockState())), floors(), false);
    }

    @Test
    void aLinearPaletteGainsAirAndKeepsItsCounts() {
        cutsExactly(section(MIXED), floors(), false);
        List<BlockState> withAir = new ArrayList<>(MIXED);
        withAir.add(Blocks.AIR.defaultBlockState());
        cutsExactly(section(withAir), floors(), false);
    }

    @Test
    void aGlobalPaletteIsCutById() {
        List<BlockState> many = new ArrayList<>(MIXED);
        while (many.size() < 300) many.add(new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        LevelChunkSection section = section(many);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        section.write(buf);
        // Byte 4 of the written section is taken as the bits per entry; over 8 is what the message
        // calls global ids.
        assertTrue(buf.getUnsignedByte(4) > 8, "global ids");
        cutsExactly(section, floors(), false);
    }

    @Test
    void aSectionAboveEveryFloorIsCutWholeInItsColumns() {
        int[] floor = floors();
        // Every cut column gets floor 27, below the whole section, which is what the whole flag is
        // passed for.
        for (int i = 0; i < 256; i++) if (floor[i] != UNTOUCHED) floor[i] = BASE - 5;
        cutsExactly(section(MIXED), floor, true);
    }

    @Test
    void aFullPaletteWithoutAirIsRefusedAndLeftAlone() {
        List<BlockState> sixteen = new ArrayList<>(MIXED);
        while (sixteen.size() < 16) sixteen.add(new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        LevelChunkSection[] sections = {section(sixteen)};
        LevelChunkSection before = sections[0];
        // With sixteen states and no air in the palette, the cut returns -1 and leaves the section
        // object in place.
        assertEquals(-1, new SectionCut(floors()).cut(sections, 0, BASE, false, FACTORY));
        assertSame(before, sections[0]);
        int[] none = new int[256];
        // Floor 52 is above the section's top at 47, so nothing is cleared; the cut returns 0 and
        // keeps the same section.
        java.util.Arrays.fill(none, BASE + 20);
        sections[0] = before = section(MIXED);
        assertEquals(0, new SectionCut(none).cut(sections, 0, BASE, false, FACTORY), "nothing above the floors");
        assertSame(before, sections[0]);
    }
}
