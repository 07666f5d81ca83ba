// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** The level the client shows: the blocks and entities the server sent it. */
public class ClientLevel extends Level {

    private final Map<Integer, Entity> entities = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, new RegistryAccess());
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** Stand-in: an entity the server sent. */
    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** The shading of block faces in this dimension. */
    public CardinalLighting cardinalLighting() {
        return cardinalLighting;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Stand-in: a block the server sent. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.immutable(), state);
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    /** One above the highest block of the column that {@code type} counts, or the bottom when none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (!state.isAir() && state.blocksMotion()) return y + 1;
        }
        return getMinY();
    }

    /** Plays through the client's sound manager. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }
}
