/*
 * Accessor interface for three private server fields; callers cast the server to this interface to
 * read them.
 */
package cyou.rimuru.rimulib.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the server's level map, executor and storage access. */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    /**
     * Returns the server's map of level keys to levels, as the field holds it.
     */
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> rimulib$levels();

    /**
     * The server's executor field.
     */
    @Accessor("executor")
    Executor rimulib$executor();

    /**
     * The level storage access held by the server.
     */
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess rimulib$storage();
}
