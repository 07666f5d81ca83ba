// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.world.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** A dimension's world. */
public abstract class Level implements LevelAccessor, CollisionGetter, LevelHeightAccessor {

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final PalettedContainerFactory palettedContainerFactory = PalettedContainerFactory.create();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    /** A sound heard only on this client; a server level plays nothing. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** Ticks this level has run. */
    protected long gameTime;

    public long getGameTime() {
        return gameTime;
    }

    public int getSeaLevel() {
        return 63;
    }

    /** The chunk at chunk coordinates; the stand-in server level has chunks. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        throw new UnsupportedOperationException("No chunks in " + getClass().getSimpleName());
    }

    /** Entities whose box meets {@code box}, other than {@code except}, that pass the filter (none here). */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        return java.util.List.of();
    }

    /** The entity with this id, null when none (the stand-in server level holds entities). */
    public net.minecraft.world.entity.Entity getEntity(int id) {
        return null;
    }
}
