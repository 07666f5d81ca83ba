// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How a paletted container of one kind is laid out: cells per side, the widths of its linear
 * palette, and the width of global ids past it.
 */
public abstract class Strategy<T> {

    /** Cells per side: 16 for block states, 4 for biomes. */
    final int edge;
    /** Linear palettes use at least minBits and at most maxBits per cell. */
    final int minBits;
    final int maxBits;
    /** Past maxBits, cells hold global ids at this width. */
    final int globalBits;

    Strategy(int edge, int minBits, int maxBits, int globalBits) {
        this.edge = edge;
        this.minBits = minBits;
        this.maxBits = maxBits;
        this.globalBits = globalBits;
    }

    abstract int id(T value);

    abstract T byId(int id);

    int size() {
        return edge * edge * edge;
    }

    int index(int x, int y, int z) {
        return (y * edge + z) * edge + x;
    }

    /** The width cells are stored at for a wanted width: 0 single, linear, or global. */
    int storedBits(int bits) {
        if (bits == 0) return 0;
        return bits <= maxBits ? Math.max(minBits, bits) : globalBits;
    }

    /** Block states by their ids in {@link Block#BLOCK_STATE_REGISTRY}. */
    public static Strategy<BlockState> forBlockStates() {
        return new Strategy<>(16, 4, 8, 15) {
            @Override
            int id(BlockState value) {
                return Block.getId(value);
            }

            @Override
            BlockState byId(int id) {
                return Block.stateById(id);
            }
        };
    }

    /** Biome holders, numbered as they are first seen. */
    public static Strategy<Holder<Biome>> forBiomes(Holder<Biome> fallback) {
        IdMapper<Holder<Biome>> ids = new IdMapper<>();
        ids.add(fallback);
        return new Strategy<>(4, 1, 3, 6) {
            @Override
            synchronized int id(Holder<Biome> value) {
                int id = ids.getId(value);
                if (id < 0) {
                    id = ids.size();
                    ids.add(value);
                }
                return id;
            }

            @Override
            Holder<Biome> byId(int id) {
                Holder<Biome> value = ids.byId(id);
                return value == null ? fallback : value;
            }
        };
    }
}
